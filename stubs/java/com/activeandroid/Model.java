// Stand-in for ActiveAndroid's Model: a row of the table named by the subclass's @Table, with the
// @Column fields (inherited ones too) as columns and the row id in "Id".
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    /**
     * Inserts the row, or updates it when it has an id; a UNIQUE conflict throws SQLiteConstraintException.
     */
    public final void save() {
        // save returns nothing in this stub, whereas ActiveAndroid's save returns the row id.
        SQLiteDatabase db = ActiveAndroid.getDatabase(getClass());
        String table = ActiveAndroid.getTableName(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                put(values, field.getAnnotation(Column.class).name(), field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // When the id is set but no row has it, as after delete, this stub inserts a new row with
        // a new id. ActiveAndroid's save only updates when an id is set.
        if (mId == null || db.update(table, values, "Id = ?", new String[]{mId.toString()}) == 0) {
            // ActiveAndroid inserts with insert, which returns -1 on a constraint conflict instead
            // of throwing as insertOrThrow does here.
            mId = db.insertOrThrow(table, null, values);
        }
    }

    public final void delete() {
        ActiveAndroid.getDatabase(getClass()).delete(ActiveAndroid.getTableName(getClass()), "Id = ?",
                new String[]{String.valueOf(mId)});
    }

    /**
     * Sets the id and the column fields from the cursor's current row; NULL columns are left as they are.
     */
    public final void loadFromCursor(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
        try {
            for (Field field : columns(getClass())) {
                int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                if (!cursor.isNull(index)) field.set(this, get(cursor, index, field.getType()));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Same class and same row id; a model not saved yet equals only itself.
     */
    @Override
    public boolean equals(Object obj) {
        return this == obj || obj != null && obj.getClass() == getClass() && mId != null
                && mId.equals(((Model) obj).mId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), mId);
    }

    static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static void put(ContentValues values, String name, Object value) {
        if (value == null) values.putNull(name);
        else if (value instanceof Boolean) values.put(name, (Boolean) value ? 1 : 0);
        else if (value instanceof Date) values.put(name, ((Date) value).getTime());
        else if (value instanceof Enum) values.put(name, ((Enum<?>) value).name());
        else if (value instanceof Model) values.put(name, ((Model) value).getId());
        else if (value instanceof Double) values.put(name, (Double) value);
        else if (value instanceof Number) values.put(name, ((Number) value).longValue());
        else values.put(name, value.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object get(Cursor cursor, int index, Class<?> type) {
        if (type == String.class) return cursor.getString(index);
        if (type == boolean.class || type == Boolean.class) return cursor.getLong(index) != 0;
        if (type == int.class || type == Integer.class) return cursor.getInt(index);
        if (type == long.class || type == Long.class) return cursor.getLong(index);
        if (type == double.class || type == Double.class) return cursor.getDouble(index);
        if (type == Date.class) return new Date(cursor.getLong(index));
        if (type.isEnum()) return Enum.valueOf((Class) type, cursor.getString(index));
        if (Model.class.isAssignableFrom(type)) {
            return new Select().from((Class<? extends Model>) type).where("Id = ?", cursor.getLong(index)).executeSingle();
        }
        throw new IllegalArgumentException("Unsupported column type " + type);
    }
}
