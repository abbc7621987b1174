/*
 * Dashboard that lists the active child profiles in a two-column grid and lets the user reorder
 * them by dragging. When the view is built, it closes any child's open episode whose last record
 * is more than 24 hours from now, then reloads the children. onResume reloads the same list in
 * place and shows the drag tip once, when there are at least two children. Each move swaps two
 * children, numbers every child from 1 in the new order, flags it for sync and saves it. The
 * fragment listens on EventBus from onCreate to onDestroy, and removes the tip wrapper when a
 * CloseDragAndDropTooltip event arrives.
 */
package pt.taltero.medikids.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pt.mitebex.febreidor.R;
import pt.taltero.lib.util.views.ViewInitializer;
import pt.taltero.medikids.MainActivity;
import pt.taltero.medikids.adapters.RecViewDashAdapter;
import pt.taltero.medikids.app.AppEvents;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.models.Child;
import pt.taltero.medikids.models.Episode;
import pt.taltero.medikids.models.Record;
import pt.taltero.medikids.util.UtilAnalytics;
import pt.taltero.medikids.views.TooltipView;

public class ChooseDrugFragment extends BaseFragment {

    RecyclerView recyclerView;
    RecyclerView.Adapter mAdapter;
    DatabaseHelper db;
    ArrayList<Child> childList;
    /**
     * Looked up in initializeViews; the shown code does not use it after that.
     */
    TooltipView tooltipDragAndDrop;
    RelativeLayout rlTooltip;




