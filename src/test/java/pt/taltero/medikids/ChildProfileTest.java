/*
 * Drives the app end to end under Robolectric the way a user would, with taps, typed text,
 * dialogs, raw touch events and activity lifecycle calls. It then checks both the screens and the
 * rows read back through DatabaseHelper. Each test builds its own MainActivity, either from
 * children stored before it starts or by filling the add form. Where the app finishes its work
 * later, such as a sync or a dialog callback, the test idles the main looper or polls with
 * waitFor. Dashboard cards are picked by index through cell, and the first child shows at index 2.
 * The two touch overloads build the MotionEvents behind pull-to-refresh and card dragging.
 */
package pt.taltero.medikids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pt.mitebex.febreidor.R;
import pt.taltero.medikids.adapters.EpisodeRecordAdapter;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.fragments.AddKidFragment;
import pt.taltero.medikids.fragments.AdviceListFragment;
import pt.taltero.medikids.fragments.ChooseDrugFragment;
import pt.taltero.medikids.fragments.KidProfileEditFragment;
import pt.taltero.medikids.fragments.KidProfileFragment;
import pt.taltero.medikids.models.Child;
import pt.taltero.medikids.models.Episode;
import pt.taltero.medikids.models.Record;

/** Create a child, dashboard order and drag, profile and pull to refresh, edit and delete a child. */
public class ChildProfileTest extends ScreenSteps {

