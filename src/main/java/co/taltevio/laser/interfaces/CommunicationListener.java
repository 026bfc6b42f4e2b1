/*
 * Callback contract for responses from the device link, each tagged with a numeric response type,
 * and for loss of that link.
 */
package co.taltevio.laser.interfaces;

import android.content.Context;
import android.widget.ImageView;

public interface CommunicationListener {
    public void onResponseRecived(final String response, final int type);
    public void onConnectionLost(final ImageView connection, final Context context);
    public void onConnectionLost();

}
