// Stand-in for the SuperSight.Phone.Common platform messages, which can't be had: turns off the alarms of a device.
package SuperSight.Phone.Common;

public class CloseAlarmMsg extends PhoneMsg {
    public static final int MsgType = 15;
    public String id;

    public void setId(String id) {
        this.id = id;
    }
}
