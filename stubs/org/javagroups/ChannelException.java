// Stand-in for JavaGroups, which no registry serves: only what the project uses.
package org.javagroups;

/**
 * A channel could not be created or connected.
 */
public class ChannelException extends Exception {

    public ChannelException(String msg) {
        super(msg);
    }
}
