// Stand-in for Firebase Realtime Database's reference: a path into the in-process tree (see FirebaseDatabase).
package com.google.firebase.database;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static final int[] lastRandom = new int[12];
    private static long lastPushTime;

    DatabaseReference(String path) {
        super(path, null, null, null);
    }

    public DatabaseReference child(String pathString) {
        // The path's characters are not checked here; Firebase throws on keys holding '.', '#',
        // '$', '[' or ']'.
        return new DatabaseReference(String.join("/", FirebaseDatabase.split(path + "/" + pathString)));
    }

    public String getKey() {
        return key();
    }

    /**
     * Writes at once and returns nothing, where Firebase returns a Task; listeners still hear
     * through the main looper.
     */
    public void setValue(Object value) {
        FirebaseDatabase.write(Collections.singletonMap(path, value));
    }

    public void removeValue() {
        setValue(null);
    }

    public void updateChildren(Map<String, Object> update) {
        Map<String, Object> updates = new HashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet())
            updates.put(path + "/" + e.getKey(), e.getValue());
        FirebaseDatabase.write(updates);
    }

    /** A child with a Firebase-style push id: 8 characters of time, then 12 random ones, counted up within one millisecond. */
    public DatabaseReference push() {
        return child(pushId());
    }

    private static synchronized String pushId() {
        long now = System.currentTimeMillis();
        if (now != lastPushTime) {
            for (int i = 0; i < 12; i++)
                lastRandom[i] = RANDOM.nextInt(64);
        } else {
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63)
                lastRandom[i--] = 0;
            if (i >= 0)
                lastRandom[i]++;
        }
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64)
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
        for (int i = 0; i < 12; i++)
            id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(id);
    }
}
