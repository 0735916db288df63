package helper;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ixsalor.krzysztof.vitascale.VitaScale;

/**
 * The parent of the app's databases: the main database and the per-language scale-code
 * databases. Bulk loads run in one transaction of the writable database.
 */
public abstract class ScaleDatabase extends SQLiteOpenHelper {

    protected VitaScale scale;
    protected String language;

    public ScaleDatabase(VitaScale scale, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(scale, name, factory, version);
        this.scale = scale;
        this.language = scale.resolveLanguage();
    }

    public void beginTransaction() {
        getWritableDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getWritableDatabase().setTransactionSuccessful();
    }

    public void endTransaction() {
        getWritableDatabase().endTransaction();
    }
}
