// Stand-in for ActiveAndroid's ActiveAndroid: opens the app's SQLite database and creates each model's
// table on its first use.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

public final class ActiveAndroid {
    private static final String DATABASE_NAME = "Application.db";
    private static SQLiteDatabase sDatabase;
    private static final Set<Class<?>> sCreatedTables = new HashSet<>();

    public static synchronized void initialize(Context context) {
        dispose();
        sDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
    }

    public static synchronized void dispose() {
        if (sDatabase != null && sDatabase.isOpen()) sDatabase.close();
        sDatabase = null;
        sCreatedTables.clear();
    }

    public static String getTableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    /**
     * The open database, after creating the table of the given model if this is its first use.
     */
    public static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
        // Tables are created lazily here, one model at a time on its first use, whereas
        // ActiveAndroid creates the tables of all its models when it opens the database.
        if (sCreatedTables.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getTableName(type))
                    .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : Model.columns(type)) {
                Column column = field.getAnnotation(Column.class);
                sql.append(", ").append(column.name()).append(' ').append(sqlType(field.getType()))
                        .append(column.unique() ? " UNIQUE" : "");
            }
            sDatabase.execSQL(sql.append(')').toString());
        }
        return sDatabase;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class || type.isEnum()) return "TEXT";
        if (type == double.class || type == Double.class) return "REAL";
        return "INTEGER";
    }
}