    /**
     * A fresh helper on the Robolectric application is built on every call, so each assertion
     * reads what is stored at that moment instead of reusing a Child object held by the test.
     */
    static DatabaseHelper db() {
        return new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /** Fills the form as a user does: name, birth date by the date picker, weight, then save. */
    static void fillAndSave(AddKidFragment form, String name, int yearsFromNow, String weight) {
        // The fields are set on the form's current view, so calling this again on the same form
        // overwrites the previous name, date and weight rather than adding to them.
        View v = form.getView();
        ((EditText) v.findViewById(R.id.et_name)).setText(name);
        v.findViewById(R.id.et_birth).performClick();
        // Clicking the birth field opens a DatePickerDialog, and the newest dialog Robolectric has
        // seen is taken to be that one.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar date = Calendar.getInstance();
        // A negative yearsFromNow puts the birth date in the past, for example -4 gives a
        // four-year-old child. A positive value gives a future date, which the form must refuse.
        date.add(Calendar.YEAR, yearsFromNow);
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the picker's callback and its dismissal before the weight is typed, so the chosen
        // date is in the form when save is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) v.findViewById(R.id.et_weight)).setText(weight);
        v.findViewById(R.id.btn_save).performClick();
    }

    @Test
    public void createdChildAppearsOnDashboard() {
        MainActivity main = startMain();
        drawer(main, 0);
        AddKidFragment form = onTop(main, AddKidFragment.class);
        ((ViewPager) form.getView().findViewById(R.id.pager)).setCurrentItem(3);
        fillAndSave(form, "Ana", -4, "16");

        onTop(main, ChooseDrugFragment.class);
        // Index 2 is the first child card. Indices 0 and 1 open the two drug calculators, as
        // DoseTest shows.
        assertEquals("Ana", ((TextView) cell(main, 2).findViewById(R.id.tv_child_name)).getText().toString());
        Child ana = db().getAllActiveChilds().get(0);
        assertEquals("av-3", ana.getAvatarPresetImage());
        // Both doses follow from the 16 kg weight: 16 / 4 = 4.0 ml of ibuprofen and 16 × 0.375 =
        // 6.0 ml of paracetamol. The same quarter and three-eighths ratios hold for the 10, 18 and
        // 20 kg children below.
        assertEquals(4.0f, ana.getIbuprofenoDosage(), 0.001f);
        assertEquals(6.0f, ana.getParacetamolDosage(), 0.001f);
        // uploaded with its photo, which comes back under the server's name
        waitFor("the photo back from the server", () -> new File(db().getChild(ana.get_syncID()).getFinalPhotoPath(main)).isFile());
    }

    @Test
    public void childFormRefusesEmptyNameFutureBirthAndWeightOutOf0To200() {
        MainActivity main = startMain();
        drawer(main, 0);
        AddKidFragment form = onTop(main, AddKidFragment.class);
        // Each row is name, years from now and weight. The rows are an empty name, a birth date
        // one year ahead, weights of 0 and 201 at the range ends, and a weight of "." that is not
        // a number.
        String[][] refused = {{"", "-2", "12"}, {"Rui", "1", "12"}, {"Rui", "-2", "0"}, {"Rui", "-2", "201"}, {"Rui", "-2", "."}};
        for (String[] input : refused) {
            // Counting toasts before each attempt proves that every refused input raises exactly
            // one new toast, not just that some toast exists.
            int toasts = ShadowToast.shownToastCount();
            fillAndSave(form, input[0], Integer.parseInt(input[1]), input[2]);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(main.getString(R.string.invalid_values), ShadowToast.getTextOfLatestToast());
        }
        // Lets any posted save or navigation run, so the checks below see the final state and not
        // one that is still pending.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, db().countChilds());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AddKidFragment);
    }

    @Test
    public void dashboardCardsKeepTheirDraggedOrderAndOpenTheProfile() {
        // The children are stored before the activity is built, so the dashboard shows them from
        // its first load.
        addChild("Ana", 12, 3);
        addChild("Bia", 14, 4);
        addChild("Caio", 20, 6);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = app.get();
        // The stored last-sync time turns positive once the sync at start has finished. Waiting
        // for it keeps that sync from rewriting the order while the drag runs.
        waitFor("the start's sync", () -> main.getSharedPreferences(MediKidConfig.SETTING_FILE, 0).getLong(MediKidConfig.SETTING_LAST_SYNC_DATE, 0) > 0);
        // Index 4 is the third child card, the last one of the three.
        assertEquals("Caio", ((TextView) cell(main, 4).findViewById(R.id.tv_child_name)).getText().toString());
        // with two children or more the drag tip shows once; tapping it takes it off the dashboard
        View tip = main.findViewById(R.id.rl_tooltip_wrapper);
        assertEquals(View.VISIBLE, tip.getVisibility());
        main.findViewById(R.id.tooltip_draganddrop).performClick();
        assertNull(tip.getParent());

        // a long press picks the first card up (ItemTouchHelper.startDrag), dragged onto the second one
        RecyclerView rv = main.findViewById(R.id.recycler_view);
        // The first two child cards: Ana is dragged from position 2 onto Bia at position 3.
        View from = cell(main, 2), to = cell(main, 3);
        ItemTouchHelper helper = null;
        // ItemTouchHelper attaches itself to the RecyclerView as an item decoration, which is how
        // the test finds it without other access. The test needs one to be attached.
        for (int i = 0; i < rv.getItemDecorationCount(); i++)
            if (rv.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) rv.getItemDecorationAt(i);
        // A down event at the card's centre comes before startDrag, so the helper has a touch
        // point to measure the later moves from.
        touch(rv, MotionEvent.ACTION_DOWN, from, 0);
        helper.startDrag(rv.getChildViewHolder(from));
        // The moves land at the target card's centre plus 10, 20 and 30 px, so the dragged card
        // crosses over it and the two swap.
        for (int dx = 10; dx < 40; dx += 10) touch(rv, MotionEvent.ACTION_MOVE, to, dx);
        touch(rv, MotionEvent.ACTION_UP, to, 30);

        // The swap must already be in storage, read through a new helper, before the app is left
        // and reopened.
        ArrayList<Child> stored = db().getAllActiveChilds();
        assertEquals("Bia", stored.get(0).getName());
        assertEquals("Ana", stored.get(1).getName());

        // the user leaves the app and comes back: the dashboard reloads the stored order
        app.pause().stop().start().resume();
        assertEquals("Bia", ((TextView) cell(main, 2).findViewById(R.id.tv_child_name)).getText().toString());
        assertEquals("Ana", ((TextView) cell(main, 3).findViewById(R.id.tv_child_name)).getText().toString());
        cell(main, 3).performClick();
        KidProfileFragment profile = onTop(main, KidProfileFragment.class);
        // The profile is opened for the card tapped, and the child's sync id is passed as the
        // "child_id" argument.
        assertEquals(stored.get(1).get_syncID(), profile.getArguments().getString("child_id"));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void profileShowsChildAndEpisodesAndPullToRefreshSyncsIt() throws ReflectiveOperationException {
        MainActivity main = startMainSynced();
        Child leo = addChild("Leo", 18, 5);
        DatabaseHelper db = db();
        // The two dates give a closed episode that lasted from a week ago until an hour ago, and
        // an open one started an hour ago with no end.
        Date hourAgo = new Date(System.currentTimeMillis() - 3600000), weekAgo = new Date(System.currentTimeMillis() - 7 * 86400000L);
        db.createEpisode(new Episode(leo.get_syncID(), 2, 1, weekAgo, hourAgo, 1, leo.get_syncID() + "-dor", 1, 0));
        String fever = db.createEpisode(new Episode(leo.get_syncID(), 1, 0, hourAgo, null, 1, leo.get_syncID() + "-febre", 1, 0));
        db.createRecord(new Record(1, leo.get_syncID(), fever, null, 0, 38.5f, false, hourAgo, 1, 1, fever + "-1", 1, 0));
        // Pointing the child at the open fever episode makes it the current episode shown at the
        // top of the profile.
        leo.setEpisodeSyncID(fever);
        db.updateChild(leo);
        // back on the dashboard, the new card is there
        drawer(main, 4);
        // Going to another screen and back reloads the dashboard, so the card of the child added
        // after start shows up.
        onTop(main, AdviceListFragment.class);
        main.getSupportFragmentManager().popBackStack();
        onTop(main, ChooseDrugFragment.class);
        cell(main, 2).performClick();

        View v = onTop(main, KidProfileFragment.class).getView();
        assertEquals("5 anos", text(v, R.id.tv_age_value));
        assertEquals("18 Kg", text(v, R.id.tv_weight_value));
        // From Leo's 18 kg: 18 / 4 = 4.5 ml of ibuprofen and 18 × 0.375 = 6.75 ml of paracetamol.
        assertEquals("4.5 ml", text(v, R.id.tv_ibup_dosage));
        assertEquals("6.75 ml", text(v, R.id.tv_parac_dosage));
        assertEquals("Febre", text(v, R.id.tv_episode_name));
        assertEquals("38.5\u00ba", text(v, R.id.tv_fever_value));
        ListView list = v.findViewById(R.id.lv_items);
        // Six rows are expected, matching the list layout that EpisodeRecordsTest describes. They
        // are the open episode's caps around its one reading, the history header, and then both
        // episodes.
        int[] types = {4, 3, 5, 1, 2, 2};
        assertEquals(types.length, list.getAdapter().getCount());
        for (int i = 0; i < types.length; i++)
            assertEquals(types[i], ((EpisodeRecordAdapter.EpisodeRecordItem) list.getAdapter().getItem(i)).type);

        SwipeRefreshLayout swipe = v.findViewById(R.id.sw_items);
        // The pull runs at the layout's horizontal middle and goes from y 10 to 600 in 40 px
        // steps, which is far enough to start a refresh.
        touch(swipe, MotionEvent.ACTION_DOWN, 10);
        for (int y = 40; y <= 600; y += 40) touch(swipe, MotionEvent.ACTION_MOVE, y);
        touch(swipe, MotionEvent.ACTION_UP, 600);
        assertTrue(swipe.isRefreshing());
        // the spinner's animation end hands the pull to the app's listener; Robolectric never ends it, so the test does
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // the sync writes the child before its episodes
        waitFor("the child and its episode on the server", () -> db().getChild(leo.get_syncID()).getSyncStatus() == 0
                && db().getEpisode(fever).getSyncStatus() == 0);
        // The spinner stops only once the sync started by the listener reports back, so this wait
        // runs after the sync status checks.
        waitFor("the spinner to stop", () -> !swipe.isRefreshing());

        // a child under 3 months: the red alert shows instead of the dose panels and start buttons
        addChild("Rui", 4.2f, 0);
        // Pops the profile to get back to the dashboard, where Rui's card follows Leo's at index
        // 3.
        main.getSupportFragmentManager().popBackStack();
        onTop(main, ChooseDrugFragment.class);
        cell(main, 3).performClick();
        View baby = onTop(main, KidProfileFragment.class).getView();
        // Rui's age of 0 puts him under the 3 month limit, so the profile shows the alert text
        // instead of any dose.
        assertEquals("Em caso de febre ou dor contacte o seu médico.", text(baby, R.id.tv_alert_msg));
        assertFalse(baby.findViewById(R.id.tv_start_fever_ep_btn).isShown());
    }

    @Test
    public void editedWeightRecomputesTheDosesAndADeletedChildLeavesTheDashboard() {
        // The child is stored before start, so the editor opens on data from the database.
        Child eva = addChild("Eva", 10, 3);
        MainActivity main = startMainSynced();
        AddKidFragment form = tab(openEditor(main), AddKidFragment.class);
        // The weight field is filled from the stored 10 kg.
        assertEquals("10", text(form.getView(), R.id.et_weight));
        ((EditText) form.getView().findViewById(R.id.et_weight)).setText("20");
        ((EditText) form.getView().findViewById(R.id.et_name)).setText("Eva Maria");
        form.getView().findViewById(R.id.btn_save).performClick();

        View profile = onTop(main, KidProfileFragment.class).getView();
        assertEquals("Eva Maria", text(main.getSupportActionBar().getCustomView(), R.id.ab_text));
        assertEquals("20 Kg", text(profile, R.id.tv_weight_value));
        // The doses are recomputed from the new 20 kg: 20 / 4 = 5.0 ml and 20 × 0.375 = 7.50 ml.
        // Paracetamol is shown with two decimals and ibuprofen with one.
        assertEquals("5.0 ml", text(profile, R.id.tv_ibup_dosage));
        assertEquals("7.50 ml", text(profile, R.id.tv_parac_dosage));
        Child stored = db().getChild(eva.get_syncID());
        assertEquals(5.0f, stored.getIbuprofenoDosage(), 0.001f);
        // The recomputed doses are stored as well as shown, so they do not change when the profile
        // is reloaded.
        assertEquals(7.5f, stored.getParacetamolDosage(), 0.001f);

        shadowOf(main).clickMenuItem(R.id.edit_kid_ab_btn);
        onTop(main, KidProfileEditFragment.class);
        // Delete asks for confirmation in an AlertDialog, and the positive button confirms it.
        shadowOf(main).clickMenuItem(R.id.delete_kid_ab_confirm_btn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        onTop(main, ChooseDrugFragment.class);
        assertEquals("Eva Maria " + main.getString(R.string.was_removed), ShadowToast.getTextOfLatestToast());
        // After the delete, nothing at index 2 holds a child name, so no child card is left.
        assertNull(cell(main, 2).findViewById(R.id.tv_child_name));
        // The deleted child's row is kept and marked inactive rather than removed.
        assertEquals(0, db().getChild(eva.get_syncID()).getActive());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recycledCardOfAChildWithoutPhotoDropsThePreviousChildsPhoto() throws IOException {
        Child ana = addChild("Ana", 12, 3);
        addChild("Bia", 14, 4);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = app.get();
        waitFor("the start's sync", () -> main.getSharedPreferences(MediKidConfig.SETTING_FILE, 0).getLong(MediKidConfig.SETTING_LAST_SYNC_DATE, 0) > 0);
        // Ana gets a photo; the dashboard shows it when the user comes back to the app
        giveRedPhoto(ana);
        db().updateChild(ana);
        // Leaving and coming back reloads the dashboard, so Ana's card binds her new photo.
        app.pause().stop().start().resume();
        ImageView photo = cell(main, 2).findViewById(R.id.iv_child_photo);
        assertTrue(isRed(photo));

        // scrolling binds Ana's card to Bia, who has no photo
        RecyclerView rv = main.findViewById(R.id.recycler_view);
        // Binding Bia's item at position 3 onto the holder that shows Ana at position 2 does what
        // scrolling does when it recycles a card. The same ImageView must then lose Ana's photo.
        rv.getAdapter().bindViewHolder(rv.findViewHolderForAdapterPosition(2), 3);
        assertFalse(isRed(photo));
    }

    static boolean isRed(ImageView view) {
        // Expects a BitmapDrawable of at least 5 by 5 pixels and reads the pixel at (4, 4).
        return isRed(((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(4, 4));
    }

    @Test
    public void weightTypedWithADecimalCommaIsSavedWithItsDoses() {
        MainActivity main = startMain();
        drawer(main, 0);
        fillAndSave(onTop(main, AddKidFragment.class), "Rui", -4, "12,5");
        onTop(main, ChooseDrugFragment.class);
        Child rui = db().getAllActiveChilds().get(0);
        // The comma is taken as a decimal point: 12.5 kg / 4 = 3.125 ml of ibuprofen.
        assertEquals(3.125f, rui.getIbuprofenoDosage(), 0.001f);
    }

    @Test
    public void profileWithoutItsEpisodeShowsTheStartButtonsAndACardWhoseChildWentClosesItsProfile() {
        Child ana = addChild("Ana", 12, 3), leo = addChild("Leo", 18, 5);
        MainActivity main = startMainSynced();
        // Leo's current episode is not on the phone
        leo.setEpisodeSyncID(leo.get_syncID() + "-febre");
        db().updateChild(leo);
        cell(main, 3).performClick();
        View v = onTop(main, KidProfileFragment.class).getView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.ll_btns_no_episode).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.ll_current_episode).getVisibility());

        // Ana's card still shows when her child is gone from the phone (as a change of owner deletes it)
        main.getSupportFragmentManager().popBackStack();
        onTop(main, ChooseDrugFragment.class);
        // Removes Ana from the phone while her card is still on screen. Tapping the card then
        // leads back to the dashboard instead of a profile.
        db().changeShareOwner(ana.get_syncID());
        cell(main, 2).performClick();
        // Lets the app's posted navigation and reload run before the dashboard is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Leo's name is the first child name found in the reloaded list, so Ana's card is gone.
        assertEquals("Leo", text(onTop(main, ChooseDrugFragment.class).getView().findViewById(R.id.recycler_view), R.id.tv_child_name));
    }

    static void touch(View view, int action, int y) {
        // The down time and event time are the same, and the last argument sets no meta state.
        long now = SystemClock.uptimeMillis();
        // x is the view's horizontal middle and y is given in the view's own coordinates.
        MotionEvent e = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(e);
        // Returns the event to MotionEvent's pool once it has been dispatched.
        e.recycle();
    }

    static void touch(View parent, int action, View at, int dx) {
        long now = SystemClock.uptimeMillis();
        // getLeft and getTop are relative to the parent, so the point is the child's centre in the
        // parent's coordinates, moved dx px to the right.
        MotionEvent e = MotionEvent.obtain(now, now, action, at.getLeft() + at.getWidth() / 2f + dx, at.getTop() + at.getHeight() / 2f, 0);
        parent.dispatchTouchEvent(e);
        e.recycle();
    }
}
