// Stand-in for JavaGroups, which no registry serves: only what the project uses.
package org.javagroups;

/**
 * Nothing arrived within the timeout.
 */
public class TimeoutException extends Exception {

    public TimeoutException(String msg) {
        super(msg);
    }
}
