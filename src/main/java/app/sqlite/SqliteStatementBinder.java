/*
 * Implements the androidx SupportSQLiteProgram binding calls by passing each one unchanged to a
 * wrapped Android SQLiteProgram, so ix keeps SQLite's 1-based parameter numbering. Holding the
 * base SQLiteProgram type lets any compiled program be bound through this class; close releases
 * the wrapped program.
 */
package app.sqlite;

import android.database.sqlite.SQLiteProgram;

import androidx.sqlite.db.SupportSQLiteProgram;

class SqliteStatementBinder implements SupportSQLiteProgram {
    private final SQLiteProgram statement;

    SqliteStatementBinder(SQLiteProgram statement) {
        this.statement = statement;
    }

    @Override
    public void bindNull(int ix) {
        this.statement.bindNull(ix);
    }

    @Override
    public void bindString(int ix, String value) {
        this.statement.bindString(ix, value);
    }

    @Override
    public void bindDouble(int ix, double value) {
        this.statement.bindDouble(ix, value);
    }

    @Override
    public void bindLong(int ix, long value) {
        this.statement.bindLong(ix, value);
    }

    @Override
    public void bindBlob(int ix, byte[] value) {
        this.statement.bindBlob(ix, value);
    }

    @Override
    public void clearBindings() {
        this.statement.clearBindings();
    }

    @Override
    public void close() {
        this.statement.close();
    }
}
