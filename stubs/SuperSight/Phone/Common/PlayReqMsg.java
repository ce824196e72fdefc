// Stand-in for the SuperSight.Phone.Common platform messages, which can't be had: a play request for a camera (its id, or id@H264_ES@stream).
package SuperSight.Phone.Common;

public class PlayReqMsg extends PhoneMsg {
    public static final int MsgType = 4;
    public String url;

    public PlayReqMsg() {
    }

    public PlayReqMsg(String url) {
        this.url = url;
    }
}
