package db;

/**
 * A bound statement that writes: an insert returns the new row id, an update or delete the count
 * of rows it changed.
 */
public interface ExecutableStatement extends StatementBinder {
    long executeInsert();

    int executeUpdateDelete();
}
