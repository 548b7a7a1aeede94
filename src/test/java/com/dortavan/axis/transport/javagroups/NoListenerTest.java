/*
 * Calls a group that no listener serves and expects the fault "no web-services to call". It then
 * checks that shutting a transport down closes its channel, which the call leaves in its message
 * context under "CHANNEL", and that a later call gets an open channel.
 */
package com.dortavan.axis.transport.javagroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.javagroups.ChannelClosedException;
import org.javagroups.Message;
import org.junit.Test;

/**
 * Calls to a group that no listener serves, and closing the transport's channels.
 */
public class NoListenerTest {

    private final Service client = ExampleService.client();

    private static void assertNoWebServices(Call call) throws Exception {
        try {
            call.invoke(new Object[] {"x".getBytes()});
            fail("nobody serves the group");
        } catch (AxisFault fault) {
            assertEquals("no web-services to call", fault.getFaultString());
        }
    }

    @Test
    public void callWithoutListenerFails() throws Exception {
        assertNoWebServices(ExampleService.call(client, "jgudp://localhost/EMPTYTEST/Base64", "encode"));
    }

    @Test
    public void shutdownClosesTheChannels() throws Exception {
        // Opening a ServerSocket on port 0 and closing it yields a port that is free at that
        // moment for the jgtcp group.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        String endpoint = "jgtcp://localhost:" + port + "/CLOSETEST/Base64";
        // The transport is built here and set on the call, so the test holds it for shutdown().
        JavaGroupsTransport transport = new com.dortavan.axis.transport.javagroups.jgtcp.JavaGroupsTransport();
        transport.setUrl(endpoint);
        Call call = ExampleService.call(client, endpoint, "encode");
        call.setTransport(transport);
        assertNoWebServices(call);
        Channel channel = (Channel) call.getMessageContext().getProperty("CHANNEL");

        transport.shutdown();
        try {
            channel.getChannel().send(new Message(null, null, new byte[0]));
            fail("the channel is closed");
        } catch (ChannelClosedException expected) {
        }
        // a later call opens the channel again
        Call again = ExampleService.call(client, endpoint, "encode");
        // This call has no transport set; sending on its channel must succeed, so the channel is
        // open again.
        assertNoWebServices(again);
        ((Channel) again.getMessageContext().getProperty("CHANNEL")).getChannel()
                .send(new Message(null, null, new byte[0]));
    }
}
