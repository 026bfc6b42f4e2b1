/*
 * Text view that sets a typeface loaded from the assets fonts folder and adds anti-alias, subpixel
 * and kerning paint flags. The XML constructor takes the font name from the ttf_name attribute.
 * The code-only constructor uses a fixed default name.
 */
package co.taltevio.laser.custom;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class LaserTextView extends TextView {
	
	private Context context;
	private String fontName;

    /**
     * Two constructors to be used
     */
    
	public LaserTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Skipped in the layout editor, so no font or flags are applied there.
		if(!isInEditMode()){
			// The lookup does not depend on i, so every pass reads the same ttf_name value. A view
			// with zero attributes gets no font and no added flags.
			for(int i = 0; i < attrs.getAttributeCount(); i++){
				fontName = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "ttf_name");
				applyFont();
			}
		}
	}

	public LaserTextView(Context context) {
		super(context);
        this.context = context;
        fontName = "Roboto-Black.ttf"; //default font
        applyFont();
	}
	
	private void applyFont(){
		// A new cache is created on each call, so nothing is reused between calls. If the asset
		// cannot be loaded, get returns null.
		FontCache font = new FontCache();
		this.setTypeface(font.get(fontName, context));

        int flags = this.getPaintFlags();
        // The three flags are ORed in, and any flags that were already set are kept.
        flags |= Paint.ANTI_ALIAS_FLAG
                | Paint.SUBPIXEL_TEXT_FLAG
                | Paint.DEV_KERN_TEXT_FLAG;

        this.setPaintFlags(flags);
	}

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
    }
}
