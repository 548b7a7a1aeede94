// Stand-in for JavaGroups, which no registry serves: it only declares what the project names,
// since nothing in the project creates a dispatcher.
package org.javagroups.util;

/**
 * The answers to a group call, one Rsp a member.
 */
public abstract class RspList {

    public abstract Object elementAt(int i);

    public abstract int size();
}
