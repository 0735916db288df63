package app.sqlite;

import android.database.sqlite.SQLiteStatement;

import db.ExecutableStatement;

class SqliteStatement extends SqliteStatementBinder implements ExecutableStatement {
    /**
     * Kept as the statement subtype because the execute calls exist only there, while the
     * superclass holds it as a program.
     */
    private final SQLiteStatement statement2;

    SqliteStatement(SQLiteStatement statement) {
        super(statement);
        statement2 = statement;
    }

    @Override
    public long executeInsert() {
        return statement2.executeInsert();
    }

    @Override
    public int executeUpdateDelete() {
        return statement2.executeUpdateDelete();
    }
}
