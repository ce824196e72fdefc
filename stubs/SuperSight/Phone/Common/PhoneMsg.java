// Stand-in for the SuperSight.Phone.Common platform messages, which can't be had: the one way all
// of them are read and written. A message is its MsgType (4-byte big-endian int), then its
// instance fields, by name, with those of its base class: String (length, -1 for null, and UTF-8),
// boolean, int, and List<Node> or List<ErrorMsg> (count, then each element's fields).
package SuperSight.Phone.Common;

import SuperSight.JMF2.IMsg;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class PhoneMsg implements IMsg {
    public String sessionId;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    private int msgType() {
        try {
            return getClass().getField("MsgType").getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean read(ByteBuffer buffer) {
        try {
            if (buffer.getInt() != msgType()) {
                return false;
            }
            readFields(this, buffer);
            return true;
        } catch (RuntimeException | ReflectiveOperationException e) {
            return false;
        }
    }

    @Override
    public byte[] toArray() {
        ByteBuffer buffer = ByteBuffer.allocate(4 + size(this));
        buffer.putInt(msgType());
        try {
            writeFields(this, buffer);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return buffer.array();
    }

    private static List<Field> fields(Class<?> c) {
        List<Field> list = new ArrayList<>();
        for (; c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    list.add(f);
                }
            }
        }
        list.sort(Comparator.comparing(Field::getName));
        return list;
    }

    private static Class<?> elementType(Field f) {
        return (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
    }

    private static byte[] text(Object s) {
        return s == null ? null : ((String) s).getBytes(StandardCharsets.UTF_8);
    }

    private static int size(Object o) {
        int n = 0;
        try {
            for (Field f : fields(o.getClass())) {
                Object v = f.get(o);
                if (f.getType() == String.class) {
                    n += 4 + (v == null ? 0 : text(v).length);
                } else if (f.getType() == boolean.class) {
                    n += 1;
                } else if (f.getType() == int.class) {
                    n += 4;
                } else {
                    n += 4;
                    for (Object e : v == null ? new ArrayList<>() : (List<?>) v) {
                        n += size(e);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return n;
    }

    private static void writeFields(Object o, ByteBuffer buffer) throws IllegalAccessException {
        for (Field f : fields(o.getClass())) {
            Object v = f.get(o);
            if (f.getType() == String.class) {
                byte[] bytes = text(v);
                buffer.putInt(bytes == null ? -1 : bytes.length);
                if (bytes != null) {
                    buffer.put(bytes);
                }
            } else if (f.getType() == boolean.class) {
                buffer.put((byte) ((Boolean) v ? 1 : 0));
            } else if (f.getType() == int.class) {
                buffer.putInt((Integer) v);
            } else {
                List<?> list = v == null ? new ArrayList<>() : (List<?>) v;
                buffer.putInt(list.size());
                for (Object e : list) {
                    writeFields(e, buffer);
                }
            }
        }
    }

    private static void readFields(Object o, ByteBuffer buffer) throws ReflectiveOperationException {
        for (Field f : fields(o.getClass())) {
            if (f.getType() == String.class) {
                int len = buffer.getInt();
                byte[] bytes = len < 0 ? null : new byte[len];
                if (bytes != null) {
                    buffer.get(bytes);
                }
                f.set(o, bytes == null ? null : new String(bytes, StandardCharsets.UTF_8));
            } else if (f.getType() == boolean.class) {
                f.setBoolean(o, buffer.get() != 0);
            } else if (f.getType() == int.class) {
                f.setInt(o, buffer.getInt());
            } else {
                int count = buffer.getInt();
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    Object e = elementType(f).getDeclaredConstructor().newInstance();
                    readFields(e, buffer);
                    list.add(e);
                }
                f.set(o, list);
            }
        }
    }
}
