package app.core;

import app.base.BaseComponent;

/**
 * Subclasses always reach BaseComponent with a null argument; no constructor here accepts one.
 */
public class CoreBase extends BaseComponent {

    /**
     * Protected, so only subclasses and this package can create instances.
     */
    protected CoreBase() {
        super(null);
    }

}
