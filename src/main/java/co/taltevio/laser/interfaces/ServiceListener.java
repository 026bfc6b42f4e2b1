/*
 * Callback delivering a raw response string together with its numeric response type.
 */
package co.taltevio.laser.interfaces;

public interface ServiceListener {

    public void onResponseRecieved(String response, int responseType);
}
