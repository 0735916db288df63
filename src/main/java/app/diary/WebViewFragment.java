/*
 * Shows a single URL in a WebView with a progress bar and a close-only menu. newInstance stores
 * the URL in the arguments, onCreate reads it back, and onCreateView configures the WebView and
 * loads the URL. The options button is hidden from onActivityCreated, made visible in onResume,
 * and hidden again in onDestroy when hideIconOnExit is true. That flag is carried across
 * recreation through the saved instance state.
 */
package app.diary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ixsalor.krzysztof.vitascale.BaseFragment;
import ixsalor.krzysztof.vitascale.R;

public class WebViewFragment extends BaseFragment {

    //region Variable declarations
        private WebView webView;
        private View progressBar;
        private String url;
        /**
         * Set through setHideIconOnExit and saved under the "hideIconOnExit" key in
         * onSaveInstanceState.
         */
        boolean hideIconOnExit;

        public static WebViewFragment newInstance(String url) {
            WebViewFragment newInstance = new WebViewFragment();

            Bundle args = new Bundle();
            // A null URL is stored as an empty string, so the "url" key is always present.
            if (url != null) {
                args.putString("url", url);
            } else {
                args.putString("url", "");
            }

            newInstance.setArguments(args);

            return newInstance;
        }
    //endregion

//region Lifecycle methods
    public WebViewFragment() {
        super();
        // These defaults hold until onCreate reads the arguments or onActivityCreated restores the
        // flag.
        url = "";
        hideIconOnExit = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        if(savedInstanceState != null) {
            // The flag is restored before the base call and defaults to false when the key is
            // absent.
            hideIconOnExit = savedInstanceState.getBoolean("hideIconOnExit", false);
        }
        super.onActivityCreated(savedInstanceState);

        // Disable options button
        listener.setOptionsButtonVisible(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Save whether the options icon should be hidden on exit
        outState.putBoolean("hideIconOnExit", hideIconOnExit);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is dereferenced directly, so the fragment must be created through
        // newInstance or be given arguments some other way.
        url = getArguments().getString("url", "");

        // Report that this fragment would like to participate in populating the options menu by receiving a call to onCreateOptionsMenu(Menu, MenuInflater) and related methods.
        setHasOptionsMenu(true);
        setDrawerIndicatorEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Closing selects drawer item 0 and then goes back.
        if(item.getItemId() == R.id.cancel_fragment) {
            listener.selectDrawerItem(0, true);
            listener.goBack();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        menu.clear();
        inflater.inflate(R.menu.menu_close_only, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
//endregion

//region Custom methods
    private void setupWebView(String startingUrl) {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The bar is shown on every progress update and hidden only at 100: a progress of
                // 40 shows it and 100 hides it.
                progressBar.setVisibility(View.VISIBLE);

                if(progress == 100)
                    progressBar.setVisibility(View.INVISIBLE);
            }
        });

        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // clearCache(true) also deletes the cached files on disk, so the cache mode below starts
        // empty each time the view is set up.
        webView.clearCache(true);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);

        // LOAD_CACHE_ELSE_NETWORK uses a cached resource even when it has expired and goes to the
        // network only when none is cached.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.loadUrl(startingUrl);
    }
//endregion

//region Interface methods
    public void setHideIconOnExit(boolean hideIconOnExit) {
        this.hideIconOnExit = hideIconOnExit;
    }
//endregion

//region Callback methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        webView = (WebView)view.findViewById(R.id.webView);
        progressBar = view.findViewById(R.id.progressBar);

        // onCreate has already read url from the arguments, because it runs before onCreateView.
        setupWebView(url);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after onActivityCreated, so the button is visible while this screen is resumed.
        listener.setOptionsButtonVisible(true);
    }

    @Override
    public void onDestroy() {
        if (hideIconOnExit) {           // Disable options button
            // Inside this branch hideIconOnExit is true, so the button is set hidden.
            listener.setOptionsButtonVisible(!hideIconOnExit);
        }

        super.onDestroy();
    }

    @Override
    public boolean isTopLevel() {
        // Reports false to the base class, as the other detail screens here do.
        return false;
    }

//endregion

}
