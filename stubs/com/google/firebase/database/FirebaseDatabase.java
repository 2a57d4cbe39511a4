// Stand-in for Firebase Realtime Database's FirebaseDatabase (not served on Maven Central): an in-memory
// JSON tree for the running app. Maps in the tree are never changed once stored (a write copies the maps
// on its path), so a snapshot can hold them. After each write every live listener compares what it sees
// now with what it saw, and its events are posted to the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    /** Firebase's key order: keys that are 32-bit integers first, by value, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Long x = asInt(a), y = asInt(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null || y != null) return x != null ? -1 : 1;
            return a.compareTo(b);
        }

        private Long asInt(String key) {
            if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
            long value = Long.parseLong(key);
            return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? value : null;
        }
    };

    private final FirebaseApp app;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private final int[] pushRandom = new int[12];
    private long lastPushTime;
    private Object root;

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        // A different FirebaseApp starts from a new empty tree here, whereas Firebase keeps the
        // data on its server.
        if (instance == null || instance.app != app) instance = new FirebaseDatabase(app);
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    public void setPersistenceEnabled(boolean isEnabled) {
        // The tree lives in memory with the app; there is no disk cache to switch on.
    }

    private static class Registration {
        final Query query;
        final Object listener;
        final boolean child;
        Object seen;
        boolean active = true;

        Registration(Query query, Object listener, boolean child) {
            this.query = query;
            this.listener = listener;
            this.child = child;
        }
    }

    synchronized void listen(Query query, Object listener, boolean child, boolean once) {
        Registration registration = new Registration(query, listener, child);
        update(registration, true);
        if (!once) registrations.add(registration);
    }

    synchronized void unlisten(Query query, Object listener, boolean child) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.listener == listener && registration.child == child && registration.query.equals(query)) {
                registration.active = false;
                it.remove();
            }
        }
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    synchronized void write(List<String> path, Object node) {
        root = replace(root, path, 0, node);
        for (Registration registration : registrations) update(registration, false);
    }

    synchronized String pushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        if (now == lastPushTime) {
            int i = pushRandom.length - 1;
            while (pushRandom[i] == 63) pushRandom[i--] = 0;
            pushRandom[i]++;
        } else {
            for (int i = 0; i < pushRandom.length; i++) pushRandom[i] = random.nextInt(64);
        }
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) key[i] = PUSH_CHARS.charAt((int) (now % 64));
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(pushRandom[i]);
        return new String(key);
    }

    @SuppressWarnings("unchecked")
    private static Object replace(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) return value;
        TreeMap<String, Object> copy = node instanceof Map
                ? new TreeMap<>((SortedMap<String, Object>) node) : new TreeMap<String, Object>(KEY_ORDER);
        String key = path.get(depth);
        Object child = replace(copy.get(key), path, depth + 1, value);
        if (child == null) copy.remove(key);
        else copy.put(key, child);
        return copy.isEmpty() ? null : copy;
    }

    /** Compares what the registration sees now with what it saw last, and posts the events between. */
    private void update(final Registration registration, boolean first) {
        Object before = registration.seen;
        final Object now = registration.query.view(read(registration.query.path));
        registration.seen = now;
        final DatabaseReference ref = registration.query.getRef();
        if (!registration.child) {
            if (!first && (before == null ? now == null : before.equals(now))) return;
            post(registration, () -> ((ValueEventListener) registration.listener).onDataChange(new DataSnapshot(ref, now)));
            return;
        }
        final ChildEventListener listener = (ChildEventListener) registration.listener;
        Map<String, Object> old = children(before), current = children(now);
        List<String> order = new ArrayList<>(old.keySet());
        for (Map.Entry<String, Object> entry : old.entrySet()) {
            if (current.containsKey(entry.getKey())) continue;
            order.remove(entry.getKey());
            final DataSnapshot gone = new DataSnapshot(ref.child(entry.getKey()), entry.getValue());
            post(registration, () -> listener.onChildRemoved(gone));
        }
        String previous = null;
        int index = 0;
        for (Map.Entry<String, Object> entry : current.entrySet()) {
            final String key = entry.getKey(), prev = previous;
            final DataSnapshot snapshot = new DataSnapshot(ref.child(key), entry.getValue());
            if (!old.containsKey(key)) {
                order.add(index, key);
                post(registration, () -> listener.onChildAdded(snapshot, prev));
            } else {
                if (!entry.getValue().equals(old.get(key))) post(registration, () -> listener.onChildChanged(snapshot, prev));
                if (!order.get(index).equals(key)) {
                    order.remove(key);
                    order.add(index, key);
                    post(registration, () -> listener.onChildMoved(snapshot, prev));
                }
            }
            previous = key;
            index++;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : new HashMap<String, Object>();
    }

    private void post(final Registration registration, final Runnable event) {
        mainHandler.post(() -> {
            if (registration.active) event.run();
        });
    }

    /** A written value as stored: Maps and beans become children, whole numbers Long, null nothing. */
    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (value instanceof Double || value instanceof Float) return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : d;
            return ((Number) value).longValue();
        }
        // Only a Map is stored as a map here, and any other object, a List or an enum included, is
        // read as a bean through its getters and public fields, whereas Firebase stores a List as
        // children keyed by index and an enum as its name.
        Map<?, ?> map = value instanceof Map ? (Map<?, ?>) value : beanToMap(value);
        TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object child = toNode(entry.getValue());
            // A key that is not a String is turned into one with String.valueOf here, whereas
            // Firebase rejects a Map with keys that are not strings.
            if (child != null) node.put(String.valueOf(entry.getKey()), child);
        }
        return node.isEmpty() ? null : node;
    }

    private static Map<String, Object> beanToMap(Object bean) {
        Map<String, Object> map = new HashMap<>();
        try {
            // Annotations such as @Exclude are not looked at, so every getter and public field is
            // written, unlike Firebase, which skips members marked @Exclude.
            for (Method method : bean.getClass().getMethods()) {
                String name = method.getName();
                int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                if (prefix == 0 || name.length() == prefix || method.getParameterTypes().length > 0
                        || Modifier.isStatic(method.getModifiers()) || name.equals("getClass")) continue;
                map.put(propertyName(name.substring(prefix)), method.invoke(bean));
            }
            for (Field field : bean.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) map.put(field.getName(), field.get(bean));
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to serialize " + bean.getClass().getName() + ": " + e);
        }
        return map;
    }

    /** The property behind getXyz/setXyz: the leading run of capitals lower-cased (getLL gives "ll"). */
    static String propertyName(String name) {
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }
}
