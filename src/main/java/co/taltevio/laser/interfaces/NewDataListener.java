/*
 * Single callback signalling that a download has completed.
 */
package co.taltevio.laser.interfaces;

public interface NewDataListener {
    public void onDownloadComplete();
}
