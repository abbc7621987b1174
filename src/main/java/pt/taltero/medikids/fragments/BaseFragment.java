/*
 * Base class for the app's screens that share the host activity's support action bar. onCreate
 * keeps the host as an MVActivity and gives the action bar the ab_custom custom view. The helpers
 * then write into that view: a text title or a logo image, one hiding the other, plus the bar
 * colour, with the status bar matching on newer devices. onResume casts the host to MainActivity
 * and switches its drawer toggle to a back arrow. Every action bar helper does nothing when the
 * activity has no action bar.
 */
package pt.taltero.medikids.fragments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import pt.mitebex.febreidor.R;
import pt.taltero.mvlib.views.FontTextView;
import pt.taltero.medikids.MainActivity;
import pt.taltero.mvlib.activity.MVActivity;

public class BaseFragment extends Fragment {
    /**
     * Set in onCreate, so it is null in any code that runs before that.
     */
    protected MVActivity parent_activity;
    protected ActionBar action_bar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the hosting activity is not an MVActivity.
        parent_activity = (MVActivity) getActivity();
        action_bar = parent_activity.getSupportActionBar();

        if(action_bar != null) {
            action_bar.setDisplayShowCustomEnabled(true);
            // setActionBarTitle, setActionBarImage and getActionBarTitle look up ab_image and
            // ab_text inside this custom view.
            action_bar.setCustomView(R.layout.ab_custom);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // Subclasses that call super.onResume and then set the toggle again, as ChooseDrugFragment
        // does, replace the back arrow set here.
        super.onResume();

        ((MainActivity)parent_activity).getDrawerToggle().setDrawerIndicatorEnabled(false);
        ((MainActivity)parent_activity).getDrawerToggle().setHomeAsUpIndicator(R.drawable.ic_arrow_back_24px);
        if(action_bar != null) {
            action_bar.setDisplayHomeAsUpEnabled(true);
            setActionBarColor(R.color.actionbar);
        }

        ((MainActivity)parent_activity).getDrawerToggle().syncState();


    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Shows the text and hides the image, so the bar shows either a title or a logo, never both.
     */
    public void setActionBarTitle(String title) {
        if(action_bar == null) return;
        ImageView image = (ImageView) action_bar.getCustomView().findViewById(R.id.ab_image);
        FontTextView text = (FontTextView) action_bar.getCustomView().findViewById(R.id.ab_text);
        image.setVisibility(View.GONE);
        text.setVisibility(View.VISIBLE);
        text.setText(title);
    }

    /**
     * Clearing the text means getActionBarTitle returns "" while a logo is showing.
     */
    public void setActionBarImage(int image_resource) {
        if(action_bar == null) return;
        ImageView image = (ImageView) action_bar.getCustomView().findViewById(R.id.ab_image);
        FontTextView text = (FontTextView) action_bar.getCustomView().findViewById(R.id.ab_text);
        image.setImageResource(image_resource);
        image.setScaleType(ImageView.ScaleType.FIT_START);

        image.setVisibility(View.VISIBLE);
        text.setVisibility(View.GONE);
        text.setText("");
    }

    public void setActionBarColor(int color_resource) {
        if(action_bar == null) return;
        // getColor turns the resource id into an ARGB value for the ColorDrawable.
        action_bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(color_resource)));
        // The status bar colour is only set on API 21 (Lollipop) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            parent_activity.setStatusBarColor(color_resource);
        }
    }

    /**
     * Reads back the text last put in ab_text. Returns "" when the activity has no action bar.
     */
    public String getActionBarTitle() {
        String title = "";
        if(action_bar != null) {
            TextView text = (TextView) action_bar.getCustomView().findViewById(R.id.ab_text);
            title = text.getText().toString();
        }
        return title;
    }
}
