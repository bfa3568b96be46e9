/* Stand-in for the Confluence host API: the entity layer the plug-ins use; written from the plug-ins' calls. */
package stubs.ao;

import net.java.ao.Entity;
import net.java.ao.RawEntity;
import net.java.ao.schema.Default;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The table of an entity interface: table = prefix + simple name in upper snake case; column =
 * property in upper snake case (getFormId, setFormId -> FORM_ID; isArchived -> ARCHIVED), with _ID
 * added for a getter returning an entity (getForm() -> FORM_ID); ID is the primary key.
 */
final class EntityInfo {
    static final String ID = "ID";

    final Class<?> type;
    final String table;
    /** Columns by name, ID first. */
    final Map<String, Column> columns = new LinkedHashMap<>();
    final Map<String, Column> getters = new HashMap<>();
    final Map<String, Column> setters = new HashMap<>();
    /** Array getters of the rows pointing back to this one. */
    final Map<String, Method> oneToMany = new HashMap<>();
    /** Index name, then its columns. */
    final List<List<String>> indexes = new ArrayList<>();

    EntityInfo(Class<?> type, String prefix) {
        this.type = type;
        this.table = prefix + snake(type.getSimpleName());
        // ID is always an INTEGER identity key here; ActiveObjects lets a RawEntity name its own
        // key with @PrimaryKey, which this stub does not read and would treat as an extra column.
        columns.put(ID, new Column(ID, int.class, false));
        List<Method> setterMethods = new ArrayList<>();
        // Columns come only from get, is and set method names; the @Accessor, @Mutator and @Ignore
        // annotations that ActiveObjects honours are not read here.
        for (Method m : type.getMethods()) {
            Class<?> declaring = m.getDeclaringClass();
            if (Modifier.isStatic(m.getModifiers()) || m.isDefault() || declaring == RawEntity.class
                    || declaring == Entity.class) {
                continue;
            }
            String name = m.getName();
            Class<?> returned = m.getReturnType();
            if (m.getParameterCount() == 0 && returned != void.class && (name.startsWith("get") || name.startsWith("is"))) {
                if (returned.isArray() && RawEntity.class.isAssignableFrom(returned.getComponentType())) {
                    oneToMany.put(name, m);
                } else {
                    getters.put(name, column(name, returned, m));
                }
            } else if (m.getParameterCount() == 1 && name.startsWith("set")) {
                setterMethods.add(m);
            }
        }
        for (Method m : setterMethods) {
            setters.put(m.getName(), column(m.getName(), m.getParameterTypes()[0], m));
        }
        for (Column column : columns.values()) {
            if (column.indexed) {
                indexes.add(List.of(table + "_IX_" + column.name, column.name));
            }
        }
        Indexes named = type.getAnnotation(Indexes.class);
        for (Index index : named == null ? new Index[0] : named.value()) {
            List<String> entry = new ArrayList<>();
            entry.add(table + "_" + index.name().toUpperCase(Locale.ROOT));
            for (String methodName : index.methodNames()) {
                Column column = getters.containsKey(methodName) ? getters.get(methodName) : setters.get(methodName);
                entry.add(column != null ? column.name : snake(property(methodName)));
            }
            indexes.add(entry);
        }
    }

    private Column column(String methodName, Class<?> javaType, Method m) {
        boolean entity = RawEntity.class.isAssignableFrom(javaType);
        String name = snake(property(methodName)) + (entity ? "_ID" : "");
        Column column = columns.computeIfAbsent(name, n -> new Column(n, javaType, entity));
        StringLength length = m.getAnnotation(StringLength.class);
        if (length != null) {
            column.length = length.value();
        }
        Default def = m.getAnnotation(Default.class);
        if (def != null) {
            column.defaultValue = def.value();
        }
        column.notNull |= m.isAnnotationPresent(NotNull.class);
        column.indexed |= m.isAnnotationPresent(Indexed.class);
        return column;
    }

    /** The column that points at rows of the given entity type, or null. */
    Column referenceTo(Class<?> target) {
        for (Column column : columns.values()) {
            if (column.entity && column.javaType.isAssignableFrom(target)) {
                return column;
            }
        }
        return null;
    }

    static String property(String methodName) {
        int start = methodName.startsWith("is") ? 2 : methodName.startsWith("get") || methodName.startsWith("set") ? 3 : 0;
        return methodName.substring(start);
    }

    /** "AnonymousUserKey" -> "ANONYMOUS_USER_KEY", "ID" -> "ID". */
    static String snake(String name) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (i > 0 && Character.isUpperCase(c)) {
                char previous = name.charAt(i - 1);
                boolean nextLower = i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
                if (Character.isLowerCase(previous) || Character.isDigit(previous)
                        || (Character.isUpperCase(previous) && nextLower)) {
                    b.append('_');
                }
            }
            b.append(Character.toUpperCase(c));
        }
        return b.toString();
    }

    static final class Column {
        final String name;
        final Class<?> javaType;
        /** A reference to another entity's ID. */
        final boolean entity;
        int length;
        String defaultValue;
        boolean notNull;
        boolean indexed;

        Column(String name, Class<?> javaType, boolean entity) {
            this.name = name;
            this.javaType = javaType;
            this.entity = entity;
        }

        /** The column definition after its name; without NOT NULL when added to a table that may hold rows. */
        String definition(boolean adding) {
            if (ID.equals(name)) {
                return "INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY";
            }
            String literal = defaultLiteral();
            return sqlType() + (literal != null ? " DEFAULT " + literal : "")
                    + (notNull && !(adding && literal == null) ? " NOT NULL" : "");
        }

        private String sqlType() {
            Class<?> t = wrap(javaType);
            if (entity || t == Integer.class || t == Short.class || t == Byte.class) {
                return "INTEGER";
            } else if (t == Long.class) {
                return "BIGINT";
            } else if (t == Boolean.class) {
                return "BOOLEAN";
            } else if (t == Double.class) {
                return "DOUBLE PRECISION";
            } else if (t == Float.class) {
                return "REAL";
            } else if (Date.class.isAssignableFrom(t)) {
                return "TIMESTAMP";
            } else if (t == String.class && length == StringLength.UNLIMITED) {
                return "CLOB";
            }
            return "VARCHAR(" + (length > 0 ? length : 255) + ")";
        }

        private String defaultLiteral() {
            if (defaultValue == null) {
                return null;
            }
            Class<?> t = wrap(javaType);
            if (t == Boolean.class) {
                return Boolean.parseBoolean(defaultValue.trim()) ? "TRUE" : "FALSE";
            } else if (t == Integer.class || t == Long.class || t == Short.class || t == Byte.class) {
                return Long.toString(Long.parseLong(defaultValue.trim()));
            } else if (t == Double.class || t == Float.class) {
                return Double.toString(Double.parseDouble(defaultValue.trim()));
            }
            return "'" + defaultValue.replace("'", "''") + "'";
        }
    }

    static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return type == int.class ? Integer.class : type == long.class ? Long.class : type == boolean.class ? Boolean.class
                : type == double.class ? Double.class : type == float.class ? Float.class : type == short.class ? Short.class
                : type == byte.class ? Byte.class : type == char.class ? Character.class : Void.class;
    }
}
