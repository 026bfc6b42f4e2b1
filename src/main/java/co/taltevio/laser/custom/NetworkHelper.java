package co.taltevio.laser.custom;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkHelper {
	
	/**
	 * Test if network connection is available.
	 * 
	 * @param context Context of a given activity
	 * @return boolean value which represents network state.
	 */
    public static boolean isNetworkAvaliable(Context context) {
		ConnectivityManager cm = 
		        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns true only for an active network that is connected.
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
	}
}
