/*
 * Fixes the transport name to "jgudp" and the channel properties to a UDP-based JavaGroups
 * protocol stack, with all channel handling inherited.
 */
package com.dortavan.axis.transport.javagroups.jgudp;

import org.apache.axis.components.logger.LogFactory;
import org.apache.commons.logging.Log;

/**
 * JavaGroups transport over UDP, using the UDP_PROPS protocol stack.
 */
public class JavaGroupsTransport
    extends com.dortavan.axis.transport.javagroups.JavaGroupsTransport {
  
  /**
   * Hides the parent's static log, so messages from this class go to its own logger.
   */
  static Log log = LogFactory.getLog(JavaGroupsTransport.class.getName());
  
  /**
   * Colon-separated protocol layers, UDP first, each with semicolon-separated settings in
   * parentheses; being static and not final, a change here affects only instances built
   * afterwards.
   */
  public static String UDP_PROPS =
    "UDP(mcast_addr=228.1.2.3;mcast_port=45566;ip_ttl=32;" +
    "ucast_recv_buf_size=32768;ucast_send_buf_size=16384;" +
    "mcast_send_buf_size=4096;mcast_recv_buf_size=8192;" +
    "loopback=true):" +
    "PING(timeout=10000;num_initial_members=3):" +
    "FD_SOCK:" +
    "VERIFY_SUSPECT(timeout=1500):" +
    "pbcast.NAKACK(gc_lag=50;retransmit_timeout=1000,1500,2000,3000;" +
    "max_xmit_size=8192;down_thread=false):" +
    "UNICAST(timeout=1000,1500,2000,3000):" +
    "pbcast.STABLE(desired_avg_gossip=200;down_thread=false;up_thread=false):" +
    "FRAG(frag_size=8192;down_thread=false;up_thread=false):" +
    "pbcast.GMS(join_timeout=5000;join_retry_timeout=2000;shun=false;" +
    "print_local_addr=true):" +
    "VIEW_ENFORCER:" +
    "QUEUE";
    
  
  /**
   * Constructor.
   */
  public JavaGroupsTransport() {
    // The name "jgudp" matches the endpoint scheme that the parent parses with the UDP handler.
    super("jgudp", UDP_PROPS);
  }
  
}
