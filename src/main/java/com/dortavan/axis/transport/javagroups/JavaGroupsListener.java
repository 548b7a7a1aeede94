/*
 * Receives SOAP requests over a JavaGroups channel and runs them through an Axis engine. A
 * constructor picks a UDP stack or a TCP stack with host and port filled in, plus a worker pool;
 * start() connects the channel and launches a Receiver thread. The Receiver reads each message as
 * three serialized strings (method, key, parameter) and dispatches to callWrappedRequestAsync or
 * isWSServiceAsync. Async requests run in a JGWorker on the pool, which invokes the engine and
 * replies to the sender with a tag, the same key and the SOAP response text. start() must have run
 * before any reply is sent, since it creates the channel.
 */
package com.dortavan.axis.transport.javagroups;

import com.dortavan.arch.utility.DefaultThreadPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;

import org.apache.axis.AxisEngine;
import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.components.logger.LogFactory;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.utils.Options;
import org.apache.commons.logging.Log;
import org.javagroups.ChannelClosedException;
import org.javagroups.ChannelException;
import org.javagroups.ChannelNotConnectedException;
import org.javagroups.JChannel;
import org.javagroups.Message;
import org.javagroups.TimeoutException;
import org.javagroups.View;
import org.javagroups.blocks.RpcDispatcher;

/**
* JavaGroupsListener class
*
**/
public class JavaGroupsListener {

    /**
     * Static, so the listener, its workers and the Receiver thread all write to this one log.
     */
    static Log log = LogFactory.getLog(JavaGroupsListener.class.getName());


    /**
     * Transport names; one is stored per listener, given to each MessageContext and compared in
     * isWSService and isWSServiceAsync.
     */
    private static final String JGUDP = "jgudp";
    private static final String JGTCP = "jgtcp";
    /**
     * The TCP template holds $MACHINE$ and $PORT$ placeholders that the TCP constructors fill in
     * through replace().
     */
    private static final String UDP_PROPS = com.dortavan.axis.transport.javagroups.jgudp.JavaGroupsTransport.UDP_PROPS;
    private static final String TCP_PROPS = com.dortavan.axis.transport.javagroups.jgtcp.JavaGroupsTransport.TCP_PROPS;
    /**
     * The protocol stack this listener joins with in start().
     */
    private String props = null;
    /**
     * Runs the JGWorker of each async request; its size comes from the constructor, 20 by default.
     */
    private DefaultThreadPool pool = null;
    private String transportName = null;

    private static final String AXIS_ENGINE = "AxisEngine";
    /**
     * Null until start() runs; the Receiver reads from it and both reply paths send on it.
     */
    private JChannel channel;
    private String channelName;

    private AxisEngine engine = null;
    private RpcDispatcher disp=null;

    public static void main(String[] args) {
        new JavaGroupsListener(args);
    }

    /**
     * Defaults are channel "DEFAULTCHANNEL", the UDP stack and 20 workers; nothing connects until
     * start() is called.
     */
    public JavaGroupsListener (AxisEngine engine) {
       this.engine = engine;
       this.channelName = "DEFAULTCHANNEL";
       this.props = UDP_PROPS;
       this.transportName =JGUDP;
       pool = new DefaultThreadPool(20);
    }

    public JavaGroupsListener (AxisEngine engine, String channelName, int poolSize) {
       this.engine = engine;
       this.channelName = channelName;
       this.props = UDP_PROPS;
       this.transportName =JGUDP;
       pool = new DefaultThreadPool(poolSize);
    }

    /**
     * For example host "h1" and port 7800 turn every $MACHINE$ into "h1" and every $PORT$ into
     * "7800" in the TCP template.
     */
    public JavaGroupsListener (AxisEngine engine, String channelName, String meetingOrganizerHost, int initialPort,
                               int poolSize) {
       this.engine = engine;
       this.channelName = channelName;
       this.transportName = JGTCP;
       String newProps = replace(TCP_PROPS, "$MACHINE$",meetingOrganizerHost);
       newProps = replace(newProps,"$PORT$",String.valueOf(initialPort));
       this.props = newProps;
       pool = new DefaultThreadPool(poolSize);
    }

