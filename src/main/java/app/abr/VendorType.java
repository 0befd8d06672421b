/*
 * The two values VendorConfig.vendor may hold besides null.
 */
package app.abr;

public enum VendorType {
    OKSUSU,
    TVING
}
