/*
 * Immutable holder of the carrier's name, MCC and MNC strings; only the name has a getter, and the
 * others are read within the package.
 */
package app.abr;

/** The mobile carrier of the device: name, country code (MCC) and network code (MNC). */
public class CarrierInfo {
    final String name;
    final String countryCode;
    final String networkCode;

    public CarrierInfo(String name, String countryCode, String networkCode) {
        this.name = name;
        this.countryCode = countryCode;
        this.networkCode = networkCode;
    }

    public String getName() {
        return name;
    }
}
