// Stand-in for the SuperSight.Phone.Common platform messages, which can't be had: asks for the child servers; the server answers with the same message holding them.
package SuperSight.Phone.Common;

import java.util.ArrayList;
import java.util.List;

public class GetChildServersMsg extends PhoneMsg {
    public static final int MsgType = 9;
    public List<Node> servers = new ArrayList<>();
}
