// Stand-in for the SuperSight.JMF2 message library: a message link over a TCP stream.
package SuperSight.JMF2;

public interface IStreamedClient extends IMsgClient {
    boolean open(String ip, int port, int timeoutMs, int readTimeoutMs);
}
