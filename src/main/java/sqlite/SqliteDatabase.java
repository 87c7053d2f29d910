/*
 * Abstracts a SQLite connection: raw and SqliteQuery-based queries returning Cursors, optional
 * cancellation, compiled statements, SQL execution with or without arguments, transactions,
 * attached-database listing, and closing.
 */
package sqlite;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.util.Pair;

import java.io.Closeable;
import java.util.List;

public interface SqliteDatabase extends Closeable {

    boolean isOpen();

    Cursor rawQuery(final String sql);

    SqliteStatement compileStatement(final String sql);

    void beginTransaction();

    void endTransaction();

    Cursor query(SqliteQuery query);

    Cursor queryWithCancel(SqliteQuery query, CancellationSignal signal);

    List<Pair<String, String>> getAttachedDbs();

    String getPath();

    void execSql(final String sql);

    void execSqlWithArgs(String sql, Object[] bindArgs);

    boolean inTransaction();

    void setTransactionSuccessful();
}
