/*
 * SQL text paired with a way to bind its arguments onto a SqliteProgram.
 */
package sqlite;

public interface SqliteQuery {

    String getSql();

    void bindTo(SqliteProgram program);
}
