// Stand-in for ActiveAndroid's Select query builder (not served by any registry): builds
// SELECT * FROM <table> [WHERE ...] [ORDER BY ...] [LIMIT ... OFFSET ...] and loads the rows.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * new Select().from(type).where(clause, args).orderBy(order).limit(n).offset(m).execute().
 * The where clause and order are SQL as the caller writes them; the args are bound to the
 * clause's '?' marks.
 */
public class Select {

    private Class<? extends Model> type;
    private String where;
    private final List<Object> arguments = new ArrayList<>();
    private String orderBy;
    private int limit = -1;
    private int offset;

    public Select() {
    }

    public Select from(Class<? extends Model> type) {
        this.type = type;
        return this;
    }

    /**
     * A second call is joined to the first with AND.
     */
    public Select where(String clause, Object... args) {
        where = where == null ? clause : "(" + where + ") AND (" + clause + ")";
        arguments.addAll(Arrays.asList(args));
        return this;
    }

    public Select orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public Select limit(int limit) {
        this.limit = limit;
        return this;
    }

    /**
     * Number of rows skipped before the first one returned.
     */
    public Select offset(int offset) {
        this.offset = offset;
        return this;
    }

    /**
     * All matching rows, each loaded into a new object.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        if (type == null) {
            throw new IllegalStateException("from(type) has not been called");
        }
        return (List<T>) ActiveAndroid.query(type, where, arguments.toArray(), orderBy, limit, offset);
    }

    /**
     * The first matching row, or null when none matches.
     */
    public <T extends Model> T executeSingle() {
        limit = 1;
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
