// Stand-in for the SuperSight.Phone.Common platform messages, which can't be had: the answer to a crash-log report: whether the server saved it.
package SuperSight.Phone.Common;

public class ClientErrorRet extends PhoneMsg {
    public static final int MsgType = 13;
    public boolean saved;

    public ClientErrorRet() {
    }

    public ClientErrorRet(boolean saved) {
        this.saved = saved;
    }

    public boolean isSaveed() {
        return saved;
    }
}
