/*
 * Callbacks signalling that a data download or a file download completed or failed.
 */
package co.taltevio.laser.interfaces;

public interface DownloadLatestFirmwareListner {
    public void onDownloadComplete();
    public void onDownloadFailed();
    public void onFilesDownloaded();
}
