// Stand-in for the SuperSight.Phone.Common platform messages, which can't be had: the crash logs a client reports.
package SuperSight.Phone.Common;

import java.util.ArrayList;
import java.util.List;

public class ClientErrorMsg extends PhoneMsg {
    public static final int MsgType = 12;
    public List<ErrorMsg> errors = new ArrayList<>();

    public ClientErrorMsg() {
    }

    public ClientErrorMsg(List errors) {
        this.errors = errors;
    }
}
