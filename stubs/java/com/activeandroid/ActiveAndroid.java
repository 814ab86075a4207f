// Stand-in for ActiveAndroid (not served by any registry): a small ORM over Android's SQLite. It opens
// the app's database and creates each Model table from its @Column fields on first use.
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the database. initialize must run first (the Application does it in onCreate).
 */
public final class ActiveAndroid {

    private static final String DATABASE_NAME = "activeandroid.db";

    /**
     * The row id column of every table.
     */
    static final String ID = "Id";

    private static SQLiteDatabase database;
    private static final Set<Class<?>> created = new HashSet<>();
    private static final Map<Class<?>, List<Field>> columns = new HashMap<>();
    /**
     * One object per row (by class and row id), as the app expects: a change that a push handler
     * saves through its object shows in the object that an open screen holds for the same row.
     */
    private static final Map<Class<?>, Map<Long, Model>> rows = new HashMap<>();

    private ActiveAndroid() {
    }

    /**
     * Opens (or creates) the database in the app's data directory. A second call, e.g. from a new
     * Application instance, closes the previous database and opens the one of the new context.
     */
    public static synchronized void initialize(Context context) {
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = context.getApplicationContext().openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        created.clear();
        rows.clear();
    }

    /**
     * Runs SELECT * on the table of type and loads each row into a new instance. where and orderBy
     * are SQL as the caller writes them (null for none); whereArgs are bound to its '?' marks.
     * Used by {@link com.activeandroid.query.Select}.
     */
    public static <T extends Model> List<T> query(Class<T> type, String where, Object[] whereArgs,
                                                  String orderBy, int limit, int offset) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(tableName(type));
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit >= 0 || offset > 0) {
            sql.append(" LIMIT ").append(limit);
            if (offset > 0) {
                sql.append(" OFFSET ").append(offset);
            }
        }
        String[] args = new String[whereArgs == null ? 0 : whereArgs.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = argument(whereArgs[i]);
        }
        List<T> result = new ArrayList<>();
        Cursor cursor = database(type).rawQuery(sql.toString(), args);
        try {
            while (cursor.moveToNext()) {
                T entity = type.cast(row(type, cursor.getLong(cursor.getColumnIndexOrThrow(ID)), null));
                if (entity == null) {
                    entity = type.getDeclaredConstructor().newInstance();
                }
                entity.load(cursor);
                result.add(type.cast(row(type, entity.getId(), entity)));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + type.getName(), e);
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * The object kept for the row; a non-null model becomes that object when none is kept yet.
     */
    static synchronized Model row(Class<?> type, Long id, Model model) {
        Map<Long, Model> kept = rows.computeIfAbsent(type, t -> new HashMap<>());
        if (model != null && id != null) {
            kept.putIfAbsent(id, model);
        }
        return id == null ? model : kept.get(id);
    }

    /**
     * A where argument as SQLite compares it with the stored value: booleans as 1/0, dates as
     * milliseconds, enums by name, models by row id.
     */
    static String argument(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        } else if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof Model) {
            return String.valueOf(((Model) value).getId());
        }
        return value.toString();
    }

    /**
     * The open database, with the table of type created if this is its first use.
     */
    static synchronized SQLiteDatabase database(Class<? extends Model> type) {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(context) has not been called");
        }
        if (created.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(tableName(type)).append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(type)) {
                Column column = field.getAnnotation(Column.class);
                sql.append(", ").append(columnName(field)).append(' ').append(sqlType(field.getType()));
                if (column.notNull()) {
                    sql.append(" NOT NULL");
                }
                if (column.unique()) {
                    sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
                }
            }
            database.execSQL(sql.append(')').toString());
        }
        return database;
    }

    static String tableName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        return table != null ? table.name() : type.getSimpleName();
    }

    static String columnName(Field field) {
        String name = field.getAnnotation(Column.class).name();
        return name.isEmpty() ? field.getName() : name;
    }

    /**
     * The @Column fields of type and its Model superclasses.
     */
    static synchronized List<Field> columns(Class<?> type) {
        List<Field> fields = columns.get(type);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = type; c != Model.class && c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            columns.put(type, fields);
        }
        return fields;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class || type.isEnum()) {
            return "TEXT";
        } else if (type == Double.class || type == double.class || type == Float.class || type == float.class) {
            return "REAL";
        } else if (type == Integer.class || type == int.class || type == Long.class || type == long.class
                || type == Boolean.class || type == boolean.class
                || Date.class.isAssignableFrom(type) || Model.class.isAssignableFrom(type)) {
            return "INTEGER";
        }
        throw new IllegalArgumentException("Unsupported column type " + type.getName());
    }
}
