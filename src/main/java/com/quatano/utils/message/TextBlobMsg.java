/*
 * Encodes and decodes a record of the tag byte 0xc9, a one-byte length with UTF-8 text, then a
 * four-byte little-endian length with a raw byte payload. read checks each length against the
 * remaining bytes and fails the whole record if anything is short. toArray writes the same order,
 * and sends a null payload as length zero.
 */
package com.quatano.utils.message;

import SuperSight.JMF2.IMsg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class TextBlobMsg implements IMsg {
    public static byte TAG = (byte)0xc9;

    public String text;

    public byte[] payload;

    /**
     * The text must be 1 to 255 bytes, while the payload may be empty, giving a zero-length array.
     * Setting little-endian here makes getInt read the payload length in the same byte order that
     * toArray writes it.
     */
    public boolean read(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        if (buffer.get() != TAG) {
            return false;
        }

        if (buffer.remaining() < 1) {
            return false;
        }
        int textLen = buffer.get() & 0xFF;
        if (textLen <= 0) {
            return false;
        }
        if (buffer.remaining() < textLen) {
            return false;
        }
        byte[] bytes = new byte[textLen];
        buffer.get(bytes);
        Charset charset = Charset.forName("UTF-8");
        this.text = charset.decode(ByteBuffer.wrap(bytes)).toString();

        if (buffer.remaining() < 4) {
            return false;
        }
        // This is a signed read, so a length with its top bit set is negative and rejected.
        int dataLen = buffer.getInt();
        if (dataLen < 0) {
            return false;
        }
        if (buffer.remaining() < dataLen) {
            return false;
        }
        this.payload = new byte[dataLen];
        buffer.get(this.payload);

        return true;
    }

    public byte[] toArray() {
        Charset charset = Charset.forName("UTF-8");
        ByteBuffer textData = charset.encode(this.text);
        int dataLen = this.payload == null ? 0 : this.payload.length;
        // For example, text "a" with a 3-byte payload gives 2+1+4+3 = 10 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(2 + textData.limit() + 4 + dataLen);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(TAG);
        buffer.put((byte) textData.limit());
        buffer.put(textData);
        buffer.putInt(dataLen);
        if (this.payload != null) {
            buffer.put(this.payload);
        }

        return buffer.array();
    }
}
