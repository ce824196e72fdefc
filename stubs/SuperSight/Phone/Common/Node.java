// Stand-in for the SuperSight.Phone.Common platform messages, which can't be had: a device, group or server in a list.
package SuperSight.Phone.Common;

public class Node {
    public String id;
    public String name;
    public boolean online;

    public Node() {
    }

    public Node(String id) {
        this.id = id;
    }
}
