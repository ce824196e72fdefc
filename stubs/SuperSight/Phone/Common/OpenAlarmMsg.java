// Stand-in for the SuperSight.Phone.Common platform messages, which can't be had: turns on the alarms of a device.
package SuperSight.Phone.Common;

public class OpenAlarmMsg extends PhoneMsg {
    public static final int MsgType = 14;
    public String id;

    public void setId(String id) {
        this.id = id;
    }
}
