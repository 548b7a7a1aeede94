package com.dortavan.axis.transport.javagroups;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Vector;

import org.apache.axis.components.logger.LogFactory;
import org.apache.commons.logging.Log;
import org.javagroups.Address;
import org.javagroups.ChannelClosedException;
import org.javagroups.ChannelNotConnectedException;
import org.javagroups.JChannel;
import org.javagroups.MembershipListener;
import org.javagroups.Message;
import org.javagroups.SuspectEvent;
import org.javagroups.TimeoutException;
import org.javagroups.View;
import org.javagroups.blocks.RpcDispatcher;

/**
 * Tracks membership views of one JavaGroups channel and routes replies for async requests. All
 * messages are read through receive(), first by the constructor and then by the Receiver thread.
 */
public class Channel implements MembershipListener {

    /**
     * The javagroups channel
     */
    private JChannel channel = null;

    /**
     * The current participating members of the channel.
     */
    private Vector participatingMembers = null;

    /**
     * Vector to hold all members from the most recentView
     */
    private Vector allViewMembers = null;

    /**
     * dispatcher object
     */
    private RpcDispatcher disp = null;

    /**
     * Whether the view changed since the last time it was polled.
     * <p/>
     * To see if there have been any new members, (possibly new providers) in the channel
     */
    private volatile boolean viewChanged = false;

    /**
     * This is here to read async request from the members in the channel and respond.
     * <p/>
     * It is started after the first view is received.
     */
    private Receiver receiver = null;

    /**
     * The log
     */
    static Log log = LogFactory.getLog(Channel.class.getName());

    public void registerMe(String id, JavaGroupsTransport.ResponseHandler object) {
        this.receiver.registerMe(id, object);
    }

    public void registerMe(String id, JavaGroupsSender.ResponseHandler object) {
        this.receiver.registerMe(id, object);
    }

    /**
     * Connects to a javagroups channel with the defined channel name, waits for the first view
     * and then starts the receiver thread that answers messages targetted to it.
     */
    public Channel(String props, String channelname) throws Exception {
        log.info("Connecting to channel... " + channelname);
        channel = new JChannel(props);
        participatingMembers = new Vector();
        allViewMembers = new Vector();

        channel.setOpt(JChannel.LOCAL, new Boolean(false));
        channel.setOpt(JChannel.AUTO_RECONNECT, new Boolean(true));
        channel.connect(channelname);
        // still need to wait for the first 'view' from the membership coord,
        // otherwise it may NPE talking to the jgroups data structures
        boolean receivedFirstView = false;
        while (!receivedFirstView) {
            try {
                // The timeout is 30 * 1000 = 30000 ms. A timeout only repeats the wait, so the
                // constructor blocks until a view or an unknown object arrives.
                Object tmp = getChannel().receive(30 * 1000);

                if (tmp instanceof View) {
                    // Handled here directly because the Receiver thread, which handles later
                    // views, is not running yet.
                    viewAccepted((View) tmp);
                    receivedFirstView = true;
                } else if (tmp instanceof SuspectEvent) {
                    // keep waiting for the view
                } else {
                    log.info("error, unknown message type: " + tmp);
                    // Any other object ends the wait early, and construction continues without a
                    // view.
                    break;
                }
            } catch (TimeoutException te) {
                // keep waiting for the view
            }
        }

        // now start listening for other member requests, like isWSService
        receiver = new Receiver(this);
        // Started only after the wait so the constructor's loop and this thread never consume from
        // the channel at the same time.
        receiver.start();
    }

    /**
     * To see if there have been any new members, (possibly new providers) in the channel
     */
    public final boolean didViewChange() {
        // Set on every accepted view and reset only by clearParticipatingMembers.
        return this.viewChanged;
    }

    public void close() {
        if (disp != null) {
            disp.stop();
        }
        channel.close();
    }

    /**
     * @return Returns a copy of the list of participating members.
     */
    public Vector getParticipatingMembers() {
        // Copied under the lock so callers can iterate without holding it while members are added
        // or cleared.
        Vector copiedMembers = new Vector();
        synchronized (participatingMembers) {
            for (int i = 0; i < participatingMembers.size(); i++) {
                copiedMembers.add(participatingMembers.elementAt(i));
            }
            return copiedMembers;
        }
    }

