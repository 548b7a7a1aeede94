// Stand-in for JavaGroups, which no registry serves: only what the project uses, handed on to JGroups 2.2.7.
package org.javagroups;

/**
 * A message sent to one member, or to the group when the destination is null.
 */
public class Message {

    final org.jgroups.Message message;

    Message(org.jgroups.Message message) {
        this.message = message;
    }

    public Message(Address dest, Address src, byte[] buf) {
        this(new org.jgroups.Message(Address.unwrap(dest), Address.unwrap(src), buf));
    }

    /**
     * A message addressed back to this message's sender.
     */
    public Message makeReply() {
        return new Message(message.makeReply());
    }

    public byte[] getBuffer() {
        return message.getBuffer();
    }

    public void setBuffer(byte[] buf) {
        message.setBuffer(buf);
    }
}
