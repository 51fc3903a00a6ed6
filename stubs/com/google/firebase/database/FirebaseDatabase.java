// Small replacement for the Firebase Realtime Database server: one in-process tree shared by every
// getInstance(), values stored as Firebase stores them, value listeners delivered on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    /**
     * The whole tree lives only in this process's memory, starts empty and is never synced, unlike
     * Firebase, which keeps data on its server.
     */
    private static Object root;
    private static final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        Object last;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
            last = query.view();
        }
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** Empties the whole tree and drops every listener (for tests). */
    public static void clearAll() {
        // No such method exists in Firebase's FirebaseDatabase.
        root = null;
        registrations.clear();
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    static String[] split(String path) {
        List<String> segments = new ArrayList<>();
        for (String s : path.split("/"))
            if (!s.isEmpty())
                segments.add(s);
        return segments.toArray(new String[0]);
    }

    static Object read(String path) {
        // '.info/connected' always reads as true here; in Firebase it follows the client's
        // connection to the server.
        return path.equals(".info/connected") ? Boolean.TRUE : read(root, path);
    }

    static Object read(Object node, String path) {
        for (String s : split(path))
            node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        return node;
    }

    /** Applies each path → value (null deletes), then tells every listener whose value changed. */
    static void write(Map<String, Object> updates) {
        for (Map.Entry<String, Object> e : updates.entrySet())
            root = put(root, split(e.getKey()), 0, normalize(e.getValue()));
        for (Registration r : new ArrayList<>(registrations)) {
            Object value = r.query.view();
            if (!Objects.equals(value, r.last)) {
                r.last = value;
                deliver(r, false);
            }
        }
    }

    // Copies the maps along the path, so snapshots already handed out never change.
    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] segments, int i, Object value) {
        if (i == segments.length)
            return value;
        if (value == null && !(node instanceof Map))
            return node;
        Map<String, Object> map = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = put(map.get(segments[i]), segments, i + 1, value);
        if (child == null)
            map.remove(segments[i]);
        else
            map.put(segments[i], child);
        return map.isEmpty() ? null : map;
    }

    // Whole numbers become Long, other numbers Double; maps drop null children and vanish when empty.
    private static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == (long) d ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(e.getValue());
                if (child != null)
                    map.put(e.getKey().toString(), child);
            }
            return map.isEmpty() ? null : map;
        }
        return value;
    }

    static void listen(Query query, ValueEventListener listener, boolean once) {
        Registration r = new Registration(query, listener);
        if (!once)
            registrations.add(r);
        deliver(r, once);
    }

    static void unlisten(Query query, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && r.query.path.equals(query.path));
    }

    private static void deliver(Registration r, boolean once) {
        DataSnapshot snapshot = r.query.snapshot(r.last);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (once || registrations.contains(r))
                r.listener.onDataChange(snapshot);
        });
    }
}
