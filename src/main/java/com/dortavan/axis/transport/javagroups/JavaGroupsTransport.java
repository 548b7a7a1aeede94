/*
 * Connects Axis client calls to JavaGroups channels. For each call, setupMessageContextImpl reads
 * a channel name and target service from the endpoint, gets or creates the matching Channel, and
 * stores it in the message context. Named channels sit in a static map shared by every instance,
 * while each instance has its own lazily created default channel, and both are created under one
 * static lock. When a channel reports a view change, every other member is sent an
 * "isWSServiceAsync" query, and those answering true are recorded as participants. shutdown closes
 * and forgets all channels.
 */
package com.dortavan.axis.transport.javagroups;

import com.dortavan.arch.utility.StringParser;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.rmi.server.UID;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.axis.AxisEngine;
import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.client.Call;
import org.apache.axis.client.Transport;
import org.apache.axis.components.logger.LogFactory;
import org.apache.axis.utils.Messages;
import org.apache.commons.logging.Log;
import org.javagroups.Address;
import org.javagroups.Message;
import org.javagroups.SuspectedException;
import org.javagroups.stack.IpAddress;

/**
 * The JavaGroupsTransport class provides an Axis transport mechanism
 * that invokes a method on the destination of the same name. This method is
 * keyed to "isWSServiceAsync" and returns true if there is a WebService listening.
 */
public class JavaGroupsTransport extends Transport {
    static Log log = LogFactory.getLog(JavaGroupsTransport.class.getName());
        
        /**
         * Only this marker is checked; an endpoint containing it anywhere gets the TCP URL
         * handler, and any other endpoint gets the UDP one.
         */
        private static final String JGTCP 	= "jgtcp";
        private static final String JGUDP 	= "jgudp";
        
        /**
         * Protocol stack string handed, through setDestination, to every Channel this instance
         * creates.
         */
        private String props;
        /**
         * Channel name to Channel, static, so all transport instances share it; always read and
         * written under channelLock.
         */
        private static HashMap channels = new HashMap();
        private static Object channelLock = new Object();
        /**
         * Volatile so the unlocked null check in initConnectorIfNecessary sees a channel fully
         * built by another thread.
         */
        private volatile Channel defaultChannel;
        
        /**
         * Constructor.
         *
         * @param transname  Name of our Transport.
         * @param pprops     Protocol stack properties of the channel.
         */
        public JavaGroupsTransport( String transname, String pprops) {
            super.transportName = transname;
            props = pprops;
        }
        