    /**
     * Creates an AxisServer from the given command line arguments and starts listening.
     *
     * @param args
     */
    public JavaGroupsListener(String[] args) {

        Options    options    = null;
        String     configPath = null;

        try {
            // Options takes out the switches it knows; the positional arguments are read below
            // through getRemainingArgs().
            options = new Options(args);
        } catch (MalformedURLException ex) {
            log.error("Hosed URL: " + ex);
            System.exit(1);
        }

        args = options.getRemainingArgs();
        // UDP needs four arguments, e.g. "a.wsdd ch UDP 10"; any other third word is treated as
        // TCP and needs six, e.g. "a.wsdd ch TCP h1 7800 10".
        if (args == null || args.length < 4 || (!args[2].equalsIgnoreCase("UDP") && args.length < 6)) {
            System.err.println("Usage: JavaGroupsListener <wsdd.path> <channel> UDP <poolSize>"
                               + " | <wsdd.path> <channel> TCP <host> <port> <poolSize>");
            System.exit(1);
        }
        // The engine is built from the WSDD file and initialised before the channel opens, so the
        // first request finds it ready.
        FileProvider fh =  new FileProvider(args[0]);
        engine = new org.apache.axis.server.AxisServer(fh);
        engine.init();

        this.channelName = args[1];        
        int poolSize = 20;

        if (args[2].equalsIgnoreCase("UDP")) {
           this.props = UDP_PROPS;
           this.transportName = JGUDP;
           // A non-numeric pool size throws NumberFormatException, which this constructor does not
           // catch.
           poolSize = (new Integer(args[3])).intValue();
        } else {
           this.transportName = JGTCP;
           String newProps = replace(TCP_PROPS, "$MACHINE$",args[3]);
           newProps = replace(newProps,"$PORT$",args[4]);
           this.props = newProps;
           poolSize = (new Integer(args[5])).intValue();
        }
        
        this.pool = new DefaultThreadPool(poolSize);

        try {
            // start() has already logged the channel error, so the process just exits with status
            // 1.
            start();
        } catch (ChannelException ce) {
            System.exit(1);
        }
    }

    /**
     * Copies the text between matches and appends the replacement each time, resuming after the
     * match, so inserted text is never searched again; e.g. replace("a$P$b$P$", "$P$", "x") gives
     * "axbx".
     */
    public static String replace(String str, String pattern, String replace) {
     int s = 0;
     int e = 0;
     StringBuffer result = new StringBuffer();

     while ((e = str.indexOf(pattern, s)) >= 0) {
        result.append(str.substring(s, e));
        result.append(replace);
        s = e+pattern.length();
     }
     result.append(str.substring(s));
     return result.toString();
    }


    public void start() throws ChannelException {
      try {
        // The props string names the JavaGroups protocol stack to build.
        channel = new JChannel(props);
        log.info("Creating Listener for transport "+transportName+"...");
        // With LOCAL off the channel does not hand this member its own sends, so the Receiver
        // never reads back the replies this listener sends; AUTO_RECONNECT lets the channel rejoin
        // after a disconnect.
        channel.setOpt(JChannel.LOCAL, new Boolean(false));
        channel.setOpt(JChannel.AUTO_RECONNECT, new Boolean(true));
        // Joins the group named channelName; senders must join the same name to reach this
        // listener.
        channel.connect(channelName);
        log.info("Listener Connected for transport "+transportName+"...");

        // create Receiver
        new Receiver(this).start();

      }
      catch (ChannelException ce) {
         log.error("Channel Error", ce);
         throw ce;
      }
    }

    /**
     *  This method exposed through JavaGroups for remote invocation
     */
    public String  callWrappedRequest(String axisRequest) throws Exception  {

      // Null key and message mark the call as synchronous, so the worker runs on the caller's
      // thread and sends no reply.
      JGWorker worker = new JGWorker(engine, transportName, axisRequest,null,null);
      worker.run();

      // An engine fault is already turned into a SOAP fault response; a fault is thrown here only
      // when that response could not be rendered as text.
      if (worker.getFault()!=null)
        throw worker.getFault();
      else
        return worker.getResponse();         
    }