    /**
     * Main point of entry to send out messages to the network or to post up requests
     */
    public JChannel getChannel() {
        return channel;
    }

    /**
     * The RPCDispatcher object.
     *
     * @return The Javagroups RpcDispatcher associated to this channel.
     */
    public RpcDispatcher getDispatcher() {
        return this.disp;
    }

    /**
     * View accepted called when network change happens
     */
    public void viewAccepted(View new_view) {

        if (log.isDebugEnabled()) {
            log.debug("Accepted view (" + new_view.size() + new_view.getMembers() + ")");
        }
        Vector new_mbrs = new_view.getMembers();
        // A view with no member list leaves the stored members and viewChanged untouched.
        if (new_mbrs != null) {
            synchronized (allViewMembers) {
                // Must run before the list is cleared below, because allViewMembers still holds
                // the previous view.
                sendViewChangeNotifications(new_mbrs, allViewMembers);

                allViewMembers.removeAllElements();
                for (int i = 0; i < new_mbrs.size(); i++) {
                    allViewMembers.addElement(new_mbrs.elementAt(i));
                }
                this.viewChanged = true;
            }
        }
    }

    /**
     * Works out which members joined the group and which left, and marks the view as changed.
     */
    void sendViewChangeNotifications(Vector new_mbrs, Vector old_mbrs) {
        Vector joined, left; // new members and members that left
        // An empty old list, as on the first view, returns without diffing; viewAccepted still
        // sets viewChanged.
        if (old_mbrs == null || new_mbrs == null || old_mbrs.size() == 0 || new_mbrs.size() == 0) {
            return;
        }
        joined = new Vector();

        Object mbr;

        for (int i = 0; i < new_mbrs.size(); i++) {
            mbr = new_mbrs.elementAt(i);
            if (!old_mbrs.contains(mbr)) {
                joined.addElement(mbr);
            }
        }

        left = new Vector();
        for (int i = 0; i < old_mbrs.size(); i++) {
            mbr = old_mbrs.elementAt(i);

            if (!new_mbrs.contains(mbr)) {
                left.addElement(mbr);
            }
        }

        this.viewChanged = true;
    }

    /**
     * Return the total members in the view.
     */
    public Vector getAllViewMembers() {
        // Unlike getParticipatingMembers, this returns the live vector. viewAccepted rewrites it
        // in place under its own lock, so synchronize on it while iterating.
        return this.allViewMembers;
    }

    public void suspect(Address suspected_mbr) {

    }

    /**
     * Get the local address of the channel.
     */
    public Address getLocalAddress() {
        return this.channel.getLocalAddress();
    }

    public void clearParticipatingMembers() {
        // Clearing the flag here marks the current view as consumed by whoever rebuilds the
        // participant list.
        this.viewChanged = false;
        synchronized (participatingMembers) {
            participatingMembers.clear();
        }
    }

    public void addParticipatingMember(Address addr) {
        synchronized (participatingMembers) {
            this.participatingMembers.add(addr);
        }
    }

    public Boolean isWSService(String name) throws Exception {
        log.debug("in wsservice");

        // Always answers false.
        return new Boolean(false);
    }

    /**
     * Answers an async isWSService request with a reply message carrying "false".
     */
    public void isWSServiceAsync(String transport, String id, Message msg) throws IOException {
        String response = "false";
        Message reply = msg.makeReply();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        // Reply layout is three Strings in this order: method name, request id, value.
        // Receiver.run reads them back in the same order.
        oos.writeObject("isWSServiceAsyncResponse");
        oos.writeObject(id);
        oos.writeObject(response);
        oos.flush();
        reply.setBuffer(baos.toByteArray());
        // Send failures are only logged. Serialization IOExceptions still propagate to the caller.
        try {
            channel.send(reply);
        } catch (ChannelNotConnectedException cnc) {
            log.error(this.getClass().getName() + " ChannelClosed: " + cnc);
        } catch (ChannelClosedException cc) {
            log.error(this.getClass().getName() + " ChannelClosed: " + cc);
        }
    }

    public void addFirstParticipatingMember(Address addr) {
        synchronized (participatingMembers) {
            // Inserts at index 0, ahead of members already added.
            this.participatingMembers.add(0, addr);
        }
    }

    public void block() {

    }

