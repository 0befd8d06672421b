package app.abr;

/** Factories of HTTP data sources. */
public final class HttpFactories {

    /** Makes the HTTP sources that requests such as license requests go through. */
    public interface HttpFactory extends DataSource.Factory {
    }
}
