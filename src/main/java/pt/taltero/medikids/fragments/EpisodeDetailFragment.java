/*
 * Shows the active records of one episode in a list, titled with the episode's type and start
 * date, and offers deleting the whole episode. onCreate reads the child, the episode and its
 * active records through a DatabaseHelper and closes it. onCreateView hands those records to a
 * RecordListAdapter, so the list shows the state as it was when the fragment was created. The
 * delete menu item asks for confirmation. It then logs an analytics action with the number of
 * active records, deletes the episode, starts a RequestManager and pops the fragment.
 */
package pt.taltero.medikids.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import pt.mitebex.febreidor.R;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.UtilViews;
import pt.taltero.lib.util.views.ViewInitializer;
import pt.taltero.medikids.adapters.RecordListAdapter;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.http.RequestManager;
import pt.taltero.medikids.models.Child;
import pt.taltero.medikids.models.Episode;
import pt.taltero.medikids.models.Record;
import pt.taltero.medikids.util.UtilAnalytics;

public class EpisodeDetailFragment extends BaseFragment {

    private static String TAG = "EpisodeDetailFragment";

    /**
     * Bundle keys written by newInstance and read in onCreate.
     */
    public static String ARG_CHILD_ID = "child_id";
    public static String ARG_EPISODE_ID = "episode_id";

    ListView lvItems;
    Child child;
    Episode episode;
    DatabaseHelper db;
    /**
     * Loaded once in onCreate and passed to the adapter; not reloaded later.
     */
    ArrayList<Record> records;

    public static EpisodeDetailFragment newInstance(String childSyncID, String episodeSyncID) {
        EpisodeDetailFragment fragment = new EpisodeDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CHILD_ID, childSyncID);
        args.putString(ARG_EPISODE_ID, episodeSyncID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        UtilAnalytics.sendScreenView(parent_activity, UtilAnalytics.STATS_SCREEN_EPISODE_DETAIL);
        Bundle args = getArguments();
        String episodeSyncID = args.getString(ARG_EPISODE_ID);
        String childSyncID = args.getString(ARG_CHILD_ID);
        db = new DatabaseHelper(getActivity().getApplicationContext());
        child = db.getChild(childSyncID);
        episode = db.getEpisode(episodeSyncID);
        records = db.getActiveRecordsForEpisode(episodeSyncID);
        // The helper is closed straight after loading. From here the data lives in the fields
        // above.
        db.closeDB();
        // For an unknown episode ID this logs, pops the back stack and returns before the title is
        // set.
        if (episode == null) {
            Log.e(TAG, "Invalid episode id");
            getFragmentManager().popBackStack();
            return;
        }
        // Title date is day.month.four-digit-year with dots, prefixed by the episode type text.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        String dateString = dateFormat.format(episode.getStartDate());
        String title = episode.getTypeAsString(parent_activity) + ": " + dateString;
        setActionBarTitle(title);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_episode_detail, container, false);
        ViewInitializer vi = new ViewInitializer(view);
        // Adapter gets the child and the records loaded in onCreate.
        RecordListAdapter adapter = new RecordListAdapter(parent_activity, child, records);

        lvItems = (ListView) vi.get(R.id.lv_items);
        lvItems.setAdapter(adapter);
        return view;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The delete item comes from this menu resource and is handled by its ID below.
        inflater.inflate(R.menu.fragment_episode_detail, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_delete) {
            UtilViews.showYesNoDialog(parent_activity, "Apagar episódio?", "Tem a certeza que pretende apagar o episódio?", "Sim", "Cancelar",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Counted before deleting, so analytics receives the number of
                                // active records the episode had.
                                int recordsCount = db.getActiveRecordsForEpisode(episode.get_syncID()).size();
                                // Pain episodes are logged as pain deletions; every other type is
                                // logged as a fever deletion.
                                if (episode.getType() == MediKidConfig.EPISODE_TYPE_PAIN)
                                    UtilAnalytics.trackAction(getActivity(), UtilAnalytics.STATS_ACTIONS_PAIN_DELETE,
                                            UtilAnalytics.STATS_ACTIONS_CATEGORY_PAIN, child.get_syncID(), recordsCount);
                                else
                                    UtilAnalytics.trackAction(getActivity(), UtilAnalytics.STATS_ACTIONS_FEVER_DELETE,
                                            UtilAnalytics.STATS_ACTIONS_CATEGORY_FEVER, child.get_syncID(), recordsCount);

                                // Deletes, then closes the helper, starts a sync request, closes
                                // the dialog, leaves the screen and confirms with a toast.
                                db.deleteEpisode(episode);
                                db.closeDB();
                                new RequestManager(parent_activity).execute();
                                dialog.dismiss();
                                parent_activity.getSupportFragmentManager().popBackStack();
                                Toast.makeText(parent_activity, "Episódio apagado", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                // On any exception only an error toast is shown; the fragment
                                // stays on screen.
                                Toast.makeText(parent_activity, "Ocorreu um erro ao apagar o episódio", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
