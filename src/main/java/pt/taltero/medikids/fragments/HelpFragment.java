/*
 * Shows the help chat: a list of contact messages read from the local database, headed by a fixed
 * greeting, and a text box whose send button posts the message through AddContactRequest.
 * loadActivity rebuilds the shared contacts list in place, and the adapter built in onCreateView
 * reads that same list, so every reload is followed by notifyDataSetChanged. A successful send
 * reloads the list and clears the box. A reply with a nonzero error code shows its error_text as a
 * toast.
 */
package pt.taltero.medikids.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import pt.mitebex.febreidor.R;
import pt.taltero.lib.util.views.ViewInitializer;
import pt.taltero.medikids.adapters.ContactListAdapter;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.http.AddContactRequest;
import pt.taltero.medikids.models.Contact;
import pt.taltero.medikids.util.UtilAnalytics;

public class HelpFragment extends BaseFragment {
    private static final String TAG = "HelpFragment";

    /**
     * Replaced by a new helper on each loadActivity call and closed at the end of that call, so it
     * is not meant to be used between loads.
     */
    DatabaseHelper db;
    /**
     * Created once in onCreate and only cleared and refilled after that. The adapter holds this
     * same list, so assigning a new list here would leave the screen showing the old rows.
     */
    ArrayList<Contact> contacts;

    private ListView lvContacts;
    private ImageButton btnSend;
    private EditText etMessage;

    ContactListAdapter adapter;
    RecyclerView.Adapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The arguments are an empty Bundle because the fragment needs no parameters.
     */
    public static HelpFragment newInstance() {
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contacts = new ArrayList<>();
        loadActivity();
    }
    /**
     * Needs the fragment to be attached, since it reaches the application context through
     * getActivity(). The send callback checks isAdded before calling it again.
     */
    private void loadActivity()
    {
        db = new DatabaseHelper(getActivity().getApplicationContext());

        contacts.clear();
        ArrayList<Contact> fetchedcontacts;
        fetchedcontacts = db.getAllActiveContacts();
        // The greeting is not stored. It is rebuilt as the first row on every load, and is_user 0
        // marks it as a message not written by the user.
        Contact send_temp = new Contact();
        send_temp.setIs_user(0);
        send_temp.setMsg("Olá, como podemos ajudar?");
        // With no stored contacts the greeting gets the current time. Otherwise it copies the date
        // of the first fetched contact, so if element 0 is dated yesterday at noon, the greeting
        // shows that same moment.
        if(fetchedcontacts.size() == 0) {
            send_temp.setDate(new Date());
        } else {
            send_temp.setDate(fetchedcontacts.get(0).getDate());
        }
        contacts.add(send_temp);
        contacts.addAll(fetchedcontacts);
        db.closeDB();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setActionBarTitle("Ajuda");
        View v = inflater.inflate(R.layout.fragment_help, container, false);
        ViewInitializer init = new ViewInitializer(v);
        lvContacts = (ListView) init.get(R.id.lv_contacts);
        btnSend = (ImageButton) init.get(R.id.btn_send);
        etMessage = (EditText) init.get(R.id.et_message);
        // The adapter receives the list already filled in onCreate, so the first draw includes the
        // greeting and the stored messages.
        adapter = new ContactListAdapter(parent_activity, contacts);
        lvContacts.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text never reaches the network; the else branch shows the invalid_values
                // toast instead.
                if(validate_help_form())
                {
                    AddContactRequest request = new AddContactRequest(
                            parent_activity,
                            etMessage.getText().toString())
                    {
                        @Override
                        protected void onPostExecute(final JSONObject response)
                        {
                            // no response when the request failed
                            if (response == null) {
                                return;
                            }
                            try {
                                // An error_code of 0 means success, and any other value comes with
                                // an error_text shown to the user. A missing key throws
                                // JSONException, which is only logged, so the user sees nothing.
                                int error_code = response.getInt("error_code");
                                if (error_code == 0) {
                                    UtilAnalytics.trackAction(
                                            getActivity(),
                                            UtilAnalytics.STATS_ACTIONS_CONTACT_SEND,
                                            UtilAnalytics.STATS_ACTIONS_CATEGORY_CONTACT,
                                            "");
                                    // The reply can come after the user has left this screen;
                                    // the list is then loaded when it opens again.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    // Reloads from the database instead of appending locally, so
                                    // the sent text appears only if getAllActiveContacts now
                                    // returns it.
                                    loadActivity();
                                    adapter.notifyDataSetChanged();
                                    // The box is cleared only on success, so after a failed send
                                    // the text stays for another try.
                                    etMessage.setText("");
                                } else {
                                    String error_text = response.getString("error_text");
                                    Toast.makeText(appContext, error_text, Toast.LENGTH_SHORT).show();
                                }
                            }
                            catch (JSONException e) {
                                Log.e("debug", "error while parsing received json..." + e.toString());
                            }
                        }
                    };
                    request.execute();
                } else {
                    Toast.makeText(parent_activity, getResources().getString(R.string.invalid_values), Toast.LENGTH_SHORT).show();
                }
            }
        });

        return v;
    }

    /**
     * Valida o formulário de ajuda
     * @return validação do formulário
     */
    private boolean validate_help_form()
    {
        // Only emptiness is checked: a message made of one space has length 1 and passes.
        String message  = etMessage.getText().toString();
        Log.d(TAG, "validate_help_form: " + message);
        if(message.length() != 0)
        {
            return true;
        }
        return false;
    }
}
