/*
 * A button that applies a font file from assets/fonts, named by its customFont XML attribute, when
 * it is inflated. It exposes the same loader for changing the font at runtime and reports success
 * as a boolean.
 */
package pt.taltero.mvlib.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatButton;

import pt.taltero.mvlib.R;

public class FontButton extends AppCompatButton {

    private static final String TAG = "FontButton";

    public FontButton(Context context) {
        super(context);
    }

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    /**
     * Protected, so a subclass may replace how the attribute is read. It runs from the
     * constructors, before any subclass fields are initialised.
     */
    protected void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray customFont = context.obtainStyledAttributes(attrs, R.styleable.FontButton);
        setCustomFont(context, customFont.getString(R.styleable.FontButton_customFont));
        customFont.recycle();
    }

    public boolean setCustomFont(Context context, String asset) {
        Typeface typeface;

        try {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + asset);
        } catch (Exception e) {
            Log.e(TAG, "Could not get typeface: " + e.getMessage());
            return false;
        }
        // Calls super.setTypeface directly, so an override of setTypeface in a subclass is
        // bypassed here. A failed load logs only the exception message, not the asset name.
        super.setTypeface(typeface);
        return true;
    }
}