    /**
     *  This method exposed through JavaGroups for remote invocation
     */
    public Boolean  isWSService(String transport, String key, Message msg)  {
      // Key and message are ignored; the answer is true only when the caller's transport name
      // matches this listener's.
      if (transport.equals(transportName)) {
        return new Boolean(true);
      } else { 
        return new Boolean(false);
      }
    }

    /**
     *  This method exposed through JavaGroups for remote invocation
     */
    public void  isWSServiceAsync(String transport, String key, Message msg) throws IOException  {

      // The reply uses the request's three-string layout: a tag naming the response, the caller's
      // key, then "true" or "false".
      String response = "";
      if (transport.equals(transportName)) {
        response = "true";
      } else { 
        response = "false";
      }

      // makeReply addresses the new message back to the member that sent msg.
      org.javagroups.Message jmsg = msg.makeReply();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject("isWSServiceAsyncResponse");
      oos.writeObject(key);
      oos.writeObject(response);
      oos.flush();
      jmsg.setBuffer(baos.toByteArray());
     
      // Send failures are only logged; an IOException from writing the stream reaches the
      // Receiver, which logs it and keeps reading.
      try {
       channel.send(jmsg); 
      } catch (ChannelNotConnectedException cnc) {
        log.error("channel not connected error: " +cnc);
      } catch (ChannelClosedException cc) {
        log.error("channel closed error: " +cc);
      }
    }

      /**
        *  This method exposed through JavaGroups for remote invocation
        */
    public void  callWrappedRequestAsync(String axisRequest, String key, Message msg)  {
      // Returns at once; the pooled worker sends its own reply when it finishes.
      JGWorker worker = new JGWorker(engine, transportName, axisRequest,key,msg);      
      pool.invokeLater(worker);      
    }

    /**
     * Handles one SOAP request; with a key and message it also replies over the outer listener's
     * channel.
     */
    public class JGWorker  implements Runnable {

      private String  response        = null;
      private String  axisRequest     = null;
      /**
       * Time of creation in milliseconds, exposed by getAge().
       */
      private long    age             = 0;
      private String  transportName   = null;
      private AxisEngine engine = null;
      private AxisFault fault = null;
      int count;
      private String key;
      private Message jgmsg;
      
      /** creates the worker */
      public JGWorker(AxisEngine eng, String transportNm, String request, String key, Message msg) {
         this.engine = eng;
         this.key = key;
         this.transportName = transportNm;
         this.axisRequest = request;
         this.age = System.currentTimeMillis();
         this.jgmsg = msg;
      }

      /** returns the response assembled from invocation */
      public String getResponse() {
         return this.response;
      }

      public AxisFault getFault() {
         return this.fault;
      }

      public long getAge() {
         return this.age;
      }

