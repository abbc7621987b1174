package pt.taltero.medikids;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;

import org.robolectric.RuntimeEnvironment;

import pt.mitebex.febreidor.R;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.fragments.KidProfileFragment;
import pt.taltero.medikids.fragments.RecordPainFragment;
import pt.taltero.medikids.models.Child;
import pt.taltero.medikids.models.Episode;
import pt.taltero.medikids.models.Record;

/**
 * The child's profile as a user reaches it: the app starts on the dashboard, the child's card
 * opens the profile; from there its buttons, list rows, dialogs and menus.
 */
public abstract class ProfileScreens extends AppTest {

    static final long HOUR = 3600_000L;

    MainActivity main;
    final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    Fragment top() {
        return top(main);
    }

    <T extends Fragment> T waitTop(Class<T> type) {
        return onTop(main, type);
    }

    View view(int id) {
        return top().getView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    void tap(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app and taps the first child's card (dashboard position 2). */
    KidProfileFragment openProfile() {
        main = startMain();
        RecyclerView rv = (RecyclerView) view(R.id.recycler_view);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        rv.findViewHolderForAdapterPosition(2).itemView.performClick();
        return waitTop(KidProfileFragment.class);
    }

    /** The profile's "dor" button, then the pain form filled in; returns the form (not yet sent). */
    RecordPainFragment fillPain(String dose, String hours, String days) {
        tap(R.id.tv_start_pain_ep_btn);
        RecordPainFragment form = waitTop(RecordPainFragment.class);
        if (dose != null) type(R.id.et_dose, dose);
        type(R.id.et_horas, hours);
        type(R.id.et_dias, days);
        return form;
    }

    /** A pain episode started from the profile; back on the new profile screen. */
    KidProfileFragment startPain(String dose, String hours, String days) {
        fillPain(dose, hours, days);
        tap(R.id.tv_register_btn);
        return waitTop(KidProfileFragment.class);
    }

    /** Taps row position of the list with id listId on the top screen. */
    void tapRow(int listId, int position) {
        ListView list = (ListView) view(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Text of row position of the list with id listId, as its adapter draws it. */
    String rowText(int listId, int position, int textId) {
        ListView list = (ListView) view(listId);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    /** The text field of the latest dialog. */
    EditText field() {
        return find(dialog().getWindow().getDecorView(), EditText.class);
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Data a phone already holds: an episode of type (fever or pain) started startedHoursAgo
     * hours ago, closed when closed, with a temperature of 38.5 and a take of ibuprofen 3 ml
     * an hour after its start. An open episode becomes the child's current one.
     */
    Episode storeEpisode(Child child, int type, double startedHoursAgo, boolean closed) {
        long start = System.currentTimeMillis() - (long) (startedHoursAgo * HOUR);
        Episode e = new Episode();
        e.setChildSyncID(child.get_syncID());
        e.setType(type);
        e.setTitle(type == MediKidConfig.EPISODE_TYPE_FEVER ? "Febre" : "Dor");
        e.setStartDate(new Date(start));
        if (closed) e.setEndDate(new Date(start + 2 * HOUR));
        e.set_syncID(MediKidConfig.generateUUID());
        db.createEpisode(e);
        if (!closed) {
            child.setEpisodeSyncID(e.get_syncID());
            db.updateChild(child);
        }
        db.createRecord(record(child, e.get_syncID(), MediKidConfig.RECORD_TYPE_MEASURE, 0, 38.5f, new Date(start)));
        db.createRecord(record(child, e.get_syncID(), MediKidConfig.RECORD_TYPE_TAKE, 1, 3f, new Date(start + HOUR)));
        return e;
    }

    /** A record of the episode as the phone stores it, not yet sent; a measure is axilar. */
    static Record record(Child child, String episodeSyncID, int type, int drug, float value, Date date) {
        Record r = new Record();
        r.setChildSyncID(child.get_syncID());
        r.setEpisodeSyncID(episodeSyncID);
        r.setRecordType(type);
        r.setDrugID(drug);
        r.setValue(value);
        r.setFeverMeasureType(type == MediKidConfig.RECORD_TYPE_MEASURE ? 1 : 0);
        r.setDate(date);
        r.setActive(1);
        r.setSyncStatus(1);
        r.set_syncID(MediKidConfig.generateUUID());
        return r;
    }
}
