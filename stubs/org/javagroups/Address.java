// Stand-in for JavaGroups, which no registry serves: only what the project uses, handed on to JGroups 2.2.7.
package org.javagroups;

/**
 * The address of a group member. Two addresses are equal, and hash alike, when the JGroups
 * addresses they wrap are.
 */
public class Address {

    protected final org.jgroups.Address address;

    protected Address(org.jgroups.Address address) {
        this.address = address;
    }

    static Address wrap(org.jgroups.Address address) {
        if (address instanceof org.jgroups.stack.IpAddress) {
            return new org.javagroups.stack.IpAddress((org.jgroups.stack.IpAddress) address);
        }
        return address == null ? null : new Address(address);
    }

    static org.jgroups.Address unwrap(Address address) {
        return address == null ? null : address.address;
    }

    public boolean equals(Object o) {
        return o instanceof Address && address.equals(((Address) o).address);
    }

    public int hashCode() {
        return address.hashCode();
    }

    public String toString() {
        return address.toString();
    }
}
