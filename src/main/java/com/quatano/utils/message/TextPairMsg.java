/*
 * Encodes and decodes a name/value pair as the tag byte 0xca followed by two UTF-8 strings, each
 * with a one-byte length prefix. read requires both strings to be present and non-empty and
 * returns false otherwise. toArray encodes both fields directly, so neither may be null.
 */
package com.quatano.utils.message;

import SuperSight.JMF2.IMsg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class TextPairMsg implements IMsg {

    public static byte TAG = (byte)0xca;

    public String name;

    public String value;

    /**
     * Fields are assigned as they are decoded, so a false result after the name is read leaves the
     * new name set beside the old value.
     */
    public boolean read(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        if (buffer.get() != TAG) {
            return false;
        }

        if (buffer.remaining() < 1) {
            return false;
        }
        int nameLen = buffer.get() & 0xFF;
        if (nameLen <= 0) {
            return false;
        }
        if (buffer.remaining() < nameLen) {
            return false;
        }
        byte[] bytes = new byte[nameLen];
        buffer.get(bytes);
        Charset charset = Charset.forName("UTF-8");
        this.name = charset.decode(ByteBuffer.wrap(bytes)).toString();

        if (buffer.remaining() < 1) {
            return false;
        }
        int valueLen = buffer.get() & 0xFF;
        if (valueLen <= 0) {
            return false;
        }
        if (buffer.remaining() < valueLen) {
            return false;
        }
        byte[] valueBytes = new byte[valueLen];
        buffer.get(valueBytes);
        this.value = charset.decode(ByteBuffer.wrap(valueBytes)).toString();

        return true;
    }

    public byte[] toArray() {
        Charset charset = Charset.forName("UTF-8");
        ByteBuffer nameData = charset.encode(this.name);
        ByteBuffer valueData = charset.encode(this.value);
        // The size is 2 bytes for the tag and name length and 1 for the value length; name "a" and
        // value "bc" give 2+1+1+2 = 6 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(2 + nameData.limit() + 1 + valueData.limit());
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(TAG);
        buffer.put((byte) nameData.limit());
        buffer.put(nameData);
        buffer.put((byte) valueData.limit());
        buffer.put(valueData);

        return buffer.array();
    }
}
