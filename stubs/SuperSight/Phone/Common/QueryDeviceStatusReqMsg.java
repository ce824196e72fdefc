// Stand-in for the SuperSight.Phone.Common platform messages, which can't be had: asks for the status of a batch of devices.
package SuperSight.Phone.Common;

import java.util.ArrayList;
import java.util.List;

public class QueryDeviceStatusReqMsg extends PhoneMsg {
    public static final int MsgType = 10;
    public List<Node> nodes = new ArrayList<>();

    public QueryDeviceStatusReqMsg() {
    }

    public QueryDeviceStatusReqMsg(List nodes, String sessionId) {
        this.nodes = nodes;
        this.sessionId = sessionId;
    }
}
