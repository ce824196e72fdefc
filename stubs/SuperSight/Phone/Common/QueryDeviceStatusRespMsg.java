// Stand-in for the SuperSight.Phone.Common platform messages, which can't be had: the status of a batch of devices.
package SuperSight.Phone.Common;

import java.util.ArrayList;
import java.util.List;

public class QueryDeviceStatusRespMsg extends PhoneMsg {
    public static final int MsgType = 11;
    public List<Node> nodes = new ArrayList<>();
}
