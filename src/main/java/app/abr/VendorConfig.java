/*
 * A plain public static field that any code may read or assign directly.
 */
package app.abr;

/**
 * The vendor whose specific behaviour is on. Null (no vendor) unless a caller sets it.
 */
public final class VendorConfig {

    public static VendorType vendor;
}
