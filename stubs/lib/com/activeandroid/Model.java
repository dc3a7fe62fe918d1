// Stand-in for ActiveAndroid's Model (not served): a row of the table named after the class, one
// column per public field.
package com.activeandroid;

import android.content.ContentValues;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public abstract class Model {
    private Long id;

    public final Long getId() {
        return id;
    }

    /**
     * Unlike ActiveAndroid, which maps fields carrying its Column annotation, this stub takes
     * every public non-static primitive or String field as a column.
     */
    static List<Field> columns(Class<?> type) {
        List<Field> out = new ArrayList<>();
        for (Field f : type.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && (f.getType().isPrimitive() || f.getType() == String.class)) out.add(f);
        }
        return out;
    }

    public final Long save() {
        ContentValues values = new ContentValues();
        try {
            for (Field f : columns(getClass())) {
                Object v = f.get(this);
                values.put(f.getName(), v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v == null ? null : String.valueOf(v));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String table = ActiveAndroid.table(getClass());
        if (id == null) {
            id = ActiveAndroid.database.insert(table, null, values);
        } else {
            ActiveAndroid.database.update(table, values, "Id = ?", new String[]{String.valueOf(id)});
        }
        return id;
    }
}
