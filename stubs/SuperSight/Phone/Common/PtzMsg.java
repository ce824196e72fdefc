// Stand-in for the SuperSight.Phone.Common platform messages, which can't be had: a PTZ command for a playing stream.
package SuperSight.Phone.Common;

public class PtzMsg extends PhoneMsg {
    public static final int MsgType = 6;
    public String action;
    public String playId;

    public PtzMsg() {
    }

    public PtzMsg(String action, String playId) {
        this.action = action;
        this.playId = playId;
    }
}
