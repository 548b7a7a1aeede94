// Stand-in for JavaGroups, which no registry serves: only what the project uses, handed on to JGroups 2.2.7.
package org.javagroups;

import java.util.Vector;

/**
 * The members of a group at one point in time.
 */
public class View {

    private final org.jgroups.View view;

    View(org.jgroups.View view) {
        this.view = view;
    }

    /**
     * @return the members as Addresses, or null when the view has no member list.
     */
    public Vector getMembers() {
        Vector members = view.getMembers();
        if (members == null) {
            return null;
        }
        Vector addresses = new Vector();
        for (int i = 0; i < members.size(); i++) {
            addresses.addElement(Address.wrap((org.jgroups.Address) members.elementAt(i)));
        }
        return addresses;
    }

    public int size() {
        return view.size();
    }

    public String toString() {
        return view.toString();
    }
}
