/*
 * Every callback receives the source, the DataSpec being transferred and whether the transfer goes
 * over a network; onBytesTransferred also carries a byte count.
 */
package app.abr;

/** Told when a data source opens, moves bytes and closes. */
public interface TransferListener {

    void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork);

    void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork);

    void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred);

    void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork);
}
