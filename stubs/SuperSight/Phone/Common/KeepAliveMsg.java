// Stand-in for the SuperSight.Phone.Common platform messages, which can't be had: the keep-alive, sent by the client and answered by the server.
package SuperSight.Phone.Common;

public class KeepAliveMsg extends PhoneMsg {
    public static final int MsgType = 3;

    public KeepAliveMsg() {
    }

    public KeepAliveMsg(String sessionId) {
        this.sessionId = sessionId;
    }
}
