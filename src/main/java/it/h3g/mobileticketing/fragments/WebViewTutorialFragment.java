/*
 * Shows a tutorial page, whose address comes from the "info" argument, in a CustomWebView with
 * cache-first settings, hidden scrollbars and drag gestures swallowed. While the fragment is
 * resumed the action bar's back icon is hidden, so the continue button is the way out: it restores
 * the icon and pops the back stack. onPause also restores the icon, so it reappears however the
 * tutorial is left. Links load in the same view and certificate errors cancel the load.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import it.h3g.mobileticketing.CustomWebView;
import it.h3g.mobileticketing.R;

public class WebViewTutorialFragment extends Fragment {
    private static final String S_TAG = "WebViewTutorialFragment";
    private CustomWebView mWebView;
    private String url;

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
        return inflater.inflate(R.layout.webview_tutorial_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mWebView = (CustomWebView) view.findViewById(R.id.wv);
        /*
         * Webview settings
         */
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // 8 MiB (8,388,608 bytes) app cache limit, set only up to API 18.
            mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        }
        mWebView.getSettings().setAppCachePath(getActivity()
                .getApplicationContext()
                .getCacheDir()
                .getAbsolutePath());
        mWebView.getSettings().setAppCacheEnabled(true);
        // Cached content is served whenever present; the network is used only on a cache miss.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        /*
         * Webview client that handles resource loading
         */
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        // Returning true for ACTION_MOVE consumes drags so the page cannot be scrolled, while taps
        // still reach the WebView.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // url comes from setArguments and must be set before the view is created, or nothing is
        // loaded.
        if (url != null) {
            mWebView.loadUrl(url);
        }

        view.findViewById(R.id.b_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView()
                        .findViewById(R.id.iv_back).setVisibility(View.VISIBLE);

                // Pops the top back stack entry; when this fragment is paused, onPause also sets
                // the back icon visible.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            // getArguments() is the bundle just stored by super; a missing "info" key leaves url
            // null.
            url = getArguments().getString("info");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the back icon each time the tutorial becomes visible; onPause undoes this.
        Log.d(S_TAG, "onResume");
        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView()
                .findViewById(R.id.iv_back).setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Shows again the back button hidden in onResume, however the tutorial is left.
        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView()
                .findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
    }

    /**
     * Both overloads load every link in the same view and return true, so no link opens outside
     * the app; the WebResourceRequest overload is called from API 24.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //on normal version return true to do not launch the webbrowser
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Aborts the load on any certificate error.
            handler.cancel();
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            webView.loadUrl(request.getUrl().toString());
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }
    }
}
