package app.core;

import app.database.MainDatabase;
import ixsalor.krzysztof.vitascale.VitaScale;
import util.BaseScaleComponent;

/**
 * The parent of every model. Subclasses always reach BaseScaleComponent with a null argument,
 * which stands for the running application; no constructor here accepts one.
 */
public class BaseModel extends BaseScaleComponent {

    /** The main database every model reads and writes. */
    protected final MainDatabase databaseProvider = VitaScale.getInstance().mainDatabase;

    /**
     * Protected, so only subclasses and this package can create instances.
     */
    protected BaseModel() {
        super(null);
    }

}
