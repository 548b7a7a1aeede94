// Stand-in for JavaGroups, which no registry serves: only what the project uses, handed on to JGroups 2.2.7.
package org.javagroups.stack;

import java.net.InetAddress;

import org.javagroups.Address;

/**
 * A member address made of an IP address and a port.
 */
public class IpAddress extends Address {

    public IpAddress(org.jgroups.stack.IpAddress address) {
        super(address);
    }

    public InetAddress getIpAddress() {
        return ((org.jgroups.stack.IpAddress) address).getIpAddress();
    }

    public int getPort() {
        return ((org.jgroups.stack.IpAddress) address).getPort();
    }
}
