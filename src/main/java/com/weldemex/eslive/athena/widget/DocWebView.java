package com.weldemex.eslive.athena.widget;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view the courseware page runs in.
 */
public class DocWebView extends WebView {

    public DocWebView(Context context) {
        super(context);
    }
}
