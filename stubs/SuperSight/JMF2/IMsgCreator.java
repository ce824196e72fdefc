// Stand-in for the SuperSight.JMF2 message library: makes an empty message to read into.
package SuperSight.JMF2;

public interface IMsgCreator {
    IMsg create();
}
