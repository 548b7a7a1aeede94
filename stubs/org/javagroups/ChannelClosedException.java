// Stand-in for JavaGroups, which no registry serves: only what the project uses.
package org.javagroups;

/**
 * The channel is closed.
 */
public class ChannelClosedException extends ChannelException {

    public ChannelClosedException(String msg) {
        super(msg);
    }
}