    /**
     * This listener class takes async invocations from other hosts for wsservice requests and
     * responds immediately with the results
     */
    public static class Receiver extends Thread {
        /**
         * The waiting response handlers by request id
         */
        private HashMap serverMap;

        /**
         * The channel this receiver reads from
         */
        private final Channel owner;

        /**
         * contruct with a private hash table
         */
        public Receiver(Channel owner) {
            this.owner = owner;
            serverMap = new HashMap();
        }

        /**
         * loop until I leave
         */
        public void run() {
            Object tmp = null;
            Message rcvMsg = null;

            while (true) {
                try {
                    // A timeout of 0 waits until something arrives.
                    tmp = owner.channel.receive(0);

                    if (tmp instanceof View) {
                        owner.viewAccepted((View) tmp);
                    } else if (tmp instanceof Message) {
                        rcvMsg = (Message) tmp;
                        // Only String objects can be read. Anything else raises
                        // InvalidClassException, an IOException, which is logged before the loop
                        // continues.
                        ObjectInputStream ois = openStringStream(rcvMsg.getBuffer());
                        String method = (String) ois.readObject();
                        String id = (String) ois.readObject();
                        String param = (String) ois.readObject();
                        if (method.equalsIgnoreCase("isWSServiceAsync")) {
                            // A request carries the asker's key, never registered here: it is
                            // answered whatever this channel has registered.
                            owner.isWSServiceAsync(param, id, rcvMsg);
                            continue;
                        }
                        Object send = null;
                        synchronized (serverMap) {
                            // Removing means each id is answered at most once. Replies whose id
                            // was never registered, or was already used, are dropped.
                            send = serverMap.remove(id);
                        }
                        if (send != null) {
                            // Method names are matched ignoring case.
                            if (method.equalsIgnoreCase("callWrappedRequestAsyncResponse")) {
                                ((JavaGroupsSender.ResponseHandler) send).setCallResponse(param);
                                // The response is set before notify, and notify must hold the
                                // handler's monitor, which is the one the waiter uses.
                                synchronized (send) {
                                    send.notify();
                                }
                            } else if (method.equalsIgnoreCase("isWSServiceAsyncResponse")) {
                                ((JavaGroupsTransport.ResponseHandler) send).setWSResponse(param);
                                synchronized (send) {
                                    send.notify();
                                }
                            }

                        }

                    }
                } catch (ChannelNotConnectedException cnce) {
                    Channel.log.error("The listening channel is not connected to anyone");
                    // Only a disconnected or closed channel ends the thread; every other error is
                    // logged and reading resumes.
                    break;
                } catch (ChannelClosedException cce) {
                    Channel.log.error("The listening channel was closed");
                    break;
                } catch (TimeoutException te) {
                    Channel.log.error("TimeoutException", te);
                } catch (ClassNotFoundException cnfe) {
                    Channel.log.error("ClassNotFound reading data: ", cnfe);
                } catch (java.lang.ClassCastException cce) {
                    // Raised when the handler registered under an id is of the other
                    // ResponseHandler type. That handler has already been removed from the map.
                    Channel.log.warn("Class cast exception, but ignoring...");
                } catch (NullPointerException npe) {
                    // A message without a buffer or with a null element is skipped.
                    Channel.log.warn("Null in message, but ignoring...");
                } catch (java.io.IOException io) {
                    Channel.log.error("IOError reading data from client", io);
                }
            }
        }

        /**
         * Register before sending the request, otherwise a fast reply finds no entry and is
         * discarded.
         */
        public void registerMe(String id, Object o) {
            synchronized (serverMap) {
                serverMap.put(id, o);
            }
        }

        /**
         * Opens a stream over a message buffer that only reads the String fields of a message.
         */
        private static ObjectInputStream openStringStream(byte[] data) throws IOException {
            return new ObjectInputStream(new ByteArrayInputStream(data)) {
                protected Class resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    // Permits only java.lang.String descriptors; String arrays and all other
                    // classes are rejected.
                    if (!String.class.getName().equals(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "unexpected class in message");
                    }
                    return super.resolveClass(desc);
                }

                protected Class resolveProxyClass(String[] interfaces)
                        throws IOException, ClassNotFoundException {
                    // Proxy classes are always rejected.
                    throw new InvalidClassException("proxy", "unexpected class in message");
                }
            };
        }
    }
}
