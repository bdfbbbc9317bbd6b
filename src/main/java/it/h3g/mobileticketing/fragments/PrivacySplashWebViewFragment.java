/*
 * Shows a privacy page in a web view during splash and tells SplashActivity it was accepted, but
 * only after a page has finished loading. setArguments stores the URL and title. onViewCreated
 * sets up caching, wires the accept button and loads the URL. The inner web client sets
 * finishLoad, keeps followed links inside this view and turns mailto links into an email. onResume
 * puts the title in the action bar.
 */
package it.h3g.mobileticketing.fragments;

import android.annotation.TargetApi;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import it.h3g.mobileticketing.CustomWebView;
import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.SplashActivity;
import it.h3g.mobileticketing.utils.Utils;

public class PrivacySplashWebViewFragment extends Fragment {

    private static final String S_TAG = PrivacySplashWebViewFragment.class.getSimpleName();

    private String title;
    private String url;

    private CustomWebView mWebView;

    /**
     * Reset to false in onViewCreated and set to true by onPageFinished. The accept button's click
     * handler reads it.
     */
    private volatile boolean finishLoad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.privacy_splash_webview_fragment_layout,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mWebView = (CustomWebView) view.findViewById(R.id.wv);

        // The app cache limit is set only on API 18 and below: 8*1024*1024 bytes, which is 8 MiB.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2){
            mWebView.getSettings().setAppCacheMaxSize(8*1024*1024);
        }
        mWebView.getSettings().setAppCachePath(getActivity().getApplicationContext().getCacheDir().getAbsolutePath());
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        finishLoad = false;

        view.findViewById(R.id.b_accept_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before any page has finished loading are ignored, with no message.
                if (finishLoad) {
                    ((SplashActivity) getActivity()).privacyAccepted();
                }
            }
        });

        mWebView.setWebViewClient(new MyWebViewClient());
        // With no "URL" argument nothing loads, finishLoad stays false, and the accept button does
        // nothing.
        if (url != null) {
            mWebView.loadUrl(url);
        }
    }


    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if(args != null){
            // Reads from getArguments(), which holds args after the super call above.
            url = getArguments().getString("URL");
            String title = args.getString("title",null);

            if(title != null)
                this.title = title;
            }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(S_TAG, "onResume");
        // The title is set only when the argument was given. Otherwise the action bar keeps its
        // current text.
        if(title != null){
            TextView tvTitle = (TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title);
            tvTitle.setText(title);
        }
    }

    private class MyWebViewClient extends WebViewClient{

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            finishLoad = true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(S_TAG, "shouldOverrideUrlLoading: " + url);
            if (url.startsWith("mailto")) {

                String[] arrEmailShort;
                arrEmailShort = url.split("mailto:");
                String result = "";
                if (arrEmailShort != null && arrEmailShort.length > 1) {
                    for (int i = 1; i < arrEmailShort.length; i++) {
                        result = result + arrEmailShort[i];
                    }
                } else {
                    result = url;
                }
                Utils.sendEmail(getActivity(), result);
            } else {
                view.loadUrl(url);
            }

            // It returns true after loading the URL itself, so WebView does not load it a second
            // time and each link stays in this view.
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL error cancels the load.
            handler.cancel();
        }

        /**
         * The API 24+ form of the callback. It does the same mailto handling using the request's
         * URL.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            Log.d(S_TAG, "shouldOverrideUrlLoading: " + url);

            if (request.getUrl().toString().startsWith("mailto")){
                String[] arrEmailShort;
                arrEmailShort = request.getUrl().toString().split("mailto:");
                String result = "";
                if(arrEmailShort != null && arrEmailShort.length > 1) {
                    for(int i=1;i<arrEmailShort.length;i++){
                        result += arrEmailShort[i];
                    }
                } else {
                    result = request.getUrl().toString();
                }
                Utils.sendEmail(getActivity(), result);
            } else {
                view.loadUrl(request.getUrl().toString());
            }

            return true;
        }
    }
}
