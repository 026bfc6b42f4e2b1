/*
 * Callback reporting update progress, together with connection and type codes.
 */
package co.taltevio.laser.interfaces;

public interface UpdateListener {
    public void onUpdateProgress(final int connection, final int progress, final int type);
}
