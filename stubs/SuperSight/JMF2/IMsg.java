// Stand-in for the SuperSight.JMF2 message library, which can't be had: a message on a JMF2 link.
package SuperSight.JMF2;

import java.nio.ByteBuffer;

public interface IMsg {
    /** Reads the message from its bytes; false when they are not this message. */
    boolean read(ByteBuffer buffer);

    /** The message's bytes, as read() takes them. */
    byte[] toArray();
}