      /** does the request and responds back to the client */
      public void run() {

                // A fresh context per request keeps the state of concurrent workers apart.
                MessageContext msgContext = new MessageContext(engine);
                org.apache.axis.Message msg = new org.apache.axis.Message(axisRequest);
                msgContext.setRequestMessage(msg);
                msgContext.setTransportName(transportName);

                // The engine is invoked through the BasicHandler cast; a failed cast lands in the
                // general catch below and becomes a fault message.
                try {
                  ((BasicHandler)engine).invoke(msgContext);
                  msg = msgContext.getResponseMessage();
                }
                catch (AxisFault af) {
                  // An Axis fault is turned into a fault message, so the caller still gets a SOAP
                  // reply instead of nothing.
                  msg = new org.apache.axis.Message(af);
                  msg.setMessageContext(msgContext);
                }
                catch (Exception e) {
                  // Any other exception is wrapped as an AxisFault carrying only its toString
                  // text.
                  msg = new org.apache.axis.Message(new AxisFault(e.toString()));
                  msg.setMessageContext(msgContext);
                }

                try {
                   // If rendering fails, response stays null and the fault is kept; an async reply
                   // then carries a null response.
                   this.response = msg.getSOAPPartAsString(); 
                } catch (AxisFault af) {
                  this.fault = af;
                 
                }
                // synchronous calls have no message to reply to
                if (jgmsg == null) {
                  return;
                }
                // Reply goes to the member that sent the request.
                org.javagroups.Message reply = jgmsg.makeReply();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                  ObjectOutputStream oos = new ObjectOutputStream(baos);
                  // The tag marks this as a response, and the echoed key lets the sender match it
                  // to the handler it registered under that key.
                  oos.writeObject("callWrappedRequestAsyncResponse");
                  oos.writeObject(key);
                  oos.writeObject(response);
                  oos.flush();
                } catch (IOException io) {

                }
                reply.setBuffer(baos.toByteArray());
                try {
                  JavaGroupsListener.this.channel.send(reply);
                } catch (ChannelNotConnectedException cnc) {
                  log.error(this.getClass().getName()+" ChannelNotConnected: " +cnc);
                } catch (ChannelClosedException cc) {
                  log.error(this.getClass().getName()+" ChannelClosed: " +cc);
                }
      }
    }

   /**
    * Static, so it reaches the channel through the listener it was given; it loops until the
    * channel disconnects or closes.
    */
   public static class Receiver extends Thread {
    private final JavaGroupsListener listener;

    public Receiver (JavaGroupsListener listener) {
       this.listener = listener;
    }

    public void run () {
      Message rcvMsg = null;

      while (true) {
        try {
          // A timeout of 0 blocks until something arrives; membership views are skipped and only
          // messages are decoded.
          Object tmp = listener.channel.receive(0);
          if (tmp instanceof View) continue;
          if (tmp instanceof Message) {
            rcvMsg = (Message) tmp;
                                   
            ByteArrayInputStream bais = new ByteArrayInputStream(rcvMsg.getBuffer());
            // Only String may be deserialized; any other class or any proxy fails with
            // InvalidClassException, an IOException that is logged before reading goes on.
            ObjectInputStream ois = new ObjectInputStream(bais) {
              protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!String.class.getName().equals(desc.getName())) {
                  throw new InvalidClassException(desc.getName(), "unexpected type in message");
                }
                return super.resolveClass(desc);
              }

              protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("proxy", "unexpected type in message");
              }
            };
            // The third string is the SOAP request for callWrappedRequestAsync and the caller's
            // transport name for isWSServiceAsync.
            String method = (String)ois.readObject();
            String key = (String)ois.readObject();
            String param = (String)ois.readObject();
            // Method names match without regard to case; any other name is read and dropped.
            if (method.equalsIgnoreCase("callWrappedRequestAsync")) {
              listener.callWrappedRequestAsync(param,key,rcvMsg);
            } else if (method.equalsIgnoreCase("isWSServiceAsync")) {
                listener.isWSServiceAsync(param,key,rcvMsg);
            }

          }
        }
        catch (ChannelNotConnectedException cnce) {
          // Only a disconnected or closed channel ends the loop; every other caught error is
          // logged and the next message is read.
          log.warn("The listening channel "+listener.channel+" is not connected to anyone");
          break;
        } catch (ChannelClosedException cce) {
          log.warn("The listening channel "+listener.channel+" was closed ");
          break;

        }
        catch (TimeoutException te) {
          log.error("TimeoutException", te);
        } catch (ClassNotFoundException cnfe) {
          log.error("ClassNotFound reading data: ", cnfe);
        } catch (IOException io) {
          log.error("IOError reading data from client", io);        
        } catch (ClassCastException cce) {
            log.warn("Class cast exception, but ignoring...");
        } catch (NullPointerException npe) {
            // A message without a buffer or with a null element is skipped without stopping the loop.
            log.warn("Null in message, but ignoring...");
        }
      }
    }
  }
}
