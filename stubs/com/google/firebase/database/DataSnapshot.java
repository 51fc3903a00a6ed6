// Stand-in for Firebase Realtime Database's snapshot: an unchanging value of the in-process tree (see FirebaseDatabase).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;
    private final String orderBy;

    DataSnapshot(String key, Object value, String orderBy) {
        this.key = key;
        this.value = value;
        this.orderBy = orderBy;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    /** A leaf's String, Long, Double or Boolean; a node with children gives a new Map<String, Object>. */
    public Object getValue() {
        // Nodes always come back as a Map here; Firebase gives a List when the keys look like
        // array indices.
        return copy(value);
    }

    public <T> T getValue(Class<T> valueType) {
        // Only casts, so any class but the stored type throws ClassCastException, unlike Firebase,
        // which maps the data onto the class's fields.
        return valueType.cast(copy(value));
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map))
            return value;
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
            map.put(e.getKey().toString(), copy(e.getValue()));
        return map;
    }

    public DataSnapshot child(String path) {
        String[] segments = FirebaseDatabase.split(path);
        return new DataSnapshot(segments.length == 0 ? key : segments[segments.length - 1], FirebaseDatabase.read(value, path), null);
    }

    public boolean hasChild(String path) {
        return FirebaseDatabase.read(value, path) != null;
    }

    public boolean hasChildren() {
        return value instanceof Map;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /** The children in query order: by the orderByChild value, ties by key; otherwise by key. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                children.add(new DataSnapshot(e.getKey().toString(), e.getValue(), null));
        children.sort((a, b) -> {
            int c = orderBy == null ? 0 : Query.compareValues(FirebaseDatabase.read(a.value, orderBy), FirebaseDatabase.read(b.value, orderBy));
            return c != 0 ? c : Query.compareKeys(a.key, b.key);
        });
        return children;
    }
}
