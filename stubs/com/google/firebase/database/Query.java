// Stand-in for Firebase Realtime Database's query over the in-process tree (see FirebaseDatabase):
// orderByChild with startAt/endAt/equalTo, ordered as Firebase orders children.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class Query {
    final String path;
    final String orderBy;
    private final Double start, end;

    Query(String path, String orderBy, Double start, Double end) {
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
    }

    public Query orderByChild(String path) {
        return new Query(this.path, path, start, end);
    }

    /**
     * Only numeric bounds here; Firebase also takes String and boolean values for startAt, endAt
     * and equalTo.
     */
    public Query startAt(double value) {
        return new Query(path, orderBy, value, end);
    }

    public Query endAt(double value) {
        return new Query(path, orderBy, start, value);
    }

    public Query equalTo(double value) {
        return new Query(path, orderBy, value, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.listen(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.unlisten(this, listener);
    }

    String key() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** The value at the path, keeping only the children inside startAt/endAt. */
    @SuppressWarnings("unchecked")
    Object view() {
        Object node = FirebaseDatabase.read(path);
        if (orderBy == null || !(node instanceof Map))
            return node;
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            Object v = FirebaseDatabase.read(e.getValue(), orderBy);
            if ((start == null || compareValues(v, start) >= 0) && (end == null || compareValues(v, end) <= 0))
                map.put(e.getKey(), e.getValue());
        }
        return map.isEmpty() ? null : map;
    }

    DataSnapshot snapshot(Object value) {
        return new DataSnapshot(key(), value, orderBy);
    }

    // null, false, true, numbers, strings, then objects.
    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? ((Boolean) v ? 2 : 1) : v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }

    static int compareValues(Object a, Object b) {
        int r = Integer.compare(rank(a), rank(b));
        if (r != 0 || rank(a) != 3 && rank(a) != 4)
            return r;
        return rank(a) == 3 ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()) : ((String) a).compareTo((String) b);
    }

    // Integer-like keys numerically first, then the others as strings.
    static int compareKeys(String a, String b) {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null)
            return x.compareTo(y);
        if (x != null || y != null)
            return x != null ? -1 : 1;
        return a.compareTo(b);
    }

    private static Integer asInt(String key) {
        try {
            int i = Integer.parseInt(key);
            return String.valueOf(i).equals(key) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
