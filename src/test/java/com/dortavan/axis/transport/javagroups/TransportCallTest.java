/*
 * Starts listeners once for the class, all on one example engine, then calls them over jgudp and
 * jgtcp and checks the Base64 answers. Besides plain calls, it covers a named channel and the
 * default channel, a jgtcp group found at host and port, and an engine fault. It also covers
 * messages the listener cannot read and a second member joining the client's group. The tests
 * share the listeners and the static client.
 */
package com.dortavan.axis.transport.javagroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;

import org.apache.axis.AxisEngine;
import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.javagroups.Message;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Client calls over jgudp and jgtcp to listeners in the group, answered by the example service.
 */
public class TransportCallTest {

    private static Service client;

    @BeforeClass
    public static void startListeners() throws Exception {
        AxisEngine engine = ExampleService.engine();
        AxisServer udp = new AxisServer(engine, "UDPTEST", 2);
        // built before the UDP listener starts; each keeps its own protocol stack
        new AxisServer(engine, "UNSTARTED", "localhost", 7800, 1);
        udp.start();
        // The listener started without a channel name serves
        // endpointWithoutChannelUsesDefaultChannel, whose URL names no channel.
        new AxisServer(engine).start();
        client = ExampleService.client();
    }

    private static Object encode(String endpoint, String input) throws Exception {
        return ExampleService.call(client, endpoint, "encode").invoke(new Object[] {input.getBytes()});
    }

    @Test
    public void callOverJgudpToNamedChannel() throws Exception {
        assertEquals("aGVsbG8=", encode("jgudp://localhost/UDPTEST/Base64", "hello"));
        // the channel exists now; the next call still names its target service
        Call call = ExampleService.call(client, "jgudp://localhost/UDPTEST/Base64", "encode");
        assertEquals("YQ==", call.invoke(new Object[] {"a".getBytes()}));
        // The target service is the endpoint's last path segment, Base64.
        assertEquals("Base64", call.getMessageContext().getTargetService());
    }

    @Test
    public void endpointWithoutChannelUsesDefaultChannel() throws Exception {
        assertEquals("d29ybGQ=", encode("jgudp://localhost/Base64", "world"));
    }

    @Test
    public void callOverJgtcpFindsTheGroupAtHostAndPort() throws Exception {
        // Binding port 0 and closing the socket yields a port that is free at that moment for the
        // new TCPTEST group.
        ServerSocket socket = new ServerSocket(0);
        String port = String.valueOf(socket.getLocalPort());
        socket.close();
        // Started from command-line style arguments: the deployment file, the channel name, "TCP",
        // the host, the port and 2.
        new AxisServer(new String[] {"example/server.wsdd", "TCPTEST", "TCP", "localhost", port, "2"});
        assertEquals("dGNw", encode("jgtcp://localhost:" + port + "/TCPTEST/Base64", "tcp"));
    }

    @Test
    public void engineFaultComesBackAsFault() throws Exception {
        Call call = ExampleService.call(client, "jgudp://localhost/UDPTEST/Base64", "decode");
        try {
            // decode is not allowed by the example service, so the fault string must name it.
            call.invoke(new Object[] {"aGVsbG8="});
            fail("decode is not an allowed method");
        } catch (AxisFault fault) {
            assertTrue(fault.getFaultString(), fault.getFaultString().indexOf("decode") != -1);
        }
    }

    @Test
    public void messageThatIsNotThreeStringsIsDropped() throws Exception {
        Call call = ExampleService.call(client, "jgudp://localhost/UDPTEST/Base64", "encode");
        // The first invoke leaves the channel in the message context for sendUnreadableMessages.
        call.invoke(new Object[] {"a".getBytes()});
        sendUnreadableMessages((Channel) call.getMessageContext().getProperty("CHANNEL"));

        // The listener must still answer after the unreadable messages: "again" encodes to
        // "YWdhaW4=".
        assertEquals("YWdhaW4=", encode("jgudp://localhost/UDPTEST/Base64", "again"));
    }

    /**
     * Sends the group a message holding an Integer, one whose elements are null and one with no
     * buffer.
     */
    private static void sendUnreadableMessages(Channel channel) throws Exception {
        // Each payload is one object followed by two nulls, so neither reads as three strings; a
        // null destination sends the message to the whole group.
        Object[] contents = {new Integer(1), null};
        for (int i = 0; i < contents.length; i++) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(contents[i]);
            oos.writeObject(null);
            oos.writeObject(null);
            oos.close();
            channel.getChannel().send(new Message(null, channel.getLocalAddress(), baos.toByteArray()));
        }
        channel.getChannel().send(new Message(null, channel.getLocalAddress(), null));
    }

    @Test
    public void clientChannelAnswersParticipantQueries() throws Exception {
        Call call = ExampleService.call(client, "jgudp://localhost/UDPTEST/Base64", "encode");
        call.invoke(new Object[] {"a".getBytes()});
        Channel asker = (Channel) call.getMessageContext().getProperty("CHANNEL");
        // Counting the members first lets the loop below wait until the second channel has joined
        // UDPTEST.
        int members = asker.getAllViewMembers().size();
        Channel other = new Channel(
                com.dortavan.axis.transport.javagroups.jgudp.JavaGroupsTransport.UDP_PROPS, "UDPTEST");
        try {
            while (asker.getAllViewMembers().size() == members) {
                Thread.sleep(100);
            }
            // the second channel must still read, and answer, after them
            sendUnreadableMessages(asker);
            long start = System.currentTimeMillis();
            // "b" encodes to "Yg==".
            assertEquals("Yg==", encode("jgudp://localhost/UDPTEST/Base64", "b"));
            // an unanswered query would wait out its 10 seconds
            assertTrue(System.currentTimeMillis() - start < 5000);
        } finally {
            // Closing the second channel takes it out of the group before the later tests run.
            other.close();
        }
    }
}
