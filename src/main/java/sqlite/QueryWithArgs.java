/*
 * Pairs an SQL string with positional argument values and binds them onto any SqliteProgram
 * according to each value's Java type. bindTo delegates to bindAll, which binds argument i at
 * index i + 1, because SQLite parameter indexes start at 1.
 */
package sqlite;

public final class QueryWithArgs implements SqliteQuery {

    private final String sql;
    private final Object[] bindArgs;

    public QueryWithArgs(final String sql) {
        // With null arguments, bindTo binds nothing.
        this(sql, null);
    }

    public QueryWithArgs(final String sql, final Object[] bindArgs) {
        this.sql = sql;
        this.bindArgs = bindArgs;
    }

    /**
     * Floats widen to double, the integral types widen to long, and Boolean becomes 1 or 0. Any
     * other type throws IllegalArgumentException.
     */
    private static void bindValue(final SqliteProgram program, final int index, final Object value) {
        if (value == null)
            program.bindNull(index);
        else if (value instanceof byte[])
            program.bindBlob(index, (byte[]) value);
        else if (value instanceof Float)
            program.bindDouble(index, (float) value);
        else if (value instanceof Double)
            program.bindDouble(index, (double) value);
        else if (value instanceof Long)
            program.bindLong(index, (long) value);
        else if (value instanceof Integer)
            program.bindLong(index, (int) value);
        else if (value instanceof Short)
            program.bindLong(index, (short) value);
        else if (value instanceof Byte)
            program.bindLong(index, (byte) value);
        else if (value instanceof String)
            program.bindString(index, (String) value);
        else if (value instanceof Boolean) {
            // true binds 1 and false binds 0.
            program.bindLong(index, (Boolean) value ? 1 : 0);
        } else
            throw new IllegalArgumentException("Cannot bind " + value + " at index " + index + " " +
                    "Supported types: null, byte[], float, double, long, int, short, byte, string");
    }

    /**
     * Static, so an argument array can be bound without building a QueryWithArgs. Example: {"a",
     * 5} gives bindString(1, "a") then bindLong(2, 5).
     */
    public static void bindAll(final SqliteProgram program, final Object[] bindArgs) {
        if (bindArgs != null)
            for (int i = 0, count = bindArgs.length; i < count; ++i)
                bindValue(program, i + 1, bindArgs[i]);
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public void bindTo(SqliteProgram program) {
        // Passes the stored array as is; null binds nothing.
        bindAll(program, bindArgs);
    }
}
