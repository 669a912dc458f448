/*
 * Stand-in for LitePal's DataSupport (org.litepal), which no registry reachable here serves.
 * Models are stored in Android's own SQLite: a table per model class (its simple name in lower
 * case), a column per non-static field of a simple type (String, int, long, boolean, double,
 * float) named as the field in lower case. In every call that takes conditions, the first string
 * is the where-clause and the ones after it bind its '?' placeholders in order. Written from this
 * app's calls.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;

import org.litepal.tablemanager.Connector;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSupport {

    /** Inserts this object as a new row. */
    public boolean save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : storedFields(getClass())) {
                Object value = field.get(this);
                String column = field.getName().toLowerCase();
                if (value == null) values.putNull(column);
                else if (value instanceof Boolean) values.put(column, (Boolean) value);
                else if (value instanceof Double || value instanceof Float) values.put(column, ((Number) value).doubleValue());
                else if (value instanceof Number) values.put(column, ((Number) value).longValue());
                else values.put(column, value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return Connector.getDatabase().insert(tableName(getClass()), null, values) != -1;
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return where().find(modelClass);
    }

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    public static boolean isExist(Class<?> modelClass, String... conditions) {
        return where(conditions).findFirst(modelClass) != null;
    }

    public static int updateAll(Class<?> modelClass, ContentValues values, String... conditions) {
        return Connector.getDatabase().update(tableName(modelClass), values, clause(conditions), args(conditions));
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return Connector.getDatabase().delete(tableName(modelClass), clause(conditions), args(conditions));
    }

    public static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    /** The fields that have a column: declared by the model and its superclasses below DataSupport. */
    public static List<Field> storedFields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != DataSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Class<?> type = field.getType();
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
                if (type == String.class || type == int.class || type == long.class || type == boolean.class
                        || type == double.class || type == float.class) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static String clause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    static String[] args(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    /** A new instance of the model filled from the cursor's current row. */
    static <T> T read(Class<T> modelClass, Cursor cursor) {
        try {
            T model = modelClass.newInstance();
            for (Field field : storedFields(modelClass)) {
                int index = cursor.getColumnIndex(field.getName().toLowerCase());
                if (index < 0 || cursor.isNull(index)) continue;
                Class<?> type = field.getType();
                if (type == String.class) field.set(model, cursor.getString(index));
                else if (type == int.class) field.setInt(model, cursor.getInt(index));
                else if (type == long.class) field.setLong(model, cursor.getLong(index));
                else if (type == boolean.class) field.setBoolean(model, cursor.getInt(index) != 0);
                else if (type == double.class) field.setDouble(model, cursor.getDouble(index));
                else field.setFloat(model, cursor.getFloat(index));
            }
            return model;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
