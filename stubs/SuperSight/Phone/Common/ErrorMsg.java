// Stand-in for the SuperSight.Phone.Common platform messages, which can't be had: one crash log in a ClientErrorMsg.
package SuperSight.Phone.Common;

public class ErrorMsg {
    public String name;
    public String log;

    public ErrorMsg() {
    }

    public ErrorMsg(String name, String log) {
        this.name = name;
        this.log = log;
    }
}
