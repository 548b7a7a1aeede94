/*
 * Holds string keys for the JavaGroups transport. Each key's value equals its field name, except
 * DEFAULTCHANNELNAME, whose value is "DEFAULTCHANNEL".
 */
package com.dortavan.axis.transport.javagroups;

public interface JavaGroupsConstants {

    public static final String CHANNELNAME = "CHANNELNAME";

    public static final String CHANNEL = "CHANNEL";

    public static final String DISPATCHER = "DISPATCHER";

    public static final String MEMBERS = "MEMBERS";

    public static final String DEFAULTCHANNELNAME = "DEFAULTCHANNEL";

}
