/*
 * Offers two key-value stores behind one singleton. Private strings live in the wx_persist
 * SharedPreferences file. Public strings live in a Properties file on external storage that is
 * read again from disk on every access. Public reads and writes are synchronized on the instance,
 * which orders them within this process only.
 */
package com.alibaba.wxlib.store;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Small persistent strings of the push side. The private store is this app's preferences; the
 * public store is a file in shared storage that every app sharing the push channel reads and
 * writes (.tcms/public_store.properties).
 */
public class PersistManager {

    private static final PersistManager INSTANCE = new PersistManager();
    private static final String PREFS_NAME = "wx_persist";

    public static PersistManager getInstance() {
        return INSTANCE;
    }

    public String getString(Context context, String key, String defValue) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public void putString(Context context, String key, String value) {
        // commit blocks until the preferences file is written.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    private File publicFile() {
        return new File(new File(Environment.getExternalStorageDirectory(), ".tcms"), "public_store.properties");
    }

    public synchronized String getPublicString(Context context, String key, String defValue) {
        // A missing or unreadable file gives an empty Properties, so defValue comes back.
        return loadPublic().getProperty(key, defValue);
    }

    public synchronized void putPublicString(Context context, String key, String value) {
        // The whole file is reloaded before the change, so keys other apps wrote since the last
        // read are kept when it is rewritten.
        Properties props = loadPublic();
        // Properties is a Hashtable, so a null key or value throws NullPointerException here,
        // before anything is written.
        props.setProperty(key, value);
        File file = publicFile();
        FileOutputStream out = null;
        try {
            // Creates .tcms on the first write. If the folder cannot be made, FileOutputStream
            // throws and the error is only logged.
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            // With a null comment, store still writes its own date comment line first, then every
            // property.
            props.store(out, null);
        } catch (IOException e) {
            Log.w("PersistManager", "public store not written: " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns an empty Properties when the file is absent. A read error part way through may leave
     * it partly filled.
     */
    private Properties loadPublic() {
        Properties props = new Properties();
        File file = publicFile();
        if (file.exists()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                props.load(in);
            } catch (IOException e) {
                Log.w("PersistManager", "public store not read: " + e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return props;
    }
}
