/*
 * Encodes and decodes a tagged key/value record: the tag byte 0xc8, a one-byte key length, UTF-8
 * key bytes, a one-byte value length, then UTF-8 value bytes. read checks each length against the
 * remaining bytes before copying, and toArray writes the same layout.
 */
package com.quatano.utils.message;

import SuperSight.JMF2.IMsg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class OptionalTextMsg implements IMsg {
    public static byte TAG = (byte) 0xc8;

    public String key;

    public String value;

    /**
     * Returns false when the tag differs or the key is missing, empty or cut short. The value is
     * optional: a zero length, or too few bytes for it, still returns true without assigning
     * value. The first get is unchecked, so an empty buffer throws BufferUnderflowException.
     */
    public boolean read(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        if (buffer.get() != TAG) {
            return false;
        }

        if (buffer.remaining() < 1) {
            return false;
        }
        // Masking reads the length as unsigned, giving 0 to 255.
        int keyLen = buffer.get() & 0xFF;
        if (keyLen <= 0) {
            return false;
        }
        if (buffer.remaining() < keyLen) {
            return false;
        }
        byte[] bytes = new byte[keyLen];
        buffer.get(bytes);
        Charset charset = Charset.forName("UTF-8");
        this.key = charset.decode(ByteBuffer.wrap(bytes)).toString();

        if (buffer.remaining() < 1) {
            return false;
        }
        int textLen = buffer.get() & 0xFF;
        if (textLen <= 0) {
            return true;
        }
        if (buffer.remaining() < textLen) {
            return true;
        }
        byte[] valueBytes = new byte[textLen];
        buffer.get(valueBytes);
        this.value = charset.decode(ByteBuffer.wrap(valueBytes)).toString();

        return true;
    }

    public byte[] toArray() {
        Charset charset = Charset.forName("UTF-8");
        // A null value is written as a zero length, which read treats as absent.
        ByteBuffer valueData = charset.encode(this.value == null ? "" : this.value);
        ByteBuffer keyData = charset.encode(this.key);
        // The size is the tag and key-length bytes (2), the value-length byte (1) and both
        // encodings; key "id" with value "ok" gives 2+2+1+2 = 7 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(2 + valueData.limit() + 1 + keyData.limit());
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(TAG);
        buffer.put((byte) keyData.limit());
        buffer.put(keyData);
        buffer.put((byte) valueData.limit());
        buffer.put(valueData);

        return buffer.array();
    }
}
