package it.h3g.mobileticketing.network;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient that reports a failed page load to its listener, if one is set. Only errors of the
 * page itself count: a sub-resource that fails to load (an image, a script) is not reported.
 */
public class WebViewTutorialClient extends WebViewClient {

    private static final String S_TAG = "WebViewTutorialClient";

    private WebViewTutorialClientListener mListener;

    public interface WebViewTutorialClientListener {
        void onError();
    }

    /**
     * Passing null stops notifications. Errors are then only logged.
     */
    public void setWebViewTutorialClientListener(WebViewTutorialClientListener listener) {
        mListener = listener;
    }

    /**
     * Called before API 23, only for errors of the main page.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.d(S_TAG, "onReceivedError " + errorCode + " " + description + " " + failingUrl);
        notifyError();
    }

    /**
     * Called from API 23 for every resource; it does not call super, which would call the
     * overload above for the same error a second time.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.d(S_TAG, "onReceivedError " + request.getUrl() + " " + error.getErrorCode() + " " + error.getDescription());
        // Checked only here: the older overload fires only for the page itself, so it needs no
        // filter.
        if (request.isForMainFrame()) {
            notifyError();
        }
    }

    /**
     * The listener may be null; the error has already been logged either way.
     */
    private void notifyError() {
        if (mListener != null) {
            mListener.onError();
        }
    }
}
