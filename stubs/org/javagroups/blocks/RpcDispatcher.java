// Stand-in for JavaGroups, which no registry serves: it only declares what the project names,
// since nothing in the project creates a dispatcher.
package org.javagroups.blocks;

import java.util.Vector;

import org.javagroups.util.RspList;

/**
 * Calls a method on group members.
 */
public abstract class RpcDispatcher extends MessageDispatcher {

    public abstract RspList callRemoteMethods(Vector dests, String method_name, Object arg,
                                              int mode, long timeout);
}
