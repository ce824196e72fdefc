// Stand-in for the SuperSight.JMF2 message library: one end of a message link.
package SuperSight.JMF2;

public interface IMsgClient {
    boolean send(IMsg msg);

    void dispose();

    void addMsgListener(IMsgListener listener);

    void removeMsgListener(IMsgListener listener);
}
