// Stand-in for ActiveAndroid (not served): opens the SQLite database that Model and Delete use.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {
    static SQLiteDatabase database;

    private ActiveAndroid() {
    }

    public static void initialize(Context context) {
        database = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("activeandroid.db"), null);
    }

    public static int delete(Class<?> type, String clause, String[] args) {
        return database.delete(table(type), clause, args);
    }

    /** The table of a model class, made from its public fields when it does not exist yet. */
    static String table(Class<?> type) {
        StringBuilder columns = new StringBuilder("Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (java.lang.reflect.Field f : Model.columns(type)) {
            columns.append(", ").append(f.getName());
        }
        // Created on first use here; ActiveAndroid creates tables when initialized.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + type.getSimpleName() + " (" + columns + ")");
        return type.getSimpleName();
    }
}
