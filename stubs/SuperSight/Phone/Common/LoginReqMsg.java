// Stand-in for the SuperSight.Phone.Common platform messages, which can't be had: a login request.
package SuperSight.Phone.Common;

public class LoginReqMsg extends PhoneMsg {
    public static final int MsgType = 1;
    public String userName;
    public String password;
    public String clientType;

    public LoginReqMsg() {
    }

    public LoginReqMsg(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }
}
