/*
 * Axis handler that sends a request's SOAP text to the members of a channel taken from the message
 * context and sets the first answer as the response. In broadcast mode it makes one group RPC to
 * all members and uses the first non-null result. Otherwise it tries members one at a time: it
 * sends the method name, a fresh UID key and the SOAP text, registers a ResponseHandler under that
 * key and waits up to two minutes for it to be filled. An AxisFault is thrown when no member
 * answered.
 */
package com.dortavan.axis.transport.javagroups;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.rmi.server.UID;
import java.util.Vector;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.components.logger.LogFactory;
import org.apache.axis.handlers.BasicHandler;
import org.apache.commons.logging.Log;
import org.javagroups.Address;
import org.javagroups.ChannelClosedException;
import org.javagroups.ChannelNotConnectedException;
import org.javagroups.blocks.GroupRequest;
import org.javagroups.blocks.RpcDispatcher;
import org.javagroups.util.Rsp;
import org.javagroups.util.RspList;

/**
 * Sends a SOAP message to the specified JavaGroups Channel
 */
public class JavaGroupsSender extends BasicHandler {

    static Log log = LogFactory.getLog(JavaGroupsSender.class.getName());


    /**
     * Method names that must match the listener: the first is called by group RPC, the second is
     * the string its Receiver dispatches on.
     */
    private static final String CALLWRAPPEDREQUEST = "callWrappedRequest";
    private static final String CALLWRAPPEDREQUESTASYNC = "callWrappedRequestAsync";
    private static final String GETWRAPPEDRESPONSE = "getWrappedResponse";
    /**
     * Public and static, so setting it switches every sender instance to broadcast mode at once.
     */
    public static boolean broadcast = false;
    private static int counter = 0;
    
    public JavaGroupsSender() {
    }

    public void invoke(MessageContext msgContext) throws AxisFault {

        if (log.isDebugEnabled()) {
          log.debug("Enter: JavaGroupsSender::invoke");
        }

        // The context must carry a "CHANNEL" property; the dispatcher, members, local address and
        // handler registry all come from it.
        Channel channel= (Channel)msgContext.getProperty("CHANNEL");
        org.javagroups.blocks.RpcDispatcher disp = channel.getDispatcher();
        Vector members = channel.getParticipatingMembers();
        String rsp = null;
        RspList list = null;
        String key = null;
        boolean sendSuccess = false;
        // One pass per member; with no members nothing is sent and the fault below is thrown.
        for (int rollingCounter = 0; rollingCounter < members.size(); rollingCounter++) {
          try {
            if (broadcast) {
              // A GET_ALL call with timeout 0; the first non-null answer is used, and the loop ends
              // after this call whether or not one answered.
              list = disp.callRemoteMethods(members,
                                  CALLWRAPPEDREQUEST,
                                  msgContext.getRequestMessage().getSOAPPartAsString(),
                                  GroupRequest.GET_ALL, 0);
               // Takes the first non-null value in the order of the response list.
               for (int i = 0; rsp == null && i < list.size(); i++) {
                 rsp = (String)((Rsp)list.elementAt(i)).getValue();
               }
               if (rsp != null) {
                  sendSuccess = true;
                  msgContext.setResponseMessage(new Message(rsp));
               }
               break;   
            } else {
               
               if (rollingCounter >= members.size()) {
                 rollingCounter = 0;
               }

               long start = 0;
              if (log.isDebugEnabled()) {
                 start=System.currentTimeMillis();
                 log.debug("calling callRemoteMethod ");
              }

              // A fresh key per attempt ties the reply from this member to the handler registered
              // below.
              key = new UID().toString();              

              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              try {
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(CALLWRAPPEDREQUESTASYNC);
                oos.writeObject(key);
                oos.writeObject(msgContext.getRequestMessage().getSOAPPartAsString());
                oos.flush();
              } catch (IOException io) {

              }
              // Addressed to the current member, with this channel's local address as the source
              // so the reply can come back.
              org.javagroups.Message jmsg = new org.javagroups.Message((Address)members.elementAt(rollingCounter),channel.getLocalAddress(),baos.toByteArray());
              ResponseHandler rh = new ResponseHandler();

              // Registered before sending, so a reply that arrives quickly already finds its
              // handler.
              channel.registerMe(key, rh);
              channel.getChannel().send(jmsg);

              try {
         
                synchronized(rh) {

                  // Waits up to 120000 ms, i.e. two minutes per member, unless the answer is already
                  // in; interruption ends the call with no answer and keeps the interrupt status.
                  if (rh.getTimedOut()) {
                    rh.wait(120000);
                  }
                  // Read while still holding the lock, after the wait or at once if an answer was
                  // already set.
                  rsp = rh.getCallResponse();

                } 
              } catch (InterruptedException ie) {
                rsp = null;
                Thread.currentThread().interrupt();
                break;
              }

              if (log.isDebugEnabled()) {
                log.debug("done callRemoteMethod elapsed: " +(System.currentTimeMillis()-start));
              
              }
              
              // A handler still marked timed out never got an answer; e.g. an answer of null
              // clears the timeout flag but leaves rsp null, so the next member is tried without
              // the timeout warning.
              if ((rsp != null)&&(!rh.getTimedOut())){
                   sendSuccess = true;
                   msgContext.setResponseMessage(new Message(rsp));
                   break;   
              } else {
              
                if (rh.getTimedOut()) {
                  log.warn("response was null from: "+ members.elementAt(rollingCounter)+ " this was a possible timeout");
                } else {
                  log.warn("response was null from: "+ members.elementAt(rollingCounter));
                }
              }


              }
          } catch (ChannelNotConnectedException cnce) {
            // A channel error stops trying the remaining members, and the fault below follows.
            log.error("JavaGroupsSender: invoke ChannelNotConnectedException " +cnce);

            break;
          } catch (ChannelClosedException cce) {
            log.error("JavaGroupsSender: invoke ChannelClosedException " +cce);

            break;
          }
        }
 
       // Reached without success on an empty member list, interruption, channel error or no answer
       // from any member tried.
       if (!sendSuccess) {
          throw new AxisFault("no web-services to call");              
       }
       if (log.isDebugEnabled()) {
         log.debug("Exit: JavaGroupsSender::invoke");
       }
    }

    /**
     * Holds the answer for one keyed request; timeout starts true and turns false once
     * setCallResponse runs, so it means no answer yet.
     */
    public final class ResponseHandler {
      private String callResponse = null;
      private boolean timeout = true;

      public ResponseHandler() {
      }

      /**
       * Clears the timeout flag even when the answer is null, which the sender treats as an
       * answer-less reply rather than a timeout.
       */
      public void setCallResponse(String rsp) {
        callResponse = rsp;
        timeout = false;
      }

      public String getCallResponse() {
        return callResponse;
      }

      public boolean getTimedOut() {
        return timeout;
      }


    }

}
