// Stand-in for ActiveAndroid's Model (not served by any registry): a row of the table named by the
// subclass's @Table, with its @Column fields as columns and values bound as parameters.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

/**
 * Base of the persisted classes. Subclasses need a no-argument constructor, used to load rows.
 */
public abstract class Model {

    private Long id;

    public Model() {
    }

    /**
     * The row id, or null while the object has no row.
     */
    public final Long getId() {
        return id;
    }

    /**
     * Inserts the object when it has no row yet, else updates its row. An insert that a column's
     * constraint rejects or ignores (e.g. a duplicate of a UNIQUE ... ON CONFLICT IGNORE column)
     * stores nothing and leaves the id null.
     *
     * @return the row id, or null when nothing was inserted
     */
    public final Long save() {
        SQLiteDatabase db = ActiveAndroid.database(getClass());
        ContentValues values = values();
        if (id == null) {
            long rowId = db.insert(ActiveAndroid.tableName(getClass()), null, values);
            id = rowId == -1 ? null : rowId;
            ActiveAndroid.row(getClass(), id, this);
        } else {
            db.update(ActiveAndroid.tableName(getClass()), values, ActiveAndroid.ID + " = ?", new String[]{id.toString()});
        }
        return id;
    }

    /**
     * Deletes the object's row; a later save() only updates, so the row stays gone.
     */
    public final void delete() {
        if (id != null) {
            ActiveAndroid.database(getClass()).delete(ActiveAndroid.tableName(getClass()), ActiveAndroid.ID + " = ?", new String[]{id.toString()});
        }
    }

    /**
     * Two objects are the same row when they are of one class and have the same id.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return other != null && other.getClass() == getClass() && id != null && id.equals(((Model) other).id);
    }

    @Override
    public int hashCode() {
        return id != null ? 31 * getClass().hashCode() + id.hashCode() : System.identityHashCode(this);
    }

    private ContentValues values() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : ActiveAndroid.columns(getClass())) {
                String name = ActiveAndroid.columnName(field);
                Object value = field.get(this);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Date) {
                    values.put(name, ((Date) value).getTime());
                } else if (value instanceof Enum) {
                    values.put(name, ((Enum<?>) value).name());
                } else if (value instanceof Model) {
                    values.put(name, ((Model) value).getId());
                } else if (value instanceof Integer) {
                    values.put(name, (Integer) value);
                } else if (value instanceof Long) {
                    values.put(name, (Long) value);
                } else if (value instanceof Double) {
                    values.put(name, (Double) value);
                } else if (value instanceof Float) {
                    values.put(name, (Float) value);
                } else {
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /**
     * Fills the id and the column fields from the cursor's current row. A NULL leaves a primitive
     * field at its constructed value; a model column loads the referenced row.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    final void load(Cursor cursor) throws ReflectiveOperationException {
        id = cursor.getLong(cursor.getColumnIndexOrThrow(ActiveAndroid.ID));
        for (Field field : ActiveAndroid.columns(getClass())) {
            int index = cursor.getColumnIndex(ActiveAndroid.columnName(field));
            Class<?> type = field.getType();
            if (index < 0 || cursor.isNull(index)) {
                if (!type.isPrimitive()) {
                    field.set(this, null);
                }
            } else if (type == String.class) {
                field.set(this, cursor.getString(index));
            } else if (type == Boolean.class || type == boolean.class) {
                field.set(this, cursor.getInt(index) != 0);
            } else if (type == Integer.class || type == int.class) {
                field.set(this, cursor.getInt(index));
            } else if (type == Long.class || type == long.class) {
                field.set(this, cursor.getLong(index));
            } else if (type == Double.class || type == double.class) {
                field.set(this, cursor.getDouble(index));
            } else if (type == Float.class || type == float.class) {
                field.set(this, cursor.getFloat(index));
            } else if (Date.class.isAssignableFrom(type)) {
                field.set(this, type.getConstructor(long.class).newInstance(cursor.getLong(index)));
            } else if (type.isEnum()) {
                field.set(this, Enum.valueOf((Class) type, cursor.getString(index)));
            } else if (Model.class.isAssignableFrom(type)) {
                List<? extends Model> rows = ActiveAndroid.query((Class<? extends Model>) type,
                        ActiveAndroid.ID + " = ?", new Object[]{cursor.getLong(index)}, null, 1, 0);
                field.set(this, rows.isEmpty() ? null : rows.get(0));
            }
        }
    }
}
