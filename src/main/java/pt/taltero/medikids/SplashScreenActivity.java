/*
 * Launch screen that registers a tracking visit, reports the launch screen to analytics and then
 * moves on to MainActivity. When the device is online, an InitDataRequest runs first and its
 * completion calls checkVersion, which either blocks with an update dialog or runs a
 * RequestManager and starts MainActivity when that finishes. When offline, it waits
 * SPLASH_DISPLAY_DURATION milliseconds and starts MainActivity directly.
 */
package pt.taltero.medikids;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.stetho.Stetho;

import java.util.Locale;

import org.json.JSONObject;

import pt.mitebex.febreidor.BuildConfig;
import pt.mitebex.febreidor.R;
import pt.taltero.lib.util.UtilNetwork;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.http.InitDataRequest;
import pt.taltero.medikids.http.RequestManager;
import pt.taltero.medikids.util.UtilAnalytics;
import pt.taltero.mvtracking.MVTracking;

public class SplashScreenActivity extends AppCompatActivity {

    private static final String TAG = "SplashScreenActivity";
    private ProgressBar pbWait;

    /**
     * Delay in milliseconds, used only on the offline path.
     */
    private final int SPLASH_DISPLAY_DURATION = 500;

    public SplashScreenActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        // Debugging inspection through the Stetho library is set up only in dev builds.
        if (BuildConfig.DEV_MODE)
            // Create an InitializerBuilder
            Stetho.initialize(
                    Stetho.newInitializerBuilder(this)
                            .enableDumpapp(
                                    Stetho.defaultDumperPluginsProvider(this))
                            .enableWebKitInspector(
                                    Stetho.defaultInspectorModulesProvider(this))
                            .build());

        // Register a visit to the Tracking server
        MVTracking.getInstance(getApplicationContext()).register_user(getApplicationContext(), MediKidConfig.getMVTrackingRegister());
        UtilAnalytics.sendScreenView(this, UtilAnalytics.STATS_SCREEN_LAUNCH);
        // Get language
        Locale current;
        try {
            current = getResources().getConfiguration().locale;
        } catch (Exception e) {
            Log.e(TAG, "[onCreate] " + e.getLocalizedMessage());
        }

        pbWait = (ProgressBar)findViewById(R.id.pb_wait);

        // The connectivity check decides between the network path and the timed offline path.
        if(UtilNetwork.isConnected(this)) {
            // The override calls checkVersion only after the superclass has handled the result, so
            // the version check always sees the data this request has finished processing.
            InitDataRequest initDataRequest = new InitDataRequest(this){
                @Override
                protected void onPostExecute(JSONObject result) {
                    super.onPostExecute(result);
                    checkVersion();
                }
            };

            initDataRequest.execute(new String[0]);
        } else {
            // Splash timer
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startMain();
                }
            }, SPLASH_DISPLAY_DURATION);
        }
    }

    /**
     * The splash finishes itself, so back from MainActivity does not return here.
     */
    private void startMain(){
        Intent mainIntent = new Intent(SplashScreenActivity.this, MainActivity.class);
        SplashScreenActivity.this.startActivity(mainIntent);
        SplashScreenActivity.this.finish();
    }

    /**
     * The stored version code defaults to 0 when missing. A stored 58 shows the update dialog; 57
     * or a missing key continues to the RequestManager and then MainActivity.
     */
    private void checkVersion() {
        SharedPreferences pref = this.getSharedPreferences(MediKidConfig.SETTING_FILE, Context.MODE_PRIVATE);
        int appVersion = pref.getInt(MediKidConfig.SETTING_APP_VERSION_CODE, 0);
        if (appVersion > 0 && appVersion > 57){
            TextView msg = new TextView(this);
            msg.setText("Existe uma nova versão da aplicação. Faça o update para poder continuar a usar o febre-i-dor");
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle("Nova versão")
                    .setMessage("Existe uma nova versão da aplicação. Faça o update para poder continuar a usar o febre-i-dor")
                    .setCancelable(false);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Tries the store app's market scheme first and falls back to the
                            // store's web page when no activity can handle it.
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + "pt.mitebex.febreidor".replace(".dev", ""))));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + "pt.mitebex.febreidor".replace(".dev", ""))));
                            }
                            // The splash closes after opening the store, so MainActivity is never
                            // started on this path.
                            finish();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();


        } else {
            // MainActivity is started only after this request completes; MainActivity's onCreate
            // then starts another RequestManager of its own.
            RequestManager initDataRequest = new RequestManager(this){
                @Override
                protected void onPostExecute(JSONObject result) {
                    super.onPostExecute(result);
                    startMain();
                }
            };

            initDataRequest.execute(new String[0]);
        }
    }
}
