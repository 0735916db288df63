package app.core;

/**
 * Final, so nothing can extend this DefaultBase subclass further.
 */
public final class CoreDefault extends app.base.DefaultBase {
}
