// Stand-in for ActiveAndroid's From: the table part of a Select or Delete, with its where clause
// (values bound as SQL arguments) and order, run by execute/executeSingle.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

public final class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private String mWhere;
    private String[] mArguments;
    private String mOrderBy;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From where(String clause, Object... args) {
        mWhere = clause;
        mArguments = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            mArguments[i] = String.valueOf(args[i]);
        }
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    /**
     * The matching rows as model instances, or, for a Delete, deletes them and returns an empty list.
     */
    public <T extends Model> List<T> execute() {
        return run(null);
    }

    /**
     * The first matching row, or null when none matches.
     */
    public <T extends Model> T executeSingle() {
        List<T> rows = run("1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> run(String limit) {
        SQLiteDatabase db = ActiveAndroid.getDatabase(mType);
        String table = ActiveAndroid.getTableName(mType);
        List<T> rows = new ArrayList<>();
        if (mDelete) {
            db.delete(table, mWhere, mArguments);
            return rows;
        }
        try (Cursor cursor = db.query(table, null, mWhere, mArguments, null, null, mOrderBy, limit)) {
            while (cursor.moveToNext()) {
                T row = (T) mType.newInstance();
                row.loadFromCursor(cursor);
                rows.add(row);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }
}
