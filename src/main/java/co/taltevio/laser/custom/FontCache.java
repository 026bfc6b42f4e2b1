package co.taltevio.laser.custom;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * The cache lives in each instance, so a font is reused only while the same FontCache is kept.
 */
public class FontCache {

    private Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    /**
     * Tries to get font from assets folder
     * @param name font type to look for
     * @param context context of a given activity
     *
     * @return font type if found, null if not
     */
	public Typeface get(String name, Context context) {
		Typeface tf = cache.get(name);
		if(tf == null) {
			try {
			    tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
			}
			catch (Exception e) {
				// A failed load returns null and is not cached, so every later call tries the
				// asset again.
				return null;
			}
			cache.put(name, tf);
		}
		return tf;
	}

}
