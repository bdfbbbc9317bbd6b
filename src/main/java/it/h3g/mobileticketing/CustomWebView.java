package it.h3g.mobileticketing;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView used in the web page layouts (id wv); it adds nothing to WebView.
 */
public class CustomWebView extends WebView {

    /**
     * The three constructors match WebView's own, so the view can be built in code or inflated
     * from XML, with or without a style.
     */
    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
