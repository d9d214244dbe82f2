// Stand-in for Firebase Realtime Database's DatabaseReference (not served here): a path in the
// in-memory tree; setValue stores a Map, a String/Number/Boolean or an object's bean properties
// (public getters), setValue(null) and removeValue delete. Writes happen at call time and are
// refused (the Task fails) when nobody is signed in; the Tasks complete on the main looper.
package com.google.firebase.database;

import com.google.firebase.MainLooperTasks;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference extends Query {
    DatabaseReference(String path) {
        this(split(path));
    }

    private DatabaseReference(List<String> path) {
        super(path, null, 0);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(join(path, pathString));
    }

    public Task<Void> setValue(Object value) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return MainLooperTasks.fail(new Exception("Permission denied"));
        }
        write(toData(value));
        return MainLooperTasks.succeed(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    @SuppressWarnings("unchecked")
    private void write(Object data) {
        TreeMap<String, Object> root = FirebaseDatabase.getInstance().root;
        if (path.isEmpty()) {
            root.clear();
            if (data instanceof Map) root.putAll((Map<String, Object>) data);
            return;
        }
        if (data == null) {
            remove(root, 0);
            return;
        }
        TreeMap<String, Object> node = root;
        for (String segment : path.subList(0, path.size() - 1)) {
            Object next = node.get(segment);
            if (!(next instanceof TreeMap)) {
                next = new TreeMap<String, Object>();
                node.put(segment, next);
            }
            node = (TreeMap<String, Object>) next;
        }
        node.put(path.get(path.size() - 1), data);
    }

    /** Removes path[i..] under node; drops parents left empty, as the service keeps no empty nodes. */
    @SuppressWarnings("unchecked")
    private void remove(TreeMap<String, Object> node, int i) {
        String segment = path.get(i);
        if (i == path.size() - 1) {
            node.remove(segment);
            return;
        }
        Object next = node.get(segment);
        if (next instanceof TreeMap) {
            remove((TreeMap<String, Object>) next, i + 1);
            if (((TreeMap<String, Object>) next).isEmpty()) node.remove(segment);
        }
    }

    /** Converts a value to the stored form; null for nothing (null or an empty map). */
    static Object toData(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        TreeMap<String, Object> map = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = toData(e.getValue());
                if (child != null) map.put(String.valueOf(e.getKey()), child);
            }
        } else {
            for (Method m : value.getClass().getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0
                        || m.getDeclaringClass() == Object.class) continue;
                String name = m.getName();
                String property;
                if (name.startsWith("get") && name.length() > 3) {
                    property = name.substring(3);
                } else if (name.startsWith("is") && name.length() > 2 && m.getReturnType() == boolean.class) {
                    property = name.substring(2);
                } else {
                    continue;
                }
                property = Character.toLowerCase(property.charAt(0)) + property.substring(1);
                try {
                    Object child = toData(m.invoke(value));
                    if (child != null) map.put(property, child);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return map.isEmpty() ? null : map;
    }
}
