/*
 * Stores strings and Serializable objects as one file per key in an "ACache" directory under the
 * app's files directory, so values outlive the process. get hands out a shared instance and
 * replaces it when that directory's path differs from the cached one's. Each put turns the value
 * into bytes, as UTF-8 text or Java serialization, and write stores them; getAsString and
 * getAsObject decode what read returns. write and read lock the instance, so a file is never
 * written and read at the same moment through it. A missing or unreadable file reads as null, and
 * a failed write throws IllegalStateException.
 */
package com.xy.abus.service;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;

/**
 * A small cache on disk, one file a key in the app's files, so its values outlive the process.
 */
public class ACache {
    /**
     * A fixed charset, so that text written on one device reads back the same regardless of the
     * platform default.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Guarded by the class lock that get holds.
     */
    private static ACache instance;

    private final File dir;

    ACache(File dir) {
        this.dir = dir;
        // Creates the directory if absent; the result is ignored, so without the directory write
        // throws and read returns null.
        dir.mkdirs();
    }

    public static synchronized ACache get(Context context) {
        File dir = new File(context.getApplicationContext().getFilesDir(), "ACache");
        // A different files directory gets a new instance, so one directory's instance never
        // serves another's keys.
        if (instance == null || !instance.dir.equals(dir)) {
            instance = new ACache(dir);
        }
        return instance;
    }

    public void put(String key, String value) {
        // The key is used as the file name as it is.
        write(key, value.getBytes(UTF8));
    }

    public void put(String key, Serializable value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // A value holding a field that can't be serialized fails here, and nothing is written.
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        write(key, bytes.toByteArray());
    }

    /**
     * The string stored under key, or null when there is none.
     */
    public String getAsString(String key) {
        byte[] data = read(key);
        // Bytes that are not valid UTF-8 decode with replacement characters rather than failing.
        return data == null ? null : new String(data, UTF8);
    }

    /**
     * The object stored under key, or null when there is none or it can't be read.
     */
    public Object getAsObject(String key) {
        byte[] data = read(key);
        if (data == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException e) {
            // Corrupt data, a string stored by put(String, String), or a class that no longer
            // exists all read as null, as for a missing key.
            return null;
        }
    }

    public void remove(String key) {
        new File(dir, key).delete();
    }

    private synchronized void write(String key, byte[] data) {
        try {
            // Opening truncates any existing file, so a put replaces the earlier value for that
            // key.
            FileOutputStream out = new FileOutputStream(new File(dir, key));
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized byte[] read(String key) {
        File file = new File(dir, key);
        // False for a missing key and for a directory.
        if (!file.isFile()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // Reads in 4 KB chunks until read reports end of stream; a 10000-byte file takes
                // 4096, 4096, then 1808.
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A failure while reading counts the same as a missing key.
            return null;
        }
    }
}
