/*
 * Screen where the user enters a share code to add a child profile shared by someone else.
 * onCreateView inflates the form and wires the add button. A non-empty code is sent through an
 * AddChildRequest, whose reply either pops this screen or shows the server's error text. setupUI
 * walks the layout so that touching anything other than a text field hides the soft keyboard.
 */
package pt.taltero.medikids.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import pt.mitebex.febreidor.R;
import pt.taltero.lib.util.views.ViewInitializer;
import pt.taltero.mvlib.views.FontButton;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.http.AddChildRequest;
import pt.taltero.medikids.util.UtilAnalytics;

public class AddShareFragment extends BaseFragment {
    DatabaseHelper db;
    EditText et_code;
    FontButton btn_add;




    /**
     * The arguments Bundle stays empty; nothing in this class reads from it.
     */
    public static AddShareFragment newInstance() {
        AddShareFragment fragment = new AddShareFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Visits this view and then each of its descendants, depth first. Every view that is not an
     * EditText gets a touch listener that hides the keyboard, so tapping inside a field keeps the
     * keyboard open while tapping elsewhere closes it.
     */
    public void setupUI(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    parent_activity.hideSoftKeyboard();
                    // Returning false leaves the touch unconsumed, so buttons and other views
                    // still get their own clicks after the keyboard is hidden.
                    return false;
                }
            });
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                View innerView = ((ViewGroup)view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.share_add, container, false);
        setHasOptionsMenu(true);
        // This works because action_bar is set in BaseFragment.onCreate, which runs before
        // onCreateView.
        setActionBarTitle("Adicionar partilha");

        // screen tracking
        UtilAnalytics.sendScreenView(parent_activity, UtilAnalytics.STATS_SCREEN_SHARE_ADD);

        db = new DatabaseHelper(getActivity().getApplicationContext());

        ViewInitializer vi = new ViewInitializer(v);

        et_code = vi.get(R.id.et_code);
        btn_add = vi.get(R.id.btn_add);
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an empty field is rejected; any other text, including only spaces, is sent
                // to the server as it stands.
                if(validateForm()){
                    // The code is read from the field at click time, so it is whatever the user
                    // typed last.
                    AddChildRequest acr = new AddChildRequest(parent_activity, et_code.getText().toString()) {
                        @Override
                        protected void onPostExecute(JSONObject result) {
                            // no response when the request failed
                            if (result == null) {
                                return;
                            }
                            try {
                                // getInt throws JSONException if error_code is missing or is not a
                                // number, and that falls into the catch below.
                                if (result.getInt("error_code") == 0) {
                                    UtilAnalytics.trackAction(getActivity(), UtilAnalytics.STATS_ACTIONS_CHILD_ADD_FROM_SHARE, UtilAnalytics.STATS_ACTIONS_CATEGORY_CHILD, "");
                                    // The reply can come after the user has left this screen,
                                    // which then is no longer there to pop.
                                    if (isAdded()) {
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    }

                                } else {
                                    // Any non-zero error_code shows the server's error_text as a
                                    // toast and leaves the user on this screen to correct the
                                    // code.
                                    Toast.makeText(appContext, result.getString("error_text"), Toast.LENGTH_SHORT).show();

                                }

                            } catch (JSONException e) {
                                Toast.makeText(appContext, "Erro ao criar perfil", Toast.LENGTH_SHORT).show();
                                Log.e("debug", "error while parsing received json..." + e.getMessage());
                                e.printStackTrace();
                            }

                        }
                    };

                    // Only starts the request; the reply is handled in the overridden
                    // onPostExecute above.
                    acr.execute();
                }else{
                    Toast.makeText(parent_activity, getResources().getString(R.string.invalid_values), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Only views under mainView get the keyboard-hiding listener; views outside that subtree
        // are not touched.
        setupUI(v.findViewById(R.id.mainView));

        return v;
    }

    /**
     * True when the code field holds at least one character.
     */
    private boolean validateForm(){
        String code = et_code.getText().toString();
        if( code.length() != 0){
            return true;
        }else{
            return false;
        }
    }
}
