/*
 * Binds values to a compiled program's parameters by index; QueryWithArgs.bindValue calls these
 * starting at 1.
 */
package sqlite;

import java.io.Closeable;

public interface SqliteProgram extends Closeable {
    void bindBlob(final int index, final byte[] value);

    void bindNull(final int index);

    void bindDouble(final int index, final double value);

    void bindLong(final int index, final long value);

    void bindString(final int index, final String value);
}
