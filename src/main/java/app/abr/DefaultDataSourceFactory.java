/*
 * Chains its constructors down to the last one, which stores the application context, an optional
 * listener and the upstream factory. The shorter constructors build an HTTP upstream factory with
 * the given user agent. createDataSource then wraps one upstream source in a DefaultDataSource per
 * call.
 */
package app.abr;

import android.content.Context;

/**
 * Each call wraps a fresh upstream source from the builder and attaches the listener when one was
 * given.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory
{
    private final Context appContext;
    private final TransferListener transferListener;
    private final DataSource.Factory dataSourceFactory;
    
    public DefaultDataSourceFactory(final Context context) {
        // Passes no user agent and no listener. The cast selects the String overload, since a bare
        // null would match both three-argument constructors.
        this(context, (String)null, null);
    }

    // DataSource.Factory implementation
    @Override
    public DefaultDataSource createDataSource() {
        // A new upstream source on each call, so sources from one factory share no connection
        // state.
        final DefaultDataSource dataSource = new DefaultDataSource(this.appContext,
                this.dataSourceFactory.createDataSource(), null);
        if (this.transferListener != null) {
            // Attaching after construction forwards the listener to upstream now and to every
            // special source the registry makes later.
            dataSource.addTransferListener(this.transferListener);
        }
        return dataSource;
    }

    public DefaultDataSourceFactory(final Context context, final String userAgent, final TransferListener transferListener) {
        // The string becomes the user agent of the HTTP data source factory that serves as upstream.
        this(context, transferListener, new DefaultHttpDataSource.Factory().setUserAgent(userAgent));
    }

    public DefaultDataSourceFactory(final Context context, final TransferListener transferListener, final DataSource.Factory dataSourceFactory) {
        // The application context is kept so the factory never holds a shorter-lived context.
        this.appContext = context.getApplicationContext();
        this.transferListener = transferListener;
        this.dataSourceFactory = dataSourceFactory;
    }
}
