/*
 * Lists the people one child's profile is shared with and lets the user create, rename, delete,
 * send, switch on or off, or hand over each share. onCreateView reads the child and its shares
 * from the local database, then binds the list through SharesAdapter and picks the empty or list
 * panel in setUpdatedUI. Creating a share and changing its owner go to the server, and their
 * replies are handled in onPostExecute callbacks. Renames, deletes and switch changes are written
 * locally, marked as needing sync, and then pushed by syncShares. The shares field, the adapter's
 * list and the options menu must be refreshed together after each change.
 */
package pt.taltero.medikids.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pt.mitebex.febreidor.R;
import pt.taltero.lib.util.UtilNetwork;
import pt.taltero.lib.util.UtilViews;
import pt.taltero.lib.util.views.ViewInitializer;
import pt.taltero.mvlib.views.FontTextView;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.http.ChangeOwnerShareRequest;
import pt.taltero.medikids.http.CreateShareRequest;
import pt.taltero.medikids.http.RequestManager;
import pt.taltero.medikids.models.Child;
import pt.taltero.medikids.models.Episode;
import pt.taltero.medikids.models.Share;
import pt.taltero.medikids.util.UtilAnalytics;

/**
 * Needs parent_activity, set up by BaseFragment, for dialogs, toasts and database helpers, and can
 * only be built through newInstance, which supplies the child id.
 */
public class ShareKidFragment extends BaseFragment{

    private static final String TAG = "ShareKidFragment";

    TextView tvShareTotal;
    LinearLayout llEmpty;
    LinearLayout llShares;
    ListView lvShares;
    SharesAdapter adapter;
    /**
     * Loaded in onCreateView and replaced by updateAndNotifyAdapter; the list click handler
     * indexes it by row position, so it must keep the same order as the adapter.
     */
    ArrayList<Share> shares;
    Button btnAdd;
    /**
     * Reassigned to a fresh helper for every query and closed right after, so no connection is
     * held between calls.
     */
    DatabaseHelper db;
    Child child;

    /**
     * Stores the id under "child_id", the key onCreateView reads back, so the two must stay the
     * same.
     */
    public static ShareKidFragment newInstance(String childId){
        ShareKidFragment fragment = new ShareKidFragment();
        Bundle bundle = new Bundle();
        bundle.putString("child_id", childId);
        fragment.setArguments(bundle);
        return fragment;
    }


    public void initializeUI() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds both the empty panel and the list panel; setUpdatedUI shows one and
        // hides the other.
        final View view = inflater.inflate(R.layout.share_kid_first_time, container, false);

        UtilAnalytics.sendScreenView(parent_activity, UtilAnalytics.STATS_SCREEN_SHARE);

        setActionBarTitle("Partilha");
        setActionBarColor(R.color.actionbar);

        // getArguments is only set by newInstance; a fragment built any other way has no arguments
        // here.
        String childId = getArguments().getString("child_id");

        // The child and its shares are both read before the helper is closed, and the shares are
        // keyed by the child's sync id rather than by the id passed in.
        db = new DatabaseHelper(getActivity().getApplicationContext());
        child = db.getChild(childId);
        if (child != null){
            shares = db.getSharesForChild(child.get_syncID());
        }
        db.closeDB();

        // With an unknown child id the fragment removes itself and builds no view. shares stays
        // null on this path, so the menu, which reads it, is only enabled below.
        if (child == null){
            Log.e("debug", "invalid child id");
            getFragmentManager().popBackStack();
            return null;
        }

        setHasOptionsMenu(true);

        // The adapter is built on the shares list itself, so clearing the adapter later also
        // empties that list.
        adapter = new SharesAdapter(shares);

