// Stand-in for JavaGroups, which no registry serves: it only declares what the project names.
package org.javagroups.blocks;

/**
 * The ways a group call waits for answers.
 */
public class GroupRequest {

    /** Wait for the answers of all members. */
    public static final int GET_ALL = 2;
}
