// Stand-in for the maker's own library com.feedss.lib (not served): a file cache of Serializable objects with an expiry time.
package com.feedss.lib.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class DiskCache {

    private static DiskCache instance;
    private final File dir;

    private DiskCache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static synchronized DiskCache get(Context context) {
        if (instance == null) {
            instance = new DiskCache(new File(context.getCacheDir(), "DiskCache"));
        }
        return instance;
    }

    private File file(String key) {
        return new File(dir, String.valueOf(key.hashCode()));
    }

    /** Stores the value under the key for saveTimeSeconds seconds. */
    public void put(String key, Serializable value, int saveTimeSeconds) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(key)))) {
            out.writeLong(System.currentTimeMillis() + saveTimeSeconds * 1000L);
            out.writeObject(value);
        } catch (IOException e) {
            file(key).delete();
        }
    }

    /** The stored value, or null when it is missing, unreadable or expired. */
    public Object getObject(String key) {
        File f = file(key);
        if (!f.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            if (in.readLong() >= System.currentTimeMillis()) {
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            // unreadable: dropped below
        }
        f.delete();
        return null;
    }
}
