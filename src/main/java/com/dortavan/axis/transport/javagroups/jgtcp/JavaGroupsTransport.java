package com.dortavan.axis.transport.javagroups.jgtcp;

import java.net.URL;

import org.apache.axis.components.logger.LogFactory;
import org.apache.commons.logging.Log;

import com.dortavan.axis.transport.javagroups.JavaGroupsListener;

/**
 * JavaGroups transport over TCP, using the TCP_PROPS protocol stack. The group is found at the
 * endpoint's host and port.
 */
public class JavaGroupsTransport
    extends com.dortavan.axis.transport.javagroups.JavaGroupsTransport {
  
  static Log log = LogFactory.getLog(JavaGroupsTransport.class.getName());
  
  /**
   * Colon-separated protocol layers, listed from the bottom (TCP) up. $MACHINE$ and $PORT$ stand
   * for the host and port of the member that the others are found through; the channel listens on
   * $PORT$, or the next free port after it.
   */
  public static String TCP_PROPS =
    "TCP(start_port=$PORT$;loopback=true):" +
    "TCPPING(timeout=3000;initial_hosts=$MACHINE$[$PORT$];port_range=3;" +
    "num_initial_members=3):" +
    "FD_SOCK:" +
    "VERIFY_SUSPECT(timeout=1500):" +
    "pbcast.NAKACK(gc_lag=100;retransmit_timeout=600,1200,2400,4800):" +
    "pbcast.STABLE(desired_avg_gossip=20000;down_thread=false;up_thread=false):" +
    "pbcast.GMS(join_timeout=5000;join_retry_timeout=2000;shun=false;" +
    "print_local_addr=true)";
  
  /**
   * Constructor.
   */
  public JavaGroupsTransport() {
    // "jgtcp" is also sent as the third field of every participant query.
    super("jgtcp", TCP_PROPS);
  }
  
  /**
   * Fills the host and port of the endpoint URL into the protocol stack.
   */
  protected String setDestination(URL url, String props) {
    String newProps = JavaGroupsListener.replace(props, "$MACHINE$", url.getHost());
    return JavaGroupsListener.replace(newProps, "$PORT$", String.valueOf(url.getPort()));
  }
  
}
