// Stand-in for the SuperSight.JMF2 message library: a builder whose messages begin with their
// MsgType, a 4-byte big-endian int; subclasses register a creator for each type.
package SuperSight.JMF2;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractMsgBuilder implements IMsgBuilder {
    protected final Map<Integer, IMsgCreator> creators = new HashMap<>();

    @Override
    public IMsg build(ByteBuffer data) {
        if (data.remaining() < 4) {
            return null;
        }
        IMsgCreator creator = creators.get(data.getInt(data.position()));
        if (creator == null) {
            return null;
        }
        IMsg msg = creator.create();
        return msg.read(data) ? msg : null;
    }
}
