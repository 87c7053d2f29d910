/*
 * A compiled program that can run as an insert or an update/delete.
 */
package sqlite;

public interface SqliteStatement extends SqliteProgram {

    public long executeInsert();

    public int executeUpdateDelete();
}
