/* Stand-in for the Confluence host API: the entity layer the plug-ins use; written from the plug-ins' calls. */
package net.java.ao;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A select over one entity's table. The where, order and join texts are SQL passed through as
 * written; where values are bound as parameters.
 */
public class Query {
    private final String fields;
    private boolean distinct;
    private String whereClause;
    private Object[] whereParams = new Object[0];
    private String orderClause;
    private int limit = -1;
    private int offset = -1;
    private final Map<Class<?>, String> aliases = new HashMap<>();
    private final List<Map.Entry<Class<? extends RawEntity<?>>, String>> joins = new ArrayList<>();

    private Query(String fields) {
        this.fields = fields;
    }

    /** All columns of the entity. */
    public static Query select() {
        return select("*");
    }

    /** The given comma-separated columns (the ID is always read). */
    public static Query select(String fields) {
        return new Query(fields);
    }

    /** Replaces any earlier where clause and its parameters. */
    public Query where(String clause, Object... params) {
        this.whereClause = clause;
        this.whereParams = params == null ? new Object[0] : params;
        return this;
    }

    public Query order(String clause) {
        this.orderClause = clause;
        return this;
    }

    /** A negative limit means no limit. */
    public Query limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Query offset(int offset) {
        this.offset = offset;
        return this;
    }

    public Query distinct() {
        this.distinct = true;
        return this;
    }

    /** The name that where, order and join texts use for the entity's table. */
    public Query alias(Class<? extends RawEntity<?>> type, String alias) {
        aliases.put(type, alias);
        return this;
    }

    /** An inner join of the entity's table on the given condition. */
    public Query join(Class<? extends RawEntity<?>> type, String on) {
        joins.add(new AbstractMap.SimpleImmutableEntry<>(type, on));
        return this;
    }

    public String getFields() {
        return fields;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public Object[] getWhereParams() {
        return whereParams;
    }

    public String getOrderClause() {
        return orderClause;
    }

    public void setOrderClause(String orderClause) {
        this.orderClause = orderClause;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    /** The alias of the entity's table, or null. */
    public String getAlias(Class<?> type) {
        return aliases.get(type);
    }

    public List<Map.Entry<Class<? extends RawEntity<?>>, String>> getJoins() {
        return joins;
    }
}
