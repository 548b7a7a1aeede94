// Stand-in for JavaGroups, which no registry serves: only what the project uses.
package org.javagroups;

/**
 * The channel is not connected to a group.
 */
public class ChannelNotConnectedException extends ChannelException {

    public ChannelNotConnectedException(String msg) {
        super(msg);
    }
}
