// Stand-in for Firebase's Realtime Database (its servers can't be had here): one in-memory tree for
// the process; each write tells the value listeners of the paths it touches, on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final Map<ValueEventListener, List<String>> listeners = new HashMap<>();
    private Object root;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    synchronized void set(final List<String> path, Object value, final DatabaseReference.CompletionListener done, final DatabaseReference ref) {
        // Values other than Maps and Lists are stored as given, so a custom object stays that
        // object and an Integer stays an Integer, unlike Firebase, which turns objects into maps
        // by their getters and reads whole numbers back as Long.
        root = put(root, path, 0, copy(value));
        for (Map.Entry<ValueEventListener, List<String>> e : listeners.entrySet()) {
            List<String> at = e.getValue();
            if (startsWith(at, path) || startsWith(path, at)) tell(e.getKey(), at, true);
        }
        if (done != null) post(new Runnable() {
            public void run() {
                done.onComplete(null, ref);
            }
        });
    }

    synchronized void listen(List<String> path, ValueEventListener listener, boolean keep) {
        if (keep) listeners.put(listener, path);
        tell(listener, path, keep);
    }

    synchronized void unlisten(ValueEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners never get onCancelled in this stub, unlike Firebase, which calls it when a read is
     * refused, for example by security rules.
     */
    private void tell(final ValueEventListener listener, List<String> path, final boolean onlyIfListening) {
        Object node = root;
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        final DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), copy(node));
        post(new Runnable() {
            public void run() {
                synchronized (FirebaseDatabase.this) {
                    if (onlyIfListening && !listeners.containsKey(listener)) return;
                }
                listener.onDataChange(snapshot);
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static boolean startsWith(List<String> path, List<String> prefix) {
        return path.size() >= prefix.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    // Writes value at path below node; a node left without children is gone, as in Firebase.
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new HashMap<String, Object>();
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    // Deep copy, so neither the writer nor a reader shares the tree's own maps and lists.
    static Object copy(Object value) {
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = copy(e.getValue());
                if (child != null) map.put(String.valueOf(e.getKey()), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(copy(item));
            return list;
        }
        return value;
    }
}
