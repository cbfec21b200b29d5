// Stand-in for the renamed Smack 3 Message (org.jivesoftware.smack.c.e): a view over a real Smack
// Message. The three group types are the server's own message types; Smack 3.2.1 reads any type it
// does not know as "normal", so they are only ever set by this side, and are sent as "normal".
package org.jivesoftware.smack.c;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class e implements f {

    private final Message message;

    public e() {
        this(new Message());
    }

    public e(String to) {
        this(new Message(to));
    }

    public e(String to, b type) {
        this(new Message(to, type.real()));
    }

    e(Message message) {
        this.message = message;
    }

    @Override
    public Packet unwrap() {
        return message;
    }

    /** getPacketID */
    public String a() {
        return message.getPacketID();
    }

    /** setPacketID */
    public void b(String packetId) {
        message.setPacketID(packetId);
    }

    /** getType */
    public b c() {
        return b.valueOf(message.getType().name());
    }

    /** setType */
    public void a(b type) {
        message.setType(type.real());
    }

    /** setBody */
    public void d(String body) {
        message.setBody(body);
    }

    /** getBody */
    public String e() {
        return message.getBody();
    }

    /** Message.Type */
    public enum b {
        normal, chat, groupchat, headline, error, groupalert, groupalias, groupbroadcast;

        Message.Type real() {
            for (Message.Type type : Message.Type.values()) {
                if (type.name().equals(name())) {
                    return type;
                }
            }
            return Message.Type.normal;
        }
    }
}
