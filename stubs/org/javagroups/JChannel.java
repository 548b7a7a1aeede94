// Stand-in for JavaGroups, which no registry serves: only what the project uses, handed on to JGroups 2.2.7.
package org.javagroups;

/**
 * A channel to a group, built from a protocol stack description. receive() hands back this
 * package's View, Message and SuspectEvent for those of JGroups.
 * <p/>
 * JGroups 2.2.7's ChannelException and its subclasses cannot be loaded on Java 9 and later (they
 * read the Java version as "1.x"), so there a LinkageError stands for them: the channel's state
 * tells which exception was meant.
 */
public class JChannel {

    /** Option: whether a member receives its own messages. */
    public static final int LOCAL = 3;

    /** Option: whether a shunned channel reconnects by itself. */
    public static final int AUTO_RECONNECT = 5;

    private final org.jgroups.JChannel channel;

    public JChannel(String props) throws ChannelException {
        try {
            channel = new org.jgroups.JChannel(props);
        } catch (org.jgroups.ChannelException e) {
            throw new ChannelException(e.getMessage());
        } catch (LinkageError e) {
            throw new ChannelException("cannot create channel: " + props);
        }
    }

    public void setOpt(int option, Object value) {
        channel.setOpt(option, value);
    }

    public void connect(String channel_name) throws ChannelException {
        try {
            channel.connect(channel_name);
        } catch (org.jgroups.ChannelException e) {
            throw new ChannelException(e.getMessage());
        } catch (LinkageError e) {
            throw new ChannelException("cannot connect to " + channel_name);
        }
    }

    /**
     * Waits for the next message, view or event; a timeout of 0 waits until one arrives.
     */
    public Object receive(long timeout)
            throws ChannelNotConnectedException, ChannelClosedException, TimeoutException {
        Object received;
        try {
            received = channel.receive(timeout);
        } catch (org.jgroups.ChannelNotConnectedException e) {
            throw new ChannelNotConnectedException(e.getMessage());
        } catch (org.jgroups.ChannelClosedException e) {
            throw new ChannelClosedException(e.getMessage());
        } catch (org.jgroups.TimeoutException e) {
            throw new TimeoutException(e.getMessage());
        } catch (LinkageError e) {
            checkState();
            throw e;
        }
        if (received instanceof org.jgroups.View) {
            return new View((org.jgroups.View) received);
        } else if (received instanceof org.jgroups.Message) {
            return new Message((org.jgroups.Message) received);
        } else if (received instanceof org.jgroups.SuspectEvent) {
            return new SuspectEvent((org.jgroups.SuspectEvent) received);
        }
        return received;
    }

    public void send(Message msg) throws ChannelNotConnectedException, ChannelClosedException {
        try {
            channel.send(msg.message);
        } catch (org.jgroups.ChannelNotConnectedException e) {
            throw new ChannelNotConnectedException(e.getMessage());
        } catch (org.jgroups.ChannelClosedException e) {
            throw new ChannelClosedException(e.getMessage());
        } catch (LinkageError e) {
            checkState();
            throw e;
        }
    }

    private void checkState() throws ChannelNotConnectedException, ChannelClosedException {
        if (!channel.isOpen()) {
            throw new ChannelClosedException("channel is closed");
        }
        if (!channel.isConnected()) {
            throw new ChannelNotConnectedException("channel is not connected");
        }
    }

    public Address getLocalAddress() {
        return Address.wrap(channel.getLocalAddress());
    }

    public void close() {
        channel.close();
    }
}
