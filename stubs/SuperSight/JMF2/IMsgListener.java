// Stand-in for the SuperSight.JMF2 message library: what a link reports, on its reader thread
// (online also on the thread that opens it).
package SuperSight.JMF2;

public interface IMsgListener {
    void onClientOnline(IMsgClient client);

    void onClientOffline(IMsgClient client);

    void onGotMsg(IMsgClient client, IMsg msg);

    void onTimeout(IMsgClient client);
}
