/*
 * Replacement for LitePal's DataSupport (LitePal is not served), on real SQLite: a table per model
 * class named after it, a column per field, booleans stored as 1/0, and the row id in the model's
 * "id" field. Conditions are an SQL clause with ? placeholders followed by the values to bind.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePalApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataSupport {
    private static SQLiteDatabase sDatabase;
    private static Context sDatabaseContext;
    private static final Set<String> sTables = new HashSet<>();

    private final transient Set<String> mFieldsToSetToDefault = new HashSet<>();

    public static <T> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, new String[0]);
    }

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    public static int delete(Class<?> modelClass, long id) {
        // This deletes only this row in this table. LitePal's delete also removes the rows of
        // other tables that refer to it by foreign key.
        return database(modelClass).delete(table(modelClass), "id = ?", new String[]{String.valueOf(id)});
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return database(modelClass).delete(table(modelClass), clause(conditions), arguments(conditions));
    }

    /**
     * Inserts every field and writes the new row id into the "id" field.
     */
    public synchronized boolean save() {
        ContentValues values = new ContentValues();
        for (Field field : columns(getClass())) {
            put(values, field, get(field, this));
        }
        // This always inserts a new row, so saving the same object twice adds a second row.
        // LitePal's save instead updates a model it has already saved, and also stores its
        // associations.
        long id = database(getClass()).insert(table(getClass()), null, values);
        if (id == -1) {
            return false;
        }
        for (Field field : allFields(getClass())) {
            if (field.getName().equals("id")) {
                set(field, this, field.getType() == long.class ? (Object) id : (Object) (int) id);
            }
        }
        return true;
    }

    /**
     * Writes the fields whose values differ from their type's default, and those named by
     * setToDefault, to the row with this id.
     */
    public synchronized int update(long id) {
        ContentValues values = new ContentValues();
        for (Field field : columns(getClass())) {
            Object value = get(field, this);
            Object defaultValue = defaultValue(field.getType());
            if (mFieldsToSetToDefault.contains(field.getName())) {
                put(values, field, defaultValue);
            } else if (value != null && !value.equals(defaultValue)) {
                put(values, field, value);
            }
        }
        mFieldsToSetToDefault.clear();
        if (values.size() == 0) {
            return 0;
        }
        return database(getClass()).update(table(getClass()), values, "id = ?", new String[]{String.valueOf(id)});
    }

    public void setToDefault(String fieldName) {
        mFieldsToSetToDefault.add(fieldName);
    }

    static <T> List<T> query(Class<T> modelClass, String[] conditions) {
        List<T> result = new ArrayList<>();
        Cursor cursor = database(modelClass).query(table(modelClass), null, clause(conditions),
                arguments(conditions), null, null, "id");
        try {
            while (cursor.moveToNext()) {
                T model = modelClass.getDeclaredConstructor().newInstance();
                for (Field field : allFields(modelClass)) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index != -1) {
                        set(field, model, read(cursor, index, field.getType()));
                    }
                }
                result.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return result;
    }

    private static String clause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    private static String[] arguments(String[] conditions) {
        if (conditions == null || conditions.length < 2) {
            return null;
        }
        String[] args = new String[conditions.length - 1];
        System.arraycopy(conditions, 1, args, 0, args.length);
        return args;
    }

    private static String table(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    private static synchronized SQLiteDatabase database(Class<?> modelClass) {
        Context context = LitePalApplication.getContext();
        if (sDatabase == null || sDatabaseContext != context) {
            // The database name litepal.db is fixed, and each table is created on first use with
            // CREATE TABLE IF NOT EXISTS, so a field added to a model later never gets a column.
            // LitePal takes the name and version from litepal.xml and upgrades tables when the
            // version rises.
            sDatabase = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
            sDatabaseContext = context;
            sTables.clear();
        }
        String table = table(modelClass);
        if (sTables.add(table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                    .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(modelClass)) {
                sql.append(", ").append(field.getName()).append(' ').append(sqlType(field.getType()));
            }
            sDatabase.execSQL(sql.append(')').toString());
        }
        return sDatabase;
    }

    private static List<Field> allFields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Field field : modelClass.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && sqlType(field.getType()) != null) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * The stored fields without "id", which the database assigns.
     */
    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = allFields(modelClass);
        for (int i = fields.size() - 1; i >= 0; i--) {
            if (fields.get(i).getName().equals("id")) {
                fields.remove(i);
            }
        }
        return fields;
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == long.class || type == short.class || type == boolean.class) {
            return "INTEGER";
        } else if (type == float.class || type == double.class) {
            return "REAL";
        } else if (type == String.class) {
            return "TEXT";
        }
        // Fields of any other type, such as Date or Integer, are silently left out of both the
        // table and the loaded model. LitePal maps those types to columns too.
        return null;
    }

    private static Object defaultValue(Class<?> type) {
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == short.class) return (short) 0;
        if (type == boolean.class) return false;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        return null;
    }

    private static void put(ContentValues values, Field field, Object value) {
        String name = field.getName();
        if (value == null) {
            values.putNull(name);
        } else if (value instanceof Boolean) {
            values.put(name, (Boolean) value ? 1 : 0);
        } else if (value instanceof Float || value instanceof Double) {
            values.put(name, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            values.put(name, ((Number) value).longValue());
        } else {
            values.put(name, value.toString());
        }
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (cursor.isNull(index)) return defaultValue(type);
        if (type == int.class) return cursor.getInt(index);
        if (type == long.class) return cursor.getLong(index);
        if (type == short.class) return cursor.getShort(index);
        if (type == boolean.class) return cursor.getInt(index) == 1;
        if (type == float.class) return cursor.getFloat(index);
        if (type == double.class) return cursor.getDouble(index);
        return cursor.getString(index);
    }

    private static Object get(Field field, Object model) {
        try {
            return field.get(model);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object model, Object value) {
        try {
            field.set(model, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
