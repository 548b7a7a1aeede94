/*
 * Thin server entry point for the JavaGroups transport. Each constructor and start pass their
 * arguments unchanged to JavaGroupsListener, so the engine, channel and pool behaviour all come
 * from that superclass.
 */
package com.dortavan.axis.transport.javagroups;

import org.apache.axis.AxisEngine;

public class AxisServer extends JavaGroupsListener {

    public AxisServer(String args[]) {
        super(args);
    }

    public AxisServer(AxisEngine engine) {
        super(engine);
    }

    public AxisServer(AxisEngine engine, String channelName, int poolSize) {
        super(engine, channelName, poolSize);
    }

    /**
     * Fullest form; host, port and pool size reach the superclass as given, with no checks here.
     */
    public AxisServer(AxisEngine engine, String channelName, String meetingOrganizerHost,
                      int initialPort, int poolSize) {
        super(engine, channelName, meetingOrganizerHost, initialPort, poolSize);
    }

    /**
     * run it!
     */
    public static void main(String args[]) {
        // The constructor starts the server; main keeps no reference to it.
        new AxisServer(args);
    }

    /**
     * Only calls the superclass; a ChannelException from it reaches the caller.
     */
    public void start() throws org.javagroups.ChannelException {
        super.start();
    }
}
