package app.core;

/**
 * Final, so nothing can extend this BaseScaleComponent subclass further.
 */
public final class CoreDefault extends util.BaseScaleComponent {
}
