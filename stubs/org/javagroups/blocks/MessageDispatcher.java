// Stand-in for JavaGroups, which no registry serves: it only declares what the project names,
// since nothing in the project creates a dispatcher.
package org.javagroups.blocks;

/**
 * Sends messages to a group and collects the answers.
 */
public abstract class MessageDispatcher {

    public abstract void stop();
}
