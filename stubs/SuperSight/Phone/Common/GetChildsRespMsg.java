// Stand-in for the SuperSight.Phone.Common platform messages, which can't be had: the children of a group: devices and groups.
package SuperSight.Phone.Common;

import java.util.ArrayList;
import java.util.List;

public class GetChildsRespMsg extends PhoneMsg {
    public static final int MsgType = 8;
    public String groupId;
    public List<Node> children = new ArrayList<>();
}
