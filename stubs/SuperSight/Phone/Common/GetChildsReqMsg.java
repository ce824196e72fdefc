// Stand-in for the SuperSight.Phone.Common platform messages, which can't be had: asks for the children of a group.
package SuperSight.Phone.Common;

public class GetChildsReqMsg extends PhoneMsg {
    public static final int MsgType = 7;
    public String groupId;
    public boolean onlyTop;

    public GetChildsReqMsg() {
    }

    public GetChildsReqMsg(String groupId, String sessionId, boolean onlyTop) {
        this.groupId = groupId;
        this.sessionId = sessionId;
        this.onlyTop = onlyTop;
    }
}
