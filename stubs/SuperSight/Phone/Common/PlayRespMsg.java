// Stand-in for the SuperSight.Phone.Common platform messages, which can't be had: the answer to a play request: the play id and the stream's URL.
package SuperSight.Phone.Common;

public class PlayRespMsg extends PhoneMsg {
    public static final int MsgType = 5;
    public String playId;
    public String playUrl;

    public PlayRespMsg() {
    }

    public PlayRespMsg(String playId, String playUrl) {
        this.playId = playId;
        this.playUrl = playUrl;
    }

    public String getPlayId() {
        return playId;
    }

    public String getPlayUrl() {
        return playUrl;
    }
}
