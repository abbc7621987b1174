/*
 * Shows an HTML string in a WebView, with either an image or a text title in the action bar, and
 * optionally a BulaView for a drug ID. The factory overloads fill in defaults: the app asset root
 * as base URL, showBula true, no title image and drug ID "ibup". onCreate reads them back from the
 * arguments, and onCreateView sets the title, installs a WebViewClient and loads the HTML through
 * showHTML. The client handles file links itself. It reads the named page from the html asset
 * folder, prepends the inlined style.css, stores the result as the current html and reloads. Links
 * to the listed hosts open in an outside app; the WebView loads anything else.
 */
package pt.taltero.medikids.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pt.mitebex.febreidor.R;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.views.BulaView;
import pt.taltero.mvlib.util.AssetsUtil;

/**
 * Screen com um webview
 */
public class HTMLFragment extends BaseFragment {

    private static final String TAG = "HTMLFragment";
    private static final String ARG_HTML = "html";
    private static final String ARG_TITLE = "title";
    private static final String ARG_TITLE_IMG = "img_title";
    private static final String ARG_BASE_URL = "base_url";
    private static final String ARG_SHOW_BULA = "show_bula";
    private static final String ARG_DRUG_ID = "drug_id";
    /**
     * Copies of the arguments read in onCreate. html is later replaced when a file link is
     * followed.
     */
    private String title;
    private boolean showBula;
    private String html;
    private String baseUrl;
    private String drugID;
    private WebView webviewMain;
    private int resImageTitle;

    /**
     * Shortest form: asset base URL, BulaView shown, no title image.
     */
    public static HTMLFragment newInstance(String title, String html) {
        return newInstance(title, html, "file:///android_asset/", true, 0);
    }

    public static HTMLFragment newInstance(String title, String html, boolean showBula) {
        return newInstance(title, html, "file:///android_asset/", showBula, 0);
    }

    public static HTMLFragment newInstance(String title, String html, boolean showBula, int imgTitle) {
        return newInstance(title, html, "file:///android_asset/", showBula, imgTitle);
    }


    public static HTMLFragment newInstance(String title, String html, boolean showBula, int imgTitle, String drugID) {
        return newInstance(title, html, "file:///android_asset/", showBula, imgTitle, drugID);
    }


    /**
     * Without a drug ID, "ibup" is used.
     */
    public static HTMLFragment newInstance(String title, String html, String baseUrl, boolean showBula, int imgTitle) {
        return newInstance(title, html, baseUrl, showBula, imgTitle, "ibup");
    }

    public static HTMLFragment newInstance(String title, String html, String baseUrl, boolean showBula, int imgTitle, String drugID) {
        HTMLFragment fragment = new HTMLFragment();
        Bundle args = new Bundle();
        args.putString(ARG_HTML, html);
        args.putString(ARG_BASE_URL, baseUrl);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_SHOW_BULA, showBula);
        args.putInt(ARG_TITLE_IMG, imgTitle);
        args.putString(ARG_DRUG_ID, drugID);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            title = getArguments().getString(ARG_TITLE);
            html = getArguments().getString(ARG_HTML);
            baseUrl = getArguments().getString(ARG_BASE_URL);
            showBula = getArguments().getBoolean(ARG_SHOW_BULA);
            resImageTitle = getArguments().getInt(ARG_TITLE_IMG);
            // The factories always store a drug ID. The default also applies when that stored
            // value is null.
            drugID = getArguments().getString(ARG_DRUG_ID, "ibup");
        }
    }


    /**
     * Fills the "{VERSION}" and "{DOC_VERSION}" placeholders in the html field, so html must be
     * non-null, and loads the result.
     */
    private void showHTML() {
        html = html.replace("{VERSION}", "2.0.5 (57)");
        html = html.replace("{DOC_VERSION}", MediKidConfig.DOC_VERSION);


        // baseUrl lets relative links and resources in the HTML resolve, by default against the
        // app's assets.
        webviewMain.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_html, container, false);
        //titulo
        if (resImageTitle > 0) {
            setActionBarImage(resImageTitle);
        } else {
            setActionBarTitle(title);
        }
        setActionBarColor(R.color.actionbar);

        WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(TAG, "shouldOverrideUrlLoading: " + url);
                Uri uri = Uri.parse(url);
                // For file URLs only the last path segment is used, so any link to a page named
                // a.html loads asset "html/a.html" whatever its folder. Returning true stops the
                // WebView loading the URL itself.
                if ("file".equals(uri.getScheme())) {
                    String filename = uri.getLastPathSegment();
                    String htmlTxt = AssetsUtil.readFromAssetsFile(HTMLFragment.this.getContext(), "html/" + filename);
                    String css = AssetsUtil.readFromAssetsFile(HTMLFragment.this.getContext(), "html/style.css");
                    html = "<style>" + css + "</style>" + htmlTxt;
                    showHTML();
                    return true;
                } else if ("developer.example".equals(uri.getHost()) || "www.developer.example".equals(uri.getHost())
                        ||  "www.medicine.example".equals(uri.getHost()) || "medicine.example".equals(uri.getHost())) {
                    // The listed hosts open through an ACTION_VIEW intent outside the WebView.
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
                }

                // Any other URL is left for the WebView to load.
                return false;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                Log.i(TAG, "onLoadResource: " + url);
            }
        };

        // The WebView and its client must be set before showHTML, which loads into it.
        webviewMain = (WebView) view.findViewById(R.id.webMain);
        webviewMain.setWebViewClient(client);
        showHTML();

        BulaView bulaView = (BulaView) view.findViewById(R.id.bula);
        // The drug is set even when the view is then hidden.
        bulaView.setDrug(drugID);
        if (!showBula)
            bulaView.setVisibility(View.GONE);
        return view;

    }

}
