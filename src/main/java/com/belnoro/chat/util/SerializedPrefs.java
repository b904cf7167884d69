/*
 * Stores Serializable maps in the "web_cookie" SharedPreferences file as Base64 text of their Java
 * serialization. saveMap passes the map through saveObject to saveString, and loadMap reads it
 * back through getString and readObject. Exceptions are printed and swallowed. loadMap returns
 * null for an absent key, an empty value or any failure, and a null map is never written. The
 * SharedPreferences instance is cached in a static field from the first context passed in.
 */
package com.belnoro.chat.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class SerializedPrefs {

    /**
     * save serializable map
     */
    public static <K extends Serializable, V extends Serializable> void saveMap(Context context, String key, Map<K, V> t) {
        try {
            // Keys and values must be Serializable, and so must the map itself, or writeObject
            // throws, which is printed and swallowed.
            saveObject(context,key, t);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * load serializable map
     */
    public static <K extends Serializable, V extends Serializable> Map<K,V> loadMap(Context context,String key) {
        try {
            // The cast only checks that the object is a Map, so a stored object of another type
            // fails here and returns null. A map holding other key or value types fails only
            // later, when its entries are used.
            return (Map<K, V>) readObject(context,key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * save object
     * @param key
     * @param o
     */
    private static void saveObject(Context context,String key,Object o) throws IOException {
        // 序列化对象
        if (o==null){
            // A null object leaves any earlier value under the key unchanged.
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(baos);
        os.writeObject(o);
        // Base64.DEFAULT inserts line breaks, which the DEFAULT decode in readObject accepts.
        String productBase64 = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
        baos.close();
        os.close();
        saveString(context,key,productBase64);
    }

    public static void saveString(Context context, String key, String value) {
        SharedPreferences.Editor edit = getPrefs(context).edit();
        edit.putString(key, value);
        // commit writes synchronously and blocks the calling thread until the write finishes.
        edit.commit();
    }


    private static SharedPreferences prefs;
    private static SharedPreferences getPrefs(Context context) {
        // Contexts passed after the first call are ignored once the instance is cached.
        if(prefs==null)
            prefs = context.getSharedPreferences("web_cookie", Context.MODE_PRIVATE);
        return prefs;
    }

    public static String getString(Context context, String key) {
        // A missing key yields "", which readObject treats as no stored object.
        return getPrefs(context).getString(key, "");
    }

    /**
     * read object from spref
     * @param key
     */
    private static Object readObject(Context context,String key) throws IOException, ClassNotFoundException {
        String bas = getString(context,key);

        if(TextUtils.isEmpty(bas))
            return null;
        byte[] base64;
        base64 = bas.getBytes();
        // 读取字节
        byte[] base64Bytes = Base64.decode(base64, Base64.DEFAULT);

        ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);

        ObjectInputStream ois = new ObjectInputStream(bais);

        // 读取对象
        Object readObject = ois.readObject();
        bais.close();
        ois.close();
        return readObject;
    }

}
