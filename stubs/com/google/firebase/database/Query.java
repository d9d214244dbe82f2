// Stand-in for Firebase Realtime Database's Query (not served here): a read of the node at a path,
// optionally ordered by key, starting after a key and limited to the first n children. Reads are
// refused (onCancelled) when nobody is signed in.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import com.google.firebase.auth.FirebaseAuth;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {
    final List<String> path;
    private final String startAfterKey;
    private final int limit;

    Query(List<String> path, String startAfterKey, int limit) {
        this.path = path;
        this.startAfterKey = startAfterKey;
        this.limit = limit;
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) segments.add(s);
        }
        return segments;
    }

    static List<String> join(List<String> parent, String childPath) {
        List<String> segments = new ArrayList<>(parent);
        segments.addAll(split(childPath));
        return segments;
    }

    /**
     * Returns an unchanged copy: children here are always read in key order because each node is a
     * TreeMap, so orderByKey adds nothing.
     */
    public Query orderByKey() {
        return new Query(path, startAfterKey, limit);
    }

    public Query startAfter(String key) {
        return new Query(path, key, limit);
    }

    /**
     * A limit of zero or less reads every child in this stub, whereas Firebase's limitToFirst
     * throws IllegalArgumentException for a limit that is not positive.
     */
    public Query limitToFirst(int limit) {
        return new Query(path, startAfterKey, limit);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            DatabaseError error = new DatabaseError("Permission denied");
            main.post(() -> listener.onCancelled(error));
            return;
        }
        Object value = copy(read());
        if (value instanceof Map) {
            TreeMap<String, Object> children = new TreeMap<>();
            for (Map.Entry<String, Object> e : ((TreeMap<String, Object>) value).entrySet()) {
                if (startAfterKey != null && e.getKey().compareTo(startAfterKey) <= 0) continue;
                if (limit > 0 && children.size() >= limit) break;
                children.put(e.getKey(), e.getValue());
            }
            value = children.isEmpty() ? null : children;
        }
        DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), value);
        main.post(() -> listener.onDataChange(snapshot));
    }

    /** The stored node at this path, or null. */
    Object read() {
        Object node = FirebaseDatabase.getInstance().root;
        for (String segment : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        TreeMap<String, Object> copy = new TreeMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            copy.put(e.getKey(), copy(e.getValue()));
        }
        return copy;
    }
}
