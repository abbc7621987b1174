/*
 * An auto-complete text field that, when inflated from XML, reads its customFont attribute and
 * loads that file from the app's assets/fonts folder as its typeface. The same public loader can
 * be called later to switch fonts at runtime.
 */
package pt.taltero.mvlib.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import pt.taltero.mvlib.R;

public class FontAutoCompleteTV extends AppCompatAutoCompleteTextView {

    private static final String TAG = "FontAutoCompleteTV";

    /**
     * Built from code with no attribute set, so no custom font is applied until
     * setCustomFont(Context, String) is called.
     */
    public FontAutoCompleteTV(Context context) {
        super(context);
    }

    public FontAutoCompleteTV(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public FontAutoCompleteTV(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray customFont = context.obtainStyledAttributes(attrs, R.styleable.FontAutoCompleteTV);
        setCustomFont(context, customFont.getString(R.styleable.FontAutoCompleteTV_customFont));
        customFont.recycle();
    }

    public boolean setCustomFont(Context context, String asset) {
        Typeface typeface;

        try {
            // A missing attribute yields null, which makes the path "fonts/null". Any load failure
            // is logged with the asset name and returns false, keeping the current typeface.
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + asset);
        } catch (Exception e) {
            Log.e(TAG, "Could not get typeface: " + asset + " :: " + e.getMessage());
            return false;
        }
        setTypeface(typeface);
        return true;
    }
}
