// Stand-in for JavaGroups, which no registry serves: it only declares what the project names,
// since nothing in the project creates a dispatcher.
package org.javagroups.util;

/**
 * One member's answer to a group call.
 */
public abstract class Rsp {

    public abstract Object getValue();
}
