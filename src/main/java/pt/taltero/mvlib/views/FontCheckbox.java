/*
 * A checkbox whose typeface comes from a font file under assets/fonts. The file is named by the
 * customFont attribute when inflated from XML, or passed in later through the public setter.
 */
package pt.taltero.mvlib.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatCheckBox;

import pt.taltero.mvlib.R;

public class FontCheckbox extends AppCompatCheckBox {

    private static final String TAG = "FontCheckbox";

    public FontCheckbox(Context context) {
        super(context);
    }

    public FontCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public FontCheckbox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        // Reads against the FontCheckbox styleable. The string is fetched before recycle() hands
        // the TypedArray back, and the returned String stays valid afterwards.
        TypedArray customFont = context.obtainStyledAttributes(attrs, R.styleable.FontCheckbox);
        setCustomFont(context, customFont.getString(R.styleable.FontCheckbox_customFont));
        customFont.recycle();
    }

    public boolean setCustomFont(Context context, String asset) {
        Typeface typeface;

        try {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + asset);
        } catch (Exception e) {
            // A failure, including a missing attribute that turns the path into "fonts/null", is
            // logged with the asset name and reported as false.
            Log.e(TAG, "Could not get typeface: " + asset + " :: " + e.getMessage());
            return false;
        }
        setTypeface(typeface);
        return true;
    }
}