        /**
         * Runs once per call, and must succeed before the call can use the "CHANNEL" property it
         * sets.
         */
        public void setupMessageContextImpl(MessageContext context,
        Call message,
        AxisEngine engine) throws AxisFault {
            
            Channel channel = null;
            
            try {
                String endpoint = message.getTargetEndpointAddress();
                
                //check ip:port/destChannel/service
                StringParser parser = new StringParser(endpoint);
                
                parser.getLength();
                
                int start = parser.getIndex();
                int end = parser.findChar('/');
                
                parser.advance();
                parser.advance();
                
                start = parser.getIndex();
                end = parser.findChar('/');
                
                parser.advance();
                
                start = parser.getIndex();
                end = parser.findChar('/');
                
                // The text between the last two located slashes is taken as the channel name; null
                // selects this instance's default channel.
                String destChannel = parser.extract(start, end);
                
                URL url = null;
                // Passing a handler lets java.net.URL accept the jgtcp and jgudp schemes, which it
                // would otherwise reject as unknown protocols.
                if ( endpoint.indexOf(JGTCP) != -1 ) {
                    url = new URL(null, endpoint, new com.dortavan.axis.transport.javagroups.jgtcp.Handler());
                } else {
                    url = new URL(null, endpoint, new com.dortavan.axis.transport.javagroups.jgudp.Handler());
                }
                
                // Every call, to the default or a named channel, names its target service.
                String file = url.getFile().substring(1);
                context.setTargetService(file.substring(file.lastIndexOf('/') + 1));
                
                if ( destChannel == null ) {
                    destChannel = "DEFAULTCHANNEL";
                    
                    // Returns at once if the default channel already exists, so later calls reuse
                    // it.
                    initConnectorIfNecessary(url, destChannel);
                    channel = defaultChannel;
                } else{
                    
                    // The containment check and the put share one lock, so two threads naming the
                    // same new channel cannot both create it.
                    synchronized (channelLock) {
                        if (channels.containsKey(destChannel)) {
                            channel = (Channel) channels.get(destChannel);
                        } else {
                            channel = createChannel(url, destChannel);
                            channels.put(destChannel, channel);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including a parse or URL error, is logged and surfaces as an
                // AxisFault; an existing AxisFault is rethrown as is.
                log.error(Messages.getMessage("cannotConnectError"), e);
                if ( e instanceof AxisFault ) {
                    throw (AxisFault)e;
                }
                else {
                    throw new AxisFault("cannotConnect", e);
                }
            }
            context.setProperty("CHANNEL", channel);
            
            int participants = 0;
            // The cluster is queried only after a view change, and the count is used just for
            // logging.
            if(channel.didViewChange()){
                log.debug("querying players");
                //ask who is there
                participants = whoIsPlaying(channel);
                if(participants == 0)
                    log.error("Error ** No participants in our cluster");
            }
        }
        
        /**
         * Queries the cluster members for their participant status. Called
         * when the view of the channel has changed.
         */
        private int whoIsPlaying(Channel channel){
            int participants = 0;
            
            //Note: We ignore ourselves in this method
            try{
                channel.clearParticipatingMembers();
                
                // A copy, so a view arriving during the query does not wait for it. Any exception
                // returns 0.
                Vector viewMembers = new Vector(channel.getAllViewMembers());
                if(log.isDebugEnabled())
                    log.debug("Querying members for participation");
                participants = findParticipants(channel,viewMembers,10000);
                if(log.isDebugEnabled())
                    log.debug((channel.getParticipatingMembers().size()) +
                    " members participating");
                return participants;
                
            } catch(Exception e){
                log.error("Unknown error: ",e);
                return(participants);
            }
        }
        
        /**
         * Returns the number of participants; since whoIsPlaying clears the list first, this is
         * the count found in this pass.
         */
        private int findParticipants(Channel channel,Vector viewMembers,
        int timeout) throws SuspectedException {
            
            Boolean rsp = null;
            Address localAddress = channel.getLocalAddress(); 
            
            for(int i =0; i < viewMembers.size();i++) {
                Address memberAddress = (Address)viewMembers.elementAt(i);
                // A member counts as self only when both host address and port match, so another
                // process on the same host is still queried; an exception for one member skips it,
                // and the loop goes on.
                try{
                    if(!((IpAddress)localAddress).getIpAddress().getHostAddress().equals(
                    ((IpAddress)memberAddress).getIpAddress().getHostAddress()) ||
                    ((IpAddress)localAddress).getPort() != ((IpAddress)memberAddress).getPort()){
                        
                        log.debug("calling viewMember: "+viewMembers.elementAt(i));
                        
                        // A fresh UID per query pairs the reply with its handler through
                        // registerMe.
                        String key = new UID().toString();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        ObjectOutputStream oos = new ObjectOutputStream(baos);
                        // The payload is three serialized objects in a fixed order: the method
                        // name, the reply key, then the transport name.
                        oos.writeObject("isWSServiceAsync");
                        oos.writeObject(key);
                        oos.writeObject(super.transportName);
                        oos.flush();
                        
                        Message jmsg = new Message((Address)viewMembers.elementAt(i),
                        channel.getLocalAddress(),
                        baos.toByteArray());
                        ResponseHandler rh = new ResponseHandler();
                        channel.registerMe(key,rh);
                        
                        channel.getChannel().send(jmsg);
                        
                        try {
                            // The handler is checked inside its own monitor, so a reply already
                            // stored before the wait is seen without waiting.
                            synchronized(rh) {
                                if (rh.getWSResponse() == null) {
                                    // Waits until notified or until timeout ms pass; a silent
                                    // member delays the loop by the full timeout.
                                    rh.wait(timeout);
                                }
                                
                                // On timeout the handler still holds null, so rsp is FALSE, not
                                // null. Only "true", in any letter case, yields TRUE.
                                rsp = new Boolean(rh.getWSResponse());
                            }
                        } catch(InterruptedException ie) {
                            // After an interrupt, rsp is null and the member is not added; the
                            // interrupt status is kept.
                            rsp  = null;
                            Thread.currentThread().interrupt();
                        }
                        
                        log.info("response from viewMember: " +
                        viewMembers.elementAt(i) + " "+ rsp);
                        
                        // Null is tested first because unboxing a null Boolean would throw.
                        if(rsp != null && rsp) {
                            //Add him to the list
                            // Members on the local host go to the front
                            if(((IpAddress)localAddress).getIpAddress().getHostAddress().equals(
                            ((IpAddress)memberAddress).getIpAddress().getHostAddress())) {
                                channel.addFirstParticipatingMember(memberAddress);
                            }
                            else {
                                channel.addParticipatingMember(memberAddress);
                            }
                        }
                    } else {
                        log.debug("don't call self");
                    }
                } catch (Exception e){};
            }
            
            return channel.getParticipatingMembers().size();
        }
        
        
        /**
         * Double-checked creation: the first check avoids the lock once the channel exists, and
         * the second stops two threads that both saw null from creating it twice.
         */
        private void initConnectorIfNecessary(URL url, String channelName) throws Exception {
            if (defaultChannel != null) {
                return;
            }
            
            synchronized (channelLock) {
                if (defaultChannel != null) {
                    return;
                }
                
                defaultChannel = createChannel(url, channelName);
            }
        }
        
        /**
         * Channel properties pass through setDestination, so a subclass can adapt them to the URL.
         */
        private Channel createChannel(URL url, String channelName) throws Exception {
            return new Channel(setDestination(url, props), channelName);
        }
        
        
        // Returns the channel properties unchanged; the URL is not used.
        protected String setDestination(URL url, String props) {
            return props;
        }
        
        /**
         * Close all our connections.
         */
        public void shutdown() {
            // Because the map is static, this also closes named channels that other instances of
            // the transport share.
            synchronized (channelLock) {
                if (defaultChannel != null) {
                    defaultChannel.close();
                    defaultChannel = null;
                }
                
                Iterator connectorIter = channels.values().iterator();
                while (connectorIter.hasNext()) {
                    ((Channel) connectorIter.next()).close();
                }
                // Closed channels are forgotten, so later calls open new ones.
                channels.clear();
            }
        }
        
        /**
         * Holds the reply as a string. Its initial null means no reply yet, and an unanswered query
         * counts as not participating.
         */
        public final class ResponseHandler {
                        public void setWSResponse(String rsp){
                            wsResponse = rsp;
                        }
                        public String getWSResponse(){
                            return wsResponse;
                        }
                        
                        /**
                         * Written through setWSResponse and read by the waiting thread while it
                         * holds the handler's monitor.
                         */
                        private String wsResponse = null;
                    }
                }
