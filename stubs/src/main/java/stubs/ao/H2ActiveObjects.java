/* Stand-in for the Confluence host API: the entity layer the plug-ins use; written from the plug-ins' calls. */
package stubs.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.sal.api.transaction.TransactionCallback;
import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.EntityStreamCallback;
import net.java.ao.OneToMany;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import stubs.ao.EntityInfo.Column;

import javax.sql.DataSource;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The entity layer over H2: one instance a plug-in, each with its own table prefix. Entities are
 * proxies of their interfaces; setters hold values until save(). Operations of a thread inside
 * {@link #executeInTransaction} share its connection; others run each on a connection of its own.
 */
public class H2ActiveObjects implements ActiveObjects {
    private static final Logger LOGGER = LoggerFactory.getLogger(H2ActiveObjects.class);
    /** Where {@link #upgrade} keeps each prefix's model version. */
    private static final String VERSION_TABLE = "AO_MODEL_VERSION";

    private final DataSource dataSource;
    private final String tablePrefix;
    private final Map<Class<?>, EntityInfo> infos = new ConcurrentHashMap<>();
    private final Set<Class<?>> migrated = ConcurrentHashMap.newKeySet();
    private final ThreadLocal<Connection> transaction = new ThreadLocal<>();

    public H2ActiveObjects(DataSource dataSource, String tablePrefix) {
        this.dataSource = dataSource;
        this.tablePrefix = tablePrefix;
    }

    /** A pooled H2 data source; NON_KEYWORDS=VALUE is added when the URL has no NON_KEYWORDS. */
    public static DataSource dataSource(String jdbcUrl) {
        String url = jdbcUrl.toUpperCase(Locale.ROOT).contains("NON_KEYWORDS") ? jdbcUrl : jdbcUrl + ";NON_KEYWORDS=VALUE";
        JdbcConnectionPool pool = JdbcConnectionPool.create(url, "sa", "");
        pool.setMaxConnections(32);
        return pool;
    }

    /**
     * Runs, in version order, the upgrade tasks newer than the model version stored for this
     * prefix (0 at first), storing each one's version, then migrates the entities.
     */
    @SuppressWarnings("unchecked")
    public void upgrade(Collection<? extends ActiveObjectsUpgradeTask> tasks, Collection<Class<?>> entities) {
        ModelVersion current = ddl(c -> {
            c.createStatement().execute("CREATE TABLE IF NOT EXISTS " + VERSION_TABLE
                    + " (PREFIX VARCHAR(64) PRIMARY KEY, VERSION VARCHAR(32))");
            try (PreparedStatement ps = c.prepareStatement("SELECT VERSION FROM " + VERSION_TABLE + " WHERE PREFIX = ?")) {
                ps.setString(1, tablePrefix);
                try (ResultSet rs = ps.executeQuery()) {
                    return ModelVersion.valueOf(rs.next() ? rs.getString(1) : "0");
                }
            }
        });
        List<ActiveObjectsUpgradeTask> sorted = new ArrayList<>(tasks);
        sorted.sort(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion));
        for (ActiveObjectsUpgradeTask task : sorted) {
            if (task.getModelVersion().isNewerThan(current)) {
                LOGGER.info("Upgrading {} tables from model version {} to {}", tablePrefix, current, task.getModelVersion());
                task.upgrade(current, this);
                current = task.getModelVersion();
                String version = current.toString();
                ddl(c -> {
                    try (PreparedStatement ps = c.prepareStatement("MERGE INTO " + VERSION_TABLE + " KEY (PREFIX) VALUES (?, ?)")) {
                        ps.setString(1, tablePrefix);
                        ps.setString(2, version);
                        return ps.executeUpdate();
                    }
                });
            }
        }
        migrate(entities.toArray(new Class[0]));
    }

    @Override
    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entities) {
        for (Class<?> type : entities) {
            EntityInfo info = info(type);
            ddl(c -> {
                Set<String> existing = new HashSet<>();
                try (ResultSet rs = c.getMetaData().getColumns(null, c.getSchema(), info.table, null)) {
                    while (rs.next()) {
                        existing.add(rs.getString("COLUMN_NAME"));
                    }
                }
                List<String> sql = new ArrayList<>();
                if (existing.isEmpty()) {
                    StringBuilder b = new StringBuilder("CREATE TABLE IF NOT EXISTS " + q(info.table) + " (");
                    for (Column column : info.columns.values()) {
                        b.append(column == info.columns.get(EntityInfo.ID) ? "" : ", ").append(q(column.name)).append(' ')
                                .append(column.definition(false));
                    }
                    sql.add(b.append(')').toString());
                } else {
                    for (Column column : info.columns.values()) {
                        if (!existing.contains(column.name)) {
                            sql.add("ALTER TABLE " + q(info.table) + " ADD COLUMN " + q(column.name) + " " + column.definition(true));
                        }
                    }
                }
                for (List<String> index : info.indexes) {
                    List<String> columns = new ArrayList<>();
                    index.subList(1, index.size()).forEach(name -> columns.add(q(name)));
                    sql.add("CREATE INDEX IF NOT EXISTS " + q(index.get(0)) + " ON " + q(info.table) + " (" + String.join(", ", columns) + ")");
                }
                for (String statement : sql) {
                    c.createStatement().execute(statement);
                }
                return null;
            });
            migrated.add(type);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        EntityInfo info = table(type);
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (DBParam param : params) {
            columns.add(q(param.getField().toUpperCase(Locale.ROOT)));
            values.add(param.getValue());
        }
        String sql = columns.isEmpty() ? "INSERT INTO " + q(info.table) + " DEFAULT VALUES"
                : "INSERT INTO " + q(info.table) + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")";
        int id = work(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql, new String[] {EntityInfo.ID})) {
                bind(ps, values.toArray());
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    keys.next();
                    return keys.getInt(1);
                }
            }
        });
        return type.cast(load(type, id));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return find(type, Query.select());
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        return find(type, Query.select().where(criteria, parameters));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        List<Object> found = new ArrayList<>();
        select(table(type), query, found::add);
        return found.toArray((T[]) Array.newInstance(type, 0));
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> streamCallback) {
        select(table(type), query, entity -> streamCallback.onRowRead(type.cast(entity)));
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type) {
        return count(type, Query.select());
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        return count(type, Query.select().where(criteria, parameters));
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        EntityInfo info = table(type);
        String root = rootName(info, query);
        String sql = "SELECT " + (query.isDistinct() ? "COUNT(DISTINCT " + root + "." + q(EntityInfo.ID) + ")" : "COUNT(*)")
                + fromWhere(info, query);
        return work(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, query.getWhereParams());
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    return rs.getInt(1);
                }
            }
        });
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        for (RawEntity<?> entity : entities) {
            EntityHandler handler = handler(entity);
            work(c -> {
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + q(handler.info.table) + " WHERE " + q(EntityInfo.ID) + " = ?")) {
                    ps.setInt(1, handler.id);
                    return ps.executeUpdate();
                }
            });
        }
    }

    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        EntityInfo info = table(type);
        String sql = "DELETE FROM " + q(info.table) + (criteria == null ? "" : " WHERE " + criteria);
        return work(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, parameters);
                return ps.executeUpdate();
            }
        });
    }

    /**
     * Re-entrant per thread: an inner call joins the thread's transaction; the outermost one
     * commits, or rolls back on any exception, which is rethrown (a checked one wrapped).
     */
    @Override
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        if (transaction.get() != null) {
            return callback.doInTransaction();
        }
        Connection connection;
        try {
            connection = dataSource.getConnection();
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        transaction.set(connection);
        try {
            T result = callback.doInTransaction();
            connection.commit();
            return result;
        } catch (Throwable t) {
            try {
                connection.rollback();
            } catch (SQLException e) {
                t.addSuppressed(e);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else if (t instanceof Error) {
                throw (Error) t;
            }
            throw new IllegalStateException(t.getMessage(), t);
        } finally {
            transaction.remove();
            try {
                connection.setAutoCommit(true);
                connection.close();
            } catch (SQLException e) {
                LOGGER.warn("Closing a transaction's connection failed", e);
            }
        }
    }

    // ---- SQL ----

    private String rootName(EntityInfo info, Query query) {
        String alias = query.getAlias(info.type);
        return alias != null ? alias : q(info.table);
    }

    /** FROM with the joins, and WHERE: texts as written, tables named with their aliases. */
    private String fromWhere(EntityInfo info, Query query) {
        StringBuilder b = new StringBuilder(" FROM ").append(q(info.table));
        String alias = query.getAlias(info.type);
        b.append(alias != null ? " " + alias : "");
        for (Map.Entry<Class<? extends RawEntity<?>>, String> join : query.getJoins()) {
            String joinAlias = query.getAlias(join.getKey());
            b.append(" JOIN ").append(q(table(join.getKey()).table)).append(joinAlias != null ? " " + joinAlias : "");
            b.append(join.getValue() != null ? " ON " + join.getValue() : "");
        }
        if (query.getWhereClause() != null && !query.getWhereClause().trim().isEmpty()) {
            b.append(" WHERE ").append(query.getWhereClause());
        }
        return b.toString();
    }

    /**
     * Selects the root entity's columns only (so an unqualified ORDER BY in a join means the
     * root's column) and hands each row's entity on. With DISTINCT, order expressions on other
     * tables are added to the select list, as SQL needs.
     */
    private void select(EntityInfo info, Query query, Consumer<Object> each) {
        String root = rootName(info, query);
        List<String> columns = new ArrayList<>(info.columns.keySet());
        String fields = query.getFields();
        if (fields != null && !fields.trim().equals("*")) {
            columns.clear();
            columns.add(EntityInfo.ID);
            for (String field : fields.split(",")) {
                String name = field.trim().toUpperCase(Locale.ROOT);
                if (!name.isEmpty() && !columns.contains(name)) {
                    columns.add(name);
                }
            }
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(query.isDistinct() ? "DISTINCT " : "");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(root).append('.').append(q(columns.get(i)));
        }
        String order = query.getOrderClause();
        if (query.isDistinct() && order != null) {
            for (String part : order.split(",")) {
                String expression = part.trim().replaceAll("(?i)\\s+(ASC|DESC)$", "");
                if (expression.contains(".") && !expression.toUpperCase(Locale.ROOT).startsWith(root.toUpperCase(Locale.ROOT) + ".")) {
                    sql.append(", ").append(expression);
                }
            }
        }
        sql.append(fromWhere(info, query));
        if (order != null && !order.trim().isEmpty()) {
            sql.append(" ORDER BY ").append(order);
        }
        if (query.getOffset() > 0) {
            sql.append(" OFFSET ").append(query.getOffset()).append(" ROWS");
        }
        if (query.getLimit() >= 0) {
            sql.append(" FETCH FIRST ").append(query.getLimit()).append(" ROWS ONLY");
        }
        work(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
                bind(ps, query.getWhereParams());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Map<String, Object> values = new HashMap<>();
                        for (int i = 0; i < columns.size(); i++) {
                            values.put(columns.get(i), read(rs.getObject(i + 1)));
                        }
                        each.accept(entity(info, values));
                    }
                }
            }
            return null;
        });
    }

    /** The entity of that ID as stored; with only its ID when no such row is left. */
    private Object load(Class<?> type, int id) {
        EntityInfo info = table(type);
        List<Object> found = new ArrayList<>();
        select(info, Query.select().where(q(EntityInfo.ID) + " = ?", id), found::add);
        if (found.isEmpty()) {
            Map<String, Object> values = new HashMap<>();
            values.put(EntityInfo.ID, id);
            return entity(info, values);
        }
        return found.get(0);
    }

    private void save(EntityHandler handler) {
        if (handler.dirty.isEmpty()) {
            return;
        }
        List<String> sets = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> entry : handler.dirty.entrySet()) {
            sets.add(q(entry.getKey()) + " = ?");
            values.add(entry.getValue());
        }
        values.add(handler.id);
        String sql = "UPDATE " + q(handler.info.table) + " SET " + String.join(", ", sets) + " WHERE " + q(EntityInfo.ID) + " = ?";
        work(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, values.toArray());
                return ps.executeUpdate();
            }
        });
        for (Map.Entry<String, Object> entry : handler.dirty.entrySet()) {
            handler.values.put(entry.getKey(), read(toStorage(entry.getValue())));
        }
        handler.dirty.clear();
    }

    /** The rows of the array getter's entity that point at this one, by ID, read afresh. */
    private Object oneToMany(EntityHandler handler, Method method) {
        Class<?> childType = method.getReturnType().getComponentType();
        EntityInfo child = table(childType);
        OneToMany annotation = method.getAnnotation(OneToMany.class);
        // Only @OneToMany and its reverse are read here; a @ManyToMany array getter, which
        // ActiveObjects resolves through its join entity, is treated as one-to-many and needs a
        // column on the target that refers back.
        Column reference = annotation != null && !annotation.reverse().isEmpty()
                ? child.getters.get(annotation.reverse()) : child.referenceTo(handler.info.type);
        if (reference == null) {
            throw new IllegalStateException("No column of " + child.table + " refers to " + handler.info.table);
        }
        List<Object> found = new ArrayList<>();
        select(child, Query.select().where(q(reference.name) + " = ?", handler.id).order(q(EntityInfo.ID)), found::add);
        return found.toArray((Object[]) Array.newInstance(childType, 0));
    }

    // ---- plumbing ----

    private interface SqlWork<R> {
        R run(Connection connection) throws SQLException;
    }

    /** On the thread's transaction connection, or on one of its own. */
    private <R> R work(SqlWork<R> work) {
        try {
            Connection connection = transaction.get();
            if (connection != null) {
                return work.run(connection);
            }
            try (Connection own = dataSource.getConnection()) {
                return work.run(own);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Schema changes go on a connection of their own, so that they commit no open transaction. */
    private <R> R ddl(SqlWork<R> work) {
        try (Connection own = dataSource.getConnection()) {
            return work.run(own);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private EntityInfo info(Class<?> type) {
        return infos.computeIfAbsent(type, t -> new EntityInfo(t, tablePrefix));
    }

    /** The entity's info, its table made or brought up to date on first use. */
    @SuppressWarnings("unchecked")
    private EntityInfo table(Class<?> type) {
        if (!migrated.contains(type)) {
            migrate((Class<? extends RawEntity<?>>) type);
        }
        return info(type);
    }

    private static String q(String identifier) {
        return "\"" + identifier + "\"";
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, toStorage(params[i]));
        }
    }

    private static Object toStorage(Object value) {
        if (value instanceof RawEntity) {
            return handler((RawEntity<?>) value).id;
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    private static Object read(Object value) {
        try {
            if (value instanceof Clob) {
                Clob clob = (Clob) value;
                return clob.getSubString(1, (int) clob.length());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value;
    }

    private static EntityHandler handler(RawEntity<?> entity) {
        if (Proxy.isProxyClass(entity.getClass()) && Proxy.getInvocationHandler(entity) instanceof EntityHandler) {
            return (EntityHandler) Proxy.getInvocationHandler(entity);
        }
        throw new IllegalArgumentException("Not an entity of this store: " + entity);
    }

    private Object entity(EntityInfo info, Map<String, Object> values) {
        EntityHandler handler = new EntityHandler(info, ((Number) values.get(EntityInfo.ID)).intValue(), values);
        return Proxy.newProxyInstance(info.type.getClassLoader(), new Class<?>[] {info.type}, handler);
    }

    /** Converts a stored or set value to the type an accessor returns; NULL reads as 0/false for primitives. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object convert(Object value, Class<?> target) {
        Class<?> t = EntityInfo.wrap(target);
        if (value == null) {
            return !target.isPrimitive() ? null : t == Boolean.class ? Boolean.FALSE : t == Character.class ? (char) 0
                    : convert(0, target);
        } else if (RawEntity.class.isAssignableFrom(t)) {
            return value instanceof RawEntity ? value : load(t, ((Number) value).intValue());
        } else if (t.isEnum()) {
            return value instanceof Enum ? value : Enum.valueOf((Class<Enum>) t, value.toString());
        } else if (t == Boolean.class) {
            return value instanceof Boolean ? value : ((Number) value).intValue() != 0;
        } else if (t == String.class) {
            return value.toString();
        } else if (value instanceof Number) {
            Number n = (Number) value;
            return t == Integer.class ? (Object) n.intValue() : t == Long.class ? (Object) n.longValue()
                    : t == Double.class ? (Object) n.doubleValue() : t == Float.class ? (Object) n.floatValue()
                    : t == Short.class ? (Object) n.shortValue() : t == Byte.class ? (Object) n.byteValue() : n;
        }
        return value;
    }

    /** One entity proxy: its row's values, and the values set since the last save. */
    private final class EntityHandler implements InvocationHandler {
        final EntityInfo info;
        final int id;
        final Map<String, Object> values;
        final Map<String, Object> dirty = new LinkedHashMap<>();

        EntityHandler(EntityInfo info, int id, Map<String, Object> values) {
            this.info = info;
            this.id = id;
            this.values = values;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            int arity = method.getParameterCount();
            if (method.getDeclaringClass() == Object.class) {
                switch (name) {
                    case "equals":
                        Object other = args[0];
                        return other instanceof RawEntity && Proxy.isProxyClass(other.getClass())
                                && Proxy.getInvocationHandler(other) instanceof EntityHandler
                                && ((EntityHandler) Proxy.getInvocationHandler(other)).info.type == info.type
                                && ((EntityHandler) Proxy.getInvocationHandler(other)).id == id;
                    case "hashCode":
                        return info.type.hashCode() * 31 + id;
                    default:
                        return info.type.getSimpleName() + "{ID=" + id + "}";
                }
            } else if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            } else if (arity == 0 && name.equals("getID") && method.getDeclaringClass() == Entity.class) {
                return id;
            } else if (arity == 0 && name.equals("save")) {
                save(this);
                return null;
            } else if (arity == 0 && info.oneToMany.containsKey(name)) {
                return oneToMany(this, method);
            } else if (arity == 0 && info.getters.containsKey(name)) {
                String column = info.getters.get(name).name;
                return convert(dirty.containsKey(column) ? dirty.get(column) : values.get(column), method.getReturnType());
            } else if (arity == 1 && info.setters.containsKey(name)) {
                dirty.put(info.setters.get(name).name, args[0]);
                return null;
            }
            // RawEntity's other methods, such as getEntityManager and getEntityType, which
            // ActiveObjects answers, throw here.
            throw new UnsupportedOperationException(info.type.getSimpleName() + "." + name);
        }
    }
}
