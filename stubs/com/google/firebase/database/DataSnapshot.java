// Stand-in for Firebase Realtime Database's DataSnapshot (not served on Maven Central): an unchanging
// node of the in-memory tree (a query's snapshot holds its children in query order). getValue(Class)
// fills a bean through its setters and public fields.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public DataSnapshot child(String path) {
        DatabaseReference child = ref.child(path);
        Object value = node;
        for (String key : child.path.subList(ref.path.size(), child.path.size())) value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        return new DataSnapshot(child, value);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean exists() {
        return node != null;
    }

    public Object getValue() {
        return plain(node);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) convert(node, valueType);
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public String getKey() {
        return ref.getKey();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) children.add(new DataSnapshot(ref.child((String) entry.getKey()), entry.getValue()));
        }
        return children;
    }

    private static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) map.put((String) entry.getKey(), plain(entry.getValue()));
        return map;
    }

    private static Object convert(Object node, Class<?> type) {
        if (node == null) return null;
        Object value = plain(node);
        if (type.isInstance(value)) return value;
        if (value instanceof Number) {
            Number number = (Number) value;
            // These conversions never check range, so a stored number beyond int or long range
            // wraps or clamps silently here, whereas Firebase throws a DatabaseException for it.
            if (type == Long.class || type == long.class) return number.longValue();
            if (type == Integer.class || type == int.class) return number.intValue();
            if (type == Double.class || type == double.class) return number.doubleValue();
            if (type == Float.class || type == float.class) return number.floatValue();
        }
        if (value instanceof Boolean && type == boolean.class) return value;
        if (!(node instanceof Map) || type.isPrimitive() || type == String.class) {
            throw new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + type.getName());
        }
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) set(bean, (String) entry.getKey(), entry.getValue());
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + type.getName() + " can't be filled from the database: " + e);
        }
    }

    private static void set(Object bean, String property, Object node) throws ReflectiveOperationException {
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().startsWith("set") && method.getParameterTypes().length == 1
                    && FirebaseDatabase.propertyName(method.getName().substring(3)).equals(property)) {
                method.invoke(bean, convert(node, method.getParameterTypes()[0]));
                return;
            }
        }
        // A key that matches no setter and no public field is dropped silently here, whereas
        // Firebase logs a warning that names the missing property.
        for (Field field : bean.getClass().getFields()) {
            if (field.getName().equals(property)) field.set(bean, convert(node, field.getType()));
        }
    }
}
