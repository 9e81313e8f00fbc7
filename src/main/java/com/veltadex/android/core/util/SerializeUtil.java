/*
 * Converts objects to and from byte arrays with Java's built-in object serialization.
 */
package com.veltadex.android.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 序列化和反序列化工具类
 */
public class SerializeUtil {

    public static byte[] serialize(Object object) {
        ObjectOutputStream oos = null;
        ByteArrayOutputStream baos = null;
        byte[] bytes = null;

        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            // The object and everything it references must be Serializable;
            // NotSerializableException is an IOException, so that case returns null.
            oos.writeObject(object);
            bytes = baos.toByteArray();
        } catch (IOException e) {
            // 序列化失败时返回 null
        }
        return bytes;
    }

    public static <T> T deserialize(byte[] bytes) {
        ByteArrayInputStream bais = null;
        Object object = null;
        try {
            // Null bytes throw NullPointerException here, which is not among the caught types;
            // corrupt data or an unknown class gives null.
            bais = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
            object = ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Unchecked cast: a wrong type surfaces as ClassCastException at the caller's assignment.
        return (T) object;
    }

}