        ViewInitializer initializer = new ViewInitializer(view);
        llEmpty = (LinearLayout) initializer.get(R.id.ll_empty);
        btnAdd = (Button) initializer.get(R.id.btn_add);
        // A null share tells askShareName to create a new share on the server rather than rename
        // one.
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askShareName(null);
            }
        });

        llShares = (LinearLayout) initializer.get(R.id.ll_shares);
        tvShareTotal = (TextView) initializer.get(R.id.tv_share_total);

        lvShares = (ListView) initializer.get(R.id.lv_shares);
        lvShares.setAdapter(adapter);
        lvShares.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i,
                                    long id) {
                final Share share = shares.get(i);

                DialogInterface.OnClickListener optionsListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int option) {
                        // Each option index matches its position in the item arrays below; index 3
                        // only exists when the share's activation status is 1.
                        switch (option){
                            case 0:
                                shareDelete(share);
                                break;
                            case 1:
                                shareEdit(share);
                                break;
                            case 2:
                                shareShare(share);
                                break;
                            case 3:
                                shareChangeOwner(share);
                                break;
                        }
                        dialog.dismiss();
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Opções:");

                // An activation status of 1 adds "Definir responsável" as a fourth option; any
                // other status offers only three.
                if (share.getActivationStatus() == 1){
                    builder.setItems(new CharSequence[]{"Apagar", "Editar nome", "Partilhar", "Definir responsável"}, optionsListener);
                } else {
                    builder.setItems(new CharSequence[]{"Apagar", "Editar nome", "Partilhar"}, optionsListener);
                }

                builder.show();
            }
        });

        // Must run after every view above is bound, because it sets their visibility and text.
        setUpdatedUI();

        return view;
    }

    /**
     * Needs shares to be non-null and the views to be bound, so it works only after onCreateView
     * has taken its normal path. With 0 shares it shows only the empty panel; with 1 it shows "A
     * partilhar com 1 pessoa:", and with 3 it shows "A partilhar com 3 pessoas:".
     */
    public void setUpdatedUI(){
        if (shares.size() == 0){
            llEmpty.setVisibility(View.VISIBLE);
            llShares.setVisibility(View.GONE);
        } else {
            llEmpty.setVisibility(View.GONE);
            llShares.setVisibility(View.VISIBLE);
            if (shares.size() == 1){
                tvShareTotal.setText("A partilhar com 1 pessoa:");
            } else {
                tvShareTotal.setText("A partilhar com " + shares.size() + " pessoas:");
            }

        }
        // Makes the ListView rebuild every row from the adapter, not just refresh rows it already
        // shows.
        adapter.notifyDataSetInvalidated();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops every item already in the menu before this fragment adds its own.
        menu.clear();

        // With no shares, the empty panel's button is the only way to add one. After the first
        // share is created, supportInvalidateOptionsMenu calls this again so the item appears.
        if (shares.size() > 0){
            MenuItem add = menu.add(Menu.NONE, R.id.add_share, 1, "Adicionar partilha");
            MenuItemCompat.setShowAsAction(add, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
            add.setIcon(R.drawable.ic_add_circle_outline_24px);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than add_share is left to the superclass.
        if (item.getItemId() != R.id.add_share) {
            return super.onOptionsItemSelected(item);
        }
        askShareName(null);
        return true;
    }

    /**
     * Tracks the share's age and then sends its code through any app the user picks. Integer
     * division truncates before the float conversion: a diff of 150000 ms gives 150 s, then 2, so
     * 2.0 minutes is recorded.
     */
    private void shareShare(Share share){

        //send stats
        long diff = System.currentTimeMillis() - share.getCreationDate().getTime();
        // seconds * minutes
        float minutes = ((diff / 1000) / 60);
        UtilAnalytics.trackAction(getActivity(), UtilAnalytics.STATS_ACTIONS_SHARE_SEND_CODE, UtilAnalytics.STATS_ACTIONS_CATEGORY_SHARE, child.get_syncID(), minutes);

        // The string resource holds {CODE} and {NAME} placeholders, which are filled with the
        // share's code and the child's name.
        String social_txt = getString(R.string.share_social_txt).replace("{CODE}", share.getCode()).replace("{NAME}", child.getName());

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, social_txt);
        sendIntent.setType("text/plain");

        // The chooser lets the user pick which app receives the plain-text message.
        startActivity(Intent.createChooser(sendIntent, getString(pt.taltero.mvlib.R.string.share)));


    }

    /**
     * Reuses the name dialog, prefilled with the current name, to rename the share.
     */
    private void shareEdit(Share share){
        askShareName(share);
    }

    /**
     * Asks the user to confirm, then marks the share inactive and pending sync through updateShare
     * rather than removing its row. Only a successful update reloads the list and starts a sync.
     */
    private void shareDelete(Share share){

        final Share finalShare = share;

        UtilViews.showYesNoDialog(parent_activity, getString(R.string.share_delete),
                getString(R.string.share_delete_text),
                getString(pt.taltero.mvlib.R.string.yes),
                getString(pt.taltero.mvlib.R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finalShare.setActive(0);
                        finalShare.setSyncStatus(Episode.SYNC_STATUS_NEED_SYNCHING); //set sync status to pending
                        db = new DatabaseHelper(parent_activity);
                        long ret = db.updateShare(finalShare);

                        db.closeDB();
                        // A return value above zero is taken to mean the database write took
                        // effect.
                        if (ret > 0) {

                            //send stats
                            long diff = System.currentTimeMillis() - finalShare.getCreationDate().getTime();
                            // seconds * minutes * hours * days
                            float days = (((diff / 1000) / 60) / 60) / 24;
                            UtilAnalytics.trackAction(getActivity(), UtilAnalytics.STATS_ACTIONS_SHARE_DELETE, UtilAnalytics.STATS_ACTIONS_CATEGORY_SHARE, child.get_syncID(), days);

                            updateAndNotifyAdapter();
                            // Starts a sync so the pending change is pushed to the server.
                            syncShares();
                            Toast.makeText(parent_activity, "Partilha apagada", Toast.LENGTH_SHORT).show();
                            UtilAnalytics.trackAction(parent_activity, "Share deleted", "Child", "<NAME>");
                        } else{
                            Toast.makeText(parent_activity, "Ocorreu um erro ao apagar a partilha", Toast.LENGTH_SHORT).show();
                        }


                        // Runs whether or not the update worked, so the panels and the count text
                        // match the list.
                        setUpdatedUI();

                    }
                });
    }

    /**
     * Only runs when a network connection is found. It sends the child's and the share's sync ids
     * to the server, and all local changes wait for the reply.
     */
    private void shareChangeOwner(Share share){

        if (UtilNetwork.isConnected(parent_activity)) {

            ChangeOwnerShareRequest req = new ChangeOwnerShareRequest(parent_activity.getApplicationContext(), child.get_syncID(), share.get_syncID()){
                @Override
                protected void onPostExecute(JSONObject results) {
                    try {
                        // A missing reply makes this call throw a NullPointerException, which the
                        // second catch turns into an error toast.
                        int error_code = results.getInt("error_code");

                        // On success the child is removed locally, as on the server, and the
                        // app goes back to the dashboard, since the child's profile is gone.
                        if (error_code == 0) {
                            DatabaseHelper helper = new DatabaseHelper(parent_activity);
                            helper.changeShareOwner(child.get_syncID());
                            helper.closeDB();
                            Toast.makeText(appContext, "Responsável alterado", Toast.LENGTH_SHORT).show();
                            // Popping with that tag and flag 0 removes every back-stack entry
                            // above the tagged one, leaving the tagged one on top.
                            getFragmentManager().popBackStack(MediKidConfig.CHOOSE_DRUG_FRAGMENT_TAG, 0);
                        } else {
                            // On failure the server's own error_text is shown to the user as it
                            // stands.
                            String error_text = results.getString("error_text");
                            Toast.makeText(appContext, error_text, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "onPostExecute: Error while parsing received json..." + e.getLocalizedMessage(), e);
                        Toast.makeText(parent_activity, "Erro ao processar o pedido!", Toast.LENGTH_LONG).show();
                    } catch (NullPointerException e){
                        Log.e(TAG, "onPostExecute: " + e.getLocalizedMessage(), e);
                        Toast.makeText(parent_activity, "Erro ao processar o pedido!", Toast.LENGTH_LONG).show();
                    }
                }
            };

            req.execute();
        } else {
            // Offline, nothing is sent and the user only sees a toast.
            Toast.makeText(parent_activity, "Sem ligação!", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Calling clear empties the list the adapter was built on, which is the old shares list.
     * addAll then copies the freshly read rows into the adapter, so the adapter and the new shares
     * field hold the same rows in the same order, and shares.get(i) in the click handler lines up
     * with the tapped row.
     */
    private void updateAndNotifyAdapter() {
        adapter.clear();
        db = new DatabaseHelper(parent_activity);
        shares = db.getSharesForChild(child.get_syncID());
        db.closeDB();
        adapter.addAll(shares);
        adapter.notifyDataSetInvalidated();
    }

    /**
     * A null share means create and a non-null share means rename. A name that is empty after
     * trimming is rejected with a toast and nothing is saved; the dialog still closes, since its
     * positive button closes it by default.
     */
    private void askShareName(Share share){

        // The input field is created in code and prefilled only when renaming.
        final EditText edittext = new EditText(parent_activity);
        final Share finalShare = share;
        if (share != null){
            edittext.setText(share.getName());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(parent_activity);
        builder.setMessage(getString(R.string.share_name_ask));
        builder.setTitle(getString(R.string.share_name));
        builder.setView(edittext);

        builder.setPositiveButton(getString(pt.taltero.mvlib.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String text = edittext.getText().toString().trim();

                if (text.length() == 0) {
                    Toast.makeText(parent_activity, "Introduza um nome para a partilha", Toast.LENGTH_SHORT).show();
                } else {

                    if (finalShare == null) { //ADD


                        // Creating a share needs the server, which returns the new share's id, so
                        // it is refused offline.
                        if (UtilNetwork.isConnected(parent_activity.getApplicationContext())) {

                            CreateShareRequest request = new CreateShareRequest(parent_activity, text, child.get_syncID()) {

                                @Override
                                protected void onPostExecute(JSONObject results) {
                                    // no response when the request failed
                                    if (results == null) {
                                        return;
                                    }
                                    try {
                                        int error_code = results.getInt("error_code");

                                        // An error_code of 0 means the server created the share.
                                        if (error_code == 0) {
                                            // The reply can come after the user has left this
                                            // screen; the new share is listed when it opens again.
                                            if (!isAdded()) {
                                                return;
                                            }
                                            // The new id from the reply's data object is looked up
                                            // in the local database; if no row is found, the error
                                            // toast is shown instead.
                                            JSONObject data = results.getJSONObject("data");
                                            String newShareId = data.getString("new_share_id");
                                            db = new DatabaseHelper(getActivity().getApplicationContext());
                                            final Share newshare = db.getShare(newShareId);
                                            db.closeDB();
                                            if (newshare != null) {
                                                // Reloads the list, updates the panels, and rebuilds
                                                // the menu so the add item appears once the first
                                                // share exists.
                                                updateAndNotifyAdapter();
                                                setUpdatedUI();
                                                parent_activity.supportInvalidateOptionsMenu();

                                                // Shows the new code as the dialog title; "Enviar"
                                                // passes the share straight to shareShare.
                                                UtilViews.showYesNoDialog(parent_activity, newshare.getCode(), "Use este código para partilhar o perfil da criança",
                                                        "Enviar", "Cancelar", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                                shareShare(newshare);
                                                            }
                                                        });
                                                //send stats
                                                int totalShares = shares.size();
                                                UtilAnalytics.trackAction(getActivity(), UtilAnalytics.STATS_ACTIONS_SHARE_CREATE, UtilAnalytics.STATS_ACTIONS_CATEGORY_SHARE, child.get_syncID(), totalShares);

                                            } else {
                                                Toast.makeText(parent_activity, "Ocorreu um erro ao criar a partilha", Toast.LENGTH_SHORT).show();
                                            }
                                        } else {

                                            String error_text = results.getString("error_text");

                                            Toast.makeText(appContext, error_text, Toast.LENGTH_SHORT).show();

                                        }

                                    } catch (JSONException e) {
                                        Log.e("debug", "error while parsing received json..." + e.toString());
                                        Toast.makeText(appContext, "Ocorreu um erro ao criar a partilha", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            };

                            request.execute();

                        } else {
                            Toast.makeText(parent_activity, "Não é possível ligar ao servidor.", Toast.LENGTH_SHORT).show();
                            // Returning here skips setUpdatedUI, since nothing has changed.
                            return;
                        }

                    } else {//EDIT

                        // A rename is only written locally and marked pending; syncShares pushes
                        // it after a successful update.
                        finalShare.setName(text);
                        finalShare.setSyncStatus(Episode.SYNC_STATUS_NEED_SYNCHING); //set sync status to pending

                        db = new DatabaseHelper(parent_activity);
                        long ret = db.updateShare(finalShare);

                        db.closeDB();
                        if (ret > 0) {
                            updateAndNotifyAdapter();
                            syncShares();
                            Toast.makeText(parent_activity, "Partilha atualizada", Toast.LENGTH_SHORT).show();
                            UtilAnalytics.trackAction(getActivity(), UtilAnalytics.STATS_ACTIONS_SHARE_EDIT, UtilAnalytics.STATS_ACTIONS_CATEGORY_SHARE, child.get_syncID());
                        } else {
                            Toast.makeText(parent_activity, "Ocorreu um erro ao atualizar a partilha", Toast.LENGTH_SHORT).show();
                        }

                        parent_activity.hideSoftKeyboard();
                    }

                    // On the create path this runs right away, before the server replies; the
                    // reply handler refreshes the panels again once the share exists.
                    setUpdatedUI();
                }

            }
        });

        builder.setNegativeButton(getString(pt.taltero.mvlib.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                parent_activity.hideSoftKeyboard();
            }
        });
        builder.show();

    }

    /**
     * Each call starts a new RequestManager, so a call made while another sync is running starts a
     * second one.
     */
    public void syncShares(){
        RequestManager rm = new RequestManager(parent_activity);
        rm.execute();
    }

    /**
     * Builds each row from list_row_share: the share's name, its code with either its date or a
     * pending mark, and an on/off switch that saves and syncs any change.
     */
    public class SharesAdapter extends ArrayAdapter<Share> {

        private LayoutInflater inflater=null;

        /**
         * The simple_list_item_1 layout passed to super is not used, because getView inflates its
         * own row layout.
         */
        public SharesAdapter(ArrayList<Share> data) {
            super(getActivity(), android.R.layout.simple_list_item_1, data);
            inflater = (LayoutInflater)parent_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Rows that scroll out of view are reused and only rebound, so every field below must
            // be set again for each share.
            if(convertView == null)
                view = inflater.inflate(R.layout.list_row_share, null);

            final Share share = adapter.getItem(position);

            //set toggle button listener
            CompoundButton.OnCheckedChangeListener tgbtn_Listener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton toggleButtonView, boolean isChecked) {

                    // Saves the switch state as 1 or 0, marks the share pending, and starts a
                    // sync; the result of updateShare is not checked.
                    share.setState(isChecked ? 1 : 0);
                    share.setSyncStatus(Episode.SYNC_STATUS_NEED_SYNCHING); //set sync status to pending
                    db = new DatabaseHelper(parent_activity);
                    db.updateShare(share);
                    db.closeDB();
                    UtilAnalytics.trackAction(getActivity(), UtilAnalytics.STATS_ACTIONS_SHARE_STATUS, UtilAnalytics.STATS_ACTIONS_CATEGORY_SHARE, child.get_syncID(), share.getState());
                    syncShares();
                }
            };

            FontTextView tvTitle = (FontTextView) view.findViewById(R.id.tv_title);
            FontTextView tvDesc = (FontTextView) view.findViewById(R.id.tv_desc);
            Switch swState = (Switch) view.findViewById(R.id.sw_state);

            tvTitle.setText(share.getName());

            // The title is dark for a share in state 1 and grey otherwise; pending shares are set
            // to dark further down.
            tvTitle.setTextColor(share.getState() == 1 ? getResources().getColor(pt.taltero.mvlib.R.color.rgb_333333)
                    : getResources().getColor(pt.taltero.mvlib.R.color.rgb_999999));
            // A focusable switch inside a ListView row would take focus and stop the row's item
            // clicks.
            swState.setFocusable(false);
            // A reused row still holds its previous share's listener. It is removed and this row's
            // attached after setChecked, so setting the state while binding fires no listener and
            // starts no database write and sync.
            swState.setOnCheckedChangeListener(null);
            swState.setChecked(share.getState() == 1);
            swState.setOnCheckedChangeListener(tgbtn_Listener);

            // An activation status of 0 marks a pending share: the switch is hidden and the code
            // is shown with " - pendente" in orange. Any other status shows the switch and the
            // code with its creation date.
            if (share.getActivationStatus() == 0){
                swState.setVisibility(View.GONE);
                tvDesc.setText(share.getCode() + " - pendente");
                tvDesc.setTextColor(Color.parseColor("#ef662f"));
                tvTitle.setTextColor(getResources().getColor(pt.taltero.mvlib.R.color.rgb_333333));
            } else {
                swState.setVisibility(View.VISIBLE);
                tvDesc.setText(share.getCode() + " - " + MediKidConfig.dateToString(share.getCreationDate(), ""));
            }

            return view;
        }

    }
}
