package com.quatano.utils.message;

import SuperSight.JMF2.IMsg;
import SuperSight.JMF2.IMsgBuilder;

import java.nio.ByteBuffer;

/**
 * Builds the messages of the MTS link from their first byte, the TAG. The MTS link sends no
 * keep-alive and has no session.
 */
public class MsgFactory implements IMsgBuilder {

    @Override
    public IMsg build(ByteBuffer data) {
        if (!data.hasRemaining()) {
            return null;
        }
        byte tag = data.get(data.position());
        IMsg msg;
        if (tag == OptionalTextMsg.TAG) {
            msg = new OptionalTextMsg();
        } else if (tag == TextBlobMsg.TAG) {
            msg = new TextBlobMsg();
        } else if (tag == TextPairMsg.TAG) {
            msg = new TextPairMsg();
        } else {
            return null;
        }
        return msg.read(data) ? msg : null;
    }

    @Override
    public IMsg getKeepAliveMsg() {
        return null;
    }

    @Override
    public boolean isKeepAliveMsg(IMsg msg) {
        return false;
    }

    @Override
    public void setSessionId(String sessionId) {
    }
}
