// Stand-in for JavaGroups, which no registry serves: only what the project uses, handed on to JGroups 2.2.7.
package org.javagroups;

/**
 * Received when a member is suspected of having crashed.
 */
public class SuspectEvent {

    private final org.jgroups.SuspectEvent event;

    SuspectEvent(org.jgroups.SuspectEvent event) {
        this.event = event;
    }

    public String toString() {
        return event.toString();
    }
}
