/*
 * Shows a child's profile for editing as two tabs that cannot be swiped, a profile form and a
 * dosage page, and offers deleting the child from the action bar. The child is loaded by ID in
 * onCreate, and the inner adapter builds both tab pages from its sync ID. The fragment listens on
 * the default EventBus only between onStart and onStop, and closes itself when the profile form
 * posts a save event. Deleting goes through a confirmation dialog that removes the child locally,
 * returns to the drug-choice screen and starts a server request.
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pt.mitebex.febreidor.R;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.http.RequestManager;
import pt.taltero.medikids.models.Child;
import pt.taltero.medikids.util.UtilAnalytics;
import pt.taltero.mvlib.activity.MVActivity;

public class KidProfileEditFragment extends BaseFragment {

    private Child child;
    /**
     * Bundle key shared by newInstance and onCreate for the child ID.
     */
    private static final String ARG_CHILD_ID = "child_id";
    KidProfileTabAdapter tabAdapter;
    ViewPager2 viewPager;
    private DatabaseHelper db;
    public KidProfileEditFragment() {
        // Required empty public constructor
    }


    public static KidProfileEditFragment newInstance(String child_id) {
        KidProfileEditFragment fragment = new KidProfileEditFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_CHILD_ID, child_id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            db = new DatabaseHelper(getActivity().getApplicationContext());
            String child_id = getArguments().getString(ARG_CHILD_ID);
            child = db.getChild(child_id);
            db.closeDB();
        }
        // These inherited fields are assigned before the action-bar calls that follow them.
        parent_activity = (MVActivity) getActivity();
        action_bar = parent_activity.getSupportActionBar();
        // Without this flag the framework never calls onCreateOptionsMenu, and the delete action
        // would not appear.
        setHasOptionsMenu(true);
        setActionBarColor(R.color.actionbar);
        setActionBarTitle("Editar");

        UtilAnalytics.sendScreenView(parent_activity, UtilAnalytics.STATS_SCREEN_PROFILE_EDIT);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with unregister in onStop, so save events arrive only while the
        // fragment is started; EventBus rejects registering the same subscriber twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_kid_profile_edit, container, false);
        return v;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        tabAdapter = new KidProfileTabAdapter(this);
        viewPager = view.findViewById(R.id.pager);
        viewPager.setAdapter(tabAdapter);
        // Swiping is disabled, so the pages change only when a tab is tapped.
        viewPager.setUserInputEnabled(false);

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        // Any position other than 0 is labelled as the dosage tab, which matches the adapter's two
        // pages.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                        if (position==0){
                            tab.setText("Perfil");
                        } else {
                            tab.setText("Dosagens");
                        }

                    }
                }
        );
        // The tabs are created and kept in step with the pager only once the mediator is attached.
        tabLayoutMediator.attach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added by the activity or other fragments, so the delete
        // action is the only item this screen shows.
        menu.clear();
        MenuItem delete_kid = menu.add(Menu.NONE, R.id.delete_kid_ab_confirm_btn, 1, R.string.delete_kid_ab_confirm_btn);
        delete_kid.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        delete_kid.setIcon(R.drawable.ic_delete_24px);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.delete_kid_ab_confirm_btn) {
            // Only shows the confirmation; the child is deleted solely if the user picks the
            // positive button.
            AlertDialog alert = deleteChildDialog(child, child.getName());
            alert.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private AlertDialog deleteChildDialog(Child child, String child_name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parent_activity)
                .setTitle("Apagar perfil?")
                .setMessage("Tem a certeza que quer remover o perfil da app?")
                .setPositiveButton("Sim",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // A fresh helper is opened for the delete and closed straight
                                // after, independent of the one used in onCreate.
                                db = new DatabaseHelper(getActivity().getApplicationContext());
                                db.deleteChild(child);
                                db.closeDB();
                                dialog.dismiss();
                                Toast.makeText(getActivity().getApplicationContext(), child_name +
                                        " " + getResources().getString(R.string.was_removed), Toast.LENGTH_SHORT).show();
                                //Return to Main Menu
                                Fragment chooseDrugFragment = new ChooseDrugFragment();
                                FragmentManager fragmentManager = getFragmentManager();
                                // Removes the top two back-stack entries before pushing the
                                // drug-choice screen, so Back from there does not lead into the
                                // deleted child's screens.
                                fragmentManager.popBackStack();
                                fragmentManager.popBackStack();
                                fragmentManager.beginTransaction().replace(R.id.content_frame, chooseDrugFragment).addToBackStack(MediKidConfig.CHOOSE_DRUG_FRAGMENT_TAG).commit();

                                UtilAnalytics.trackAction(parent_activity,"Child removed", "Child", "<NAME>");

                                // Try to send data to server
                                RequestManager rmr = new RequestManager(parent_activity);
                                rmr.execute();


                                UtilAnalytics.trackAction(getActivity(), UtilAnalytics.STATS_ACTIONS_CHILD_DELETE, UtilAnalytics.STATS_ACTIONS_CATEGORY_CHILD, child.get_syncID());

                            }
                        })
                .setNegativeButton("Não",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog dialog = builder.create();
        return dialog;
    }

    /**
     * Delivered on the main thread because it changes the fragment back stack; popping returns to
     * the screen beneath this editor.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AddKidFragment.KidProfileSaveEvent event) {
        getFragmentManager().popBackStack();
    }


    /**
     * Builds the two tab pages on demand; FragmentStateAdapter keeps their state across page
     * changes.
     */
    public class KidProfileTabAdapter extends FragmentStateAdapter {

        public KidProfileTabAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public Fragment createFragment(int position) {
            Fragment f;
            if (position==0){
                // Position 0 is the profile form, opened with mode 1 and the child's sync ID;
                // every other position gets the dosage page.
                f = AddKidFragment.newInstance(1, child.get_syncID());
            } else {
                f = ProfileDosageFragment.newInstance(child.get_syncID());
            }
            return f;
        }

        @Override
        public int getItemCount() {
            // Must stay equal to the number of labels handled in onViewCreated.
            return 2;
        }
    }


}
