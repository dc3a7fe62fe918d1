// Stand-in for ActiveAndroid's Delete query (not served): DELETE FROM the model's table WHERE the
// clause, with its values bound as parameters.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

public final class Delete {
    private Class<? extends Model> type;
    private String clause;
    private String[] args = new String[0];

    public Delete from(Class<? extends Model> type) {
        this.type = type;
        return this;
    }

    public Delete where(String clause, Object... args) {
        this.clause = clause;
        this.args = new String[args.length];
        for (int i = 0; i < args.length; i++) this.args[i] = String.valueOf(args[i]);
        return this;
    }

    public int execute() {
        return ActiveAndroid.delete(type, clause, args);
    }
}
