// Stand-in for xUtils 2 (com.lidroid.xutils.db.sqlite.WhereBuilder): a WHERE clause whose values
// are kept apart as SQL parameters ('?'); a null value with "=" or "!=" becomes IS (NOT) NULL,
// and a boolean is 1 or 0, as xUtils stores it.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class WhereBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<String> args = new ArrayList<String>();

    public static WhereBuilder b(String columnName, String op, Object value) {
        WhereBuilder where = new WhereBuilder();
        where.sql.append(columnName);
        if (value == null && "=".equals(op)) {
            where.sql.append(" IS NULL");
        } else if (value == null && "!=".equals(op)) {
            where.sql.append(" IS NOT NULL");
        } else {
            where.sql.append(' ').append(op).append(" ?");
            where.args.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
        }
        return where;
    }

    public WhereBuilder and(String columnName, String op, Object value) {
        and(b(columnName, op, value));
        return this;
    }

    void and(WhereBuilder other) {
        sql.append(" AND (").append(other.sql).append(')');
        args.addAll(other.args);
    }

    /** The values for the clause's '?' marks, in order. */
    public String[] getArgs() {
        return args.toArray(new String[0]);
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
