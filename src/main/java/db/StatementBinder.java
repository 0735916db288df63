package db;

/**
 * Binds the parameters of a prepared SQL statement; indexes start at 1.
 */
public interface StatementBinder {
    void bindNull(int ix);

    void bindString(int ix, String value);

    void bindDouble(int ix, double value);

    void bindLong(int ix, long value);

    void bindBlob(int ix, byte[] value);

    void close();
}
