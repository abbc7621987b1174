package pt.taltero.medikids.util;

import android.widget.SeekBar;

/**
 * Maps a value in [min, max] to a seek bar position and back.
 */
public class UtilSeekBar {

    /**
     * Position of value on a 0..100 scale, clamped to that range.
     */
    public static float buildRegularProgress(float value, float min, float max) {
        float progress = (value - min) * 100f / (max - min);
        return Math.max(0f, Math.min(100f, progress));
    }

    /**
     * Value at the bar's position, relative to the bar's own max.
     */
    public static float getSmartProgress(SeekBar sb, float min, float max) {
        return min + (max - min) * sb.getProgress() / sb.getMax();
    }
}
