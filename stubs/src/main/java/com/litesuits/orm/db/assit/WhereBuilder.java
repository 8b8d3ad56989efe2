/* Stand-in for the LiteOrm library (com.litesuits.orm), which no registry serves: only the members the app uses. */
package com.litesuits.orm.db.assit;

import java.util.ArrayList;
import java.util.List;

/**
 * A WHERE clause with "?" placeholders and the values bound to them, for one table class.
 */
public class WhereBuilder {
    final Class<?> tableClass;
    String where;
    final List<Object> args = new ArrayList<>();

    public WhereBuilder(Class<?> tableClass) {
        this.tableClass = tableClass;
    }

    public WhereBuilder where(String where, Object... whereArgs) {
        this.where = null;
        args.clear();
        return append(null, where, whereArgs);
    }

    public WhereBuilder and(String where, Object... whereArgs) {
        return append(" AND ", where, whereArgs);
    }

    public WhereBuilder or(String where, Object... whereArgs) {
        return append(" OR ", where, whereArgs);
    }

    WhereBuilder and() {
        return append(" AND ", "");
    }

    WhereBuilder compare(String column, String op, Object value) {
        return append(null, column + op + "?", value);
    }

    private WhereBuilder append(String connector, String expr, Object... whereArgs) {
        if (where == null) {
            where = expr;
        } else {
            where += (connector == null ? "" : connector) + expr;
        }
        if (whereArgs != null) {
            for (Object a : whereArgs) {
                args.add(a);
            }
        }
        return this;
    }

    public Class<?> getTableClass() {
        return tableClass;
    }

    public String getWhere() {
        return where;
    }

    /** The bound values as SQLite text; booleans as 1/0, the way they are stored. */
    public String[] getWhereArgs() {
        if (args.isEmpty()) {
            return null;
        }
        String[] out = new String[args.size()];
        for (int i = 0; i < out.length; i++) {
            Object a = args.get(i);
            out[i] = a instanceof Boolean ? (((Boolean) a) ? "1" : "0") : String.valueOf(a);
        }
        return out;
    }
}
