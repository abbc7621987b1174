/*
 * Inflates view_tooltip into itself and gives the tooltip and its close icon one shared click
 * listener, so either tap posts the same close event.
 */
package pt.taltero.medikids.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import org.greenrobot.eventbus.EventBus;

import pt.mitebex.febreidor.R;
import pt.taltero.medikids.app.AppEvents;

/**
 * The drag-and-drop tip on the dashboard. Tapping it or its close icon posts
 * CloseDragAndDropTooltip, and ChooseDrugFragment removes the tip's wrapper.
 */
public class TooltipView extends LinearLayout {

    public TooltipView(Context context) {
        // Chains to the two-argument constructor, so tooltips built in code and tooltips inflated
        // from XML get the same setup.
        this(context, null);
    }

    public TooltipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With attachToRoot true, inflate returns this view itself, so the listener set on v below
        // covers the whole tooltip.
        View v = LayoutInflater.from(context).inflate(R.layout.view_tooltip, this, true);

        OnClickListener close = new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new AppEvents.CloseDragAndDropTooltip());
            }
        };
        v.setOnClickListener(close);
        v.findViewById(R.id.tooltip_close).setOnClickListener(close);
    }
}
