/*
 * Shows a web page in a CustomWebView with a cache-first app cache, taking its address and an
 * optional title from setArguments. Arguments must be set before onViewCreated, which loads the
 * URL, and before onResume, which writes the title into the action bar's custom view and shows its
 * back icon. Load errors reported by WebViewTutorialClient are passed on to the listener given to
 * setWebViewFragmentListener, if one is set. The nested MyWebViewClient sends mailto links to
 * Utils.sendEmail and loads other links in the same view.
 */
package it.h3g.mobileticketing.fragments;

import android.annotation.TargetApi;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.h3g.mobileticketing.CustomWebView;
import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.network.WebViewTutorialClient;
import it.h3g.mobileticketing.utils.Utils;

/**
 * Fragment that shows a webview with an optional title
 */
public class WebViewFragment extends Fragment {

    private static final String S_TAG = "WebViewFragment";
    private CustomWebView mWebView;
    /**
     * Set from the "title" argument; while it is null, onResume leaves the action bar title text
     * as it is.
     */
    private String title;
    /**
     * Read from the "URL" argument; onViewCreated loads it only if it is already set when the view
     * is created.
     */
    private String url;
    /**
     * May be null, in which case page errors are dropped.
     */
    private WebViewFragmentListener mListener;

    public void setWebViewFragmentListener(WebViewFragmentListener listener) {
        mListener = listener;
    }

    /**
     * Implemented by the fragment's host to react when the page fails to load.
     */
    public interface WebViewFragmentListener {
        void onErrorWebView();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        /*
         * Inflating the layout for this fragment
         */
        return inflater.inflate(R.layout.webview_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mWebView = (CustomWebView) view.findViewById(R.id.wv);
        /*
         * Webview settings
         */
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // 8 MiB limit (1024 * 1024 * 8 = 8,388,608 bytes), applied only up to API 18.
            mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        }
        mWebView.getSettings().setAppCachePath(getActivity()
                .getApplicationContext()
                .getCacheDir()
                .getAbsolutePath());
        mWebView.getSettings().setAppCacheEnabled(true);
        // Cached pages are used whenever present, even if expired, and the network is used only
        // when nothing is cached.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        /*
         * Webview client that handles resource loading
         */
        WebViewTutorialClient webViewTutorialClient = new WebViewTutorialClient();
        // Forwards the client's error to mListener, which is checked when the error happens, so a
        // listener set after the view was created still receives it.
        webViewTutorialClient.setWebViewTutorialClientListener(
                new WebViewTutorialClient.WebViewTutorialClientListener() {
                    @Override
                    public void onError() {
                        if (mListener != null) {
                            mListener.onErrorWebView();
                        }
                    }
                });
        mWebView.setWebViewClient(webViewTutorialClient);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (url != null) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            // getArguments() returns the bundle just passed to super, so this equals
            // args.getString("URL"); a missing key sets url to null.
            url = getArguments().getString("URL");
            String titleS = args.getString("title", null);
            // A bundle without a title keeps any title stored by an earlier call.
            if (titleS != null) title = titleS;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(S_TAG, "onResume");

        // The host must be an AppCompatActivity whose support action bar has a custom view
        // containing tv_title and iv_back, or the cast or lookups fail.
        if (title != null) {
            TextView tvTitle = (TextView) ((AppCompatActivity) getActivity())
                    .getSupportActionBar()
                    .getCustomView()
                    .findViewById(R.id.tv_title);
            tvTitle.setText(title);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView()
                .findViewById(R.id.iv_back).setVisibility(View.VISIBLE);

    }

    /**
     * Both overloads return true, so the WebView never hands a link to another app; the
     * WebResourceRequest overload is the one called from API 24.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //on normal version return true to do not launch the webbrowser
            Log.d(S_TAG, "shouldOverrideUrlLoading: " + url);


            if (url.startsWith("mailto")) {
                String[] split = url.split("mailto:");

                String email = "";

                if (split != null && split.length > 1) {

                    for (int i = 1; i < split.length; i++) {
                        email += split[i];
                    }
                } else {
                    // A URL that starts with "mailto" but lacks "mailto:" splits into one piece,
                    // so the whole URL is passed on.
                    email = url;
                }

                Utils.sendEmail(getActivity(), email);

            } else {
                view.loadUrl(url);
            }

            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error aborts the load instead of proceeding.
            handler.cancel();
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {

            Log.d(S_TAG, "shouldOverrideUrlLoading: " + url);


            if (request.getUrl().toString().startsWith("mailto")) {
                String[] split = request.getUrl().toString().split("mailto:");

                String email = "";

                if (split != null && split.length > 1) {


                    for (int i = 1; i < split.length; i++) {
                        email += split[i];
                    }
                } else {
                    email = request.getUrl().toString();
                }

                Utils.sendEmail(getActivity(), email);

            } else {
                webView.loadUrl(request.getUrl().toString());
            }

            return true;
        }
    }
}
