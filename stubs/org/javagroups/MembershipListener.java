// Stand-in for JavaGroups, which no registry serves: only what the project uses.
package org.javagroups;

/**
 * Told of membership changes in a group.
 */
public interface MembershipListener {

    void viewAccepted(View new_view);

    void suspect(Address suspected_mbr);

    void block();
}
