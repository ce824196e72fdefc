// Stand-in for the SuperSight.Phone.Common platform messages, which can't be had: the answer to a login, with the new session id.
package SuperSight.Phone.Common;

public class LoginRespMsg extends PhoneMsg {
    public static final int MsgType = 2;
    public boolean success;

    public LoginRespMsg() {
    }

    public LoginRespMsg(boolean success, String sessionId) {
        this.success = success;
        this.sessionId = sessionId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getSessionId() {
        return sessionId;
    }
}
