/*
 * Adapts Android's SQLiteStatement to the androidx SupportSQLiteStatement interface. Parameter
 * binding and close come from SqliteStatementBinder over the same statement, and each execute or
 * simple-query call goes straight to the wrapped statement and returns its result unchanged.
 */
package app.sqlite;

import android.database.sqlite.SQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

class SqliteStatement extends SqliteStatementBinder implements SupportSQLiteStatement {
    private final SQLiteStatement statement;

    SqliteStatement(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    @Override
    public void execute() {
        statement.execute();
    }

    @Override
    public long executeInsert() {
        return statement.executeInsert();
    }

    @Override
    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }

    @Override
    public long simpleQueryForLong() {
        return statement.simpleQueryForLong();
    }

    @Override
    public String simpleQueryForString() {
        return statement.simpleQueryForString();
    }
}