    private static final String TAG = "ChooseDrugFragment";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the subscription covers the whole
        // fragment lifetime and not just its view.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    // After tips are shown
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AppEvents.CloseDragAndDropTooltip event) {
        ViewGroup parent = (ViewGroup)rlTooltip.getParent();
        // Removes the tip wrapper from the layout altogether, rather than only hiding it.
        parent.removeView(rlTooltip);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.choose_drug_fragment, container, false);

        // screen tracking
        UtilAnalytics.sendScreenView(parent_activity, UtilAnalytics.STATS_SCREEN_DASHBOARD);

        initializeStuff(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)parent_activity).getDrawerToggle().setDrawerIndicatorEnabled(true);
        ((MainActivity)parent_activity).getDrawerToggle().setHomeAsUpIndicator(R.drawable.ic_menu_24px);
        ((MainActivity)parent_activity).getDrawerToggle().syncState();

        // mAdapter is first set in initializeViews, which runs from onCreateView before the first
        // onResume.
        if(mAdapter != null) {
            db = new DatabaseHelper(getActivity().getApplicationContext());
            // Cleared and refilled rather than reassigned, so childList stays the same list object
            // that was passed to RecViewDashAdapter.
            childList.clear();
            childList.addAll(db.getAllActiveChilds());
            db.closeDB();


            // check if to show dnd tips
            final SharedPreferences settings = parent_activity.getSharedPreferences(MediKidConfig.SETTING_FILE, Activity.MODE_PRIVATE);
            boolean tip_already_shown = settings.getBoolean(MediKidConfig.SETTING_USER_DRAG_DASHBOARD_TIP_ALREADY_SHOWN, false);
            // The tip appears at most once, because the flag is saved the moment it is shown. With
            // fewer than two children there is nothing to reorder, so the flag stays false and the
            // tip can appear later.
            if(!tip_already_shown && childList.size() >= 2) {
                rlTooltip.setVisibility(View.VISIBLE);
                // commit writes the flag synchronously, before this method returns.
                settings.edit().putBoolean(MediKidConfig.SETTING_USER_DRAG_DASHBOARD_TIP_ALREADY_SHOWN, true).commit();
            } else {
                rlTooltip.setVisibility(View.GONE);
            }


            mAdapter.notifyDataSetChanged();
        }

    }

    private void initializeStuff(View view) {

        initializeViews(view);
    }



    private void initializeViews(View view) {

        ViewInitializer vi = new ViewInitializer(view);

        setActionBarImage(R.drawable.brandnamewhite);
        setActionBarColor(R.color.actionbar);


        db = new DatabaseHelper(getActivity().getApplicationContext());
        childList = db.getAllActiveChilds();

        // check if to close episodes, as troca de turno and is with close > 24 hours
        Date currentDate = new Date();
        boolean is_some_episode_closed = false;
        for(Child c : childList){
            String episodeSyncID = c.getEpisodeSyncID();
            if(!TextUtils.isEmpty(episodeSyncID)) {
                Record lastRecord = db.getLastRecordOfEpisode(episodeSyncID);
                // The two times are compared in whole seconds and the difference is taken as
                // absolute, so a last record dated in the future also counts. For example, a
                // record 25 hours old gives 90000 seconds, which is over 86400, and its episode is
                // closed. A record exactly 24 hours old is not closed.
                if(lastRecord != null && (Math.abs(lastRecord.getDate().getTime() / 1000L - currentDate.getTime() / 1000L) > 24 * 60 * 60)) {
                    db.closeEpisode(episodeSyncID);
                    is_some_episode_closed = true;
                }
            }
        }
        if(is_some_episode_closed) {
            // reload childlist if some episode is closed
            childList = db.getAllActiveChilds();
        }

        // The connection is closed here; onResume and onMove each open their own DatabaseHelper.
        db.closeDB();


        rlTooltip = (RelativeLayout) view.findViewById(R.id.rl_tooltip_wrapper);


        tooltipDragAndDrop = (TooltipView) view.findViewById(R.id.tooltip_draganddrop);


        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mAdapter = new RecViewDashAdapter(childList, parent_activity);
        recyclerView.setAdapter(mAdapter);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 4 takes the full row
                if (mAdapter.getItemViewType(position) == RecViewDashAdapter.VIEW_TOOLTIP) {
                    return 2;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);



        // Configuração do drag and drop por itemtouch helper
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, 0) {
            // Funçao que trata do movimento
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

                final int fromPos = viewHolder.getAdapterPosition();
                final int toPos = target.getAdapterPosition();

                // Adapter positions 0 and 1 are not children. Children sit at positions 2 to
                // size+1, so a child's list index is its adapter position minus 2. For example,
                // with 3 children they sit at 2, 3 and 4, and maxPosition is 5.
                int minPosition = 2;
                int maxPosition = childList.size()+2;

                Log.d(TAG, "onMove: From: " + fromPos + " / To: " + toPos);
                Log.d(TAG, "onMove: Min: " + minPosition + " / Max: " + maxPosition);

                // check if boundaries are obeyed, if not, cancel move
                if(fromPos < minPosition ||
                        toPos < minPosition ||
                        fromPos >= maxPosition ||
                        toPos >= maxPosition)
                {
                    return false;
                }

                // Ajustes da listachilds de maneria a que contenha os itens face ao drag and drop
                // Util em termos de alterar efetivamente os itens, lista de gaveta e etc
                Collections.swap(childList, fromPos-2, toPos-2);

                // Swaps fisicamente os items
                recyclerView.getAdapter().notifyItemMoved(fromPos, toPos);

                DatabaseHelper db = new DatabaseHelper(getActivity().getApplicationContext());

                // Every child is renumbered from 1 in the new order, flagged for sync and saved on
                // each move. For example, dragging the second of three children to the front saves
                // positions 1, 2 and 3 for the new order.
                int i = 1;
                for(Child c : childList) {
                    c.setPosition(i++);
                    c.setSyncStatus(Episode.SYNC_STATUS_NEED_SYNCHING);
                    Log.d(TAG, "onMove: " + c.getName() + " :: " + c.getPosition());
                    db.updateChild(c);
                }

                db.closeDB();

                return false;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                Log.d(TAG, "getMovementFlags: " + viewHolder.getAdapterPosition());

                int minPosition = 2;
                int maxPosition = childList.size()+2;
                int currentPosition = viewHolder.getAdapterPosition();

                // makeFlag with ACTION_STATE_IDLE grants no drag or swipe flags, so items in front
                // of the children cannot be picked up.
                if(currentPosition < minPosition) {
                    Log.d(TAG, "getMovementFlags: Cancel below 2: " + viewHolder.getAdapterPosition());
                    return makeFlag(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
                }
                // Items after the last child cannot be dragged either.
                if(currentPosition >= maxPosition) {
                    Log.d(TAG, "getMovementFlags: Cancel above " + maxPosition + ": " + viewHolder.getAdapterPosition());
                    return makeFlag(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
                }

                // For child rows this returns the flags given to the SimpleCallback constructor:
                // drag up, down, start and end, and no swipe.
                return super.getMovementFlags(recyclerView, viewHolder);
            }

            // Funçao que trata do 'swipe' (não usado)
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        // Attaching starts touch handling on the grid, which calls getMovementFlags and onMove
        // above.
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }
}
