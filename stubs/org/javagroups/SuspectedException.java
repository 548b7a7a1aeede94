// Stand-in for JavaGroups, which no registry serves: only what the project uses.
package org.javagroups;

/**
 * The member asked is suspected of having crashed.
 */
public class SuspectedException extends Exception {

    public SuspectedException(String msg) {
        super(msg);
    }
}
