// Stand-in for the SuperSight.JMF2 message library: turns a link's received bytes into messages
// and gives the keep-alive message.
package SuperSight.JMF2;

import java.nio.ByteBuffer;

public interface IMsgBuilder {
    /** The message held in one received frame, or null when no creator knows it. */
    IMsg build(ByteBuffer data);

    /** The message to send at each keep-alive interval, or null for none. */
    IMsg getKeepAliveMsg();

    boolean isKeepAliveMsg(IMsg msg);

    void setSessionId(String sessionId);
}
