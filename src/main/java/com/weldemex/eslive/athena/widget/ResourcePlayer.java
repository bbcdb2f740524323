/*
 * Shows a document in a JavaScript-enabled DocWebView, with a translucent spinner and caption laid
 * over it while it loads. showLoading and showResource switch visibility between the web view and
 * the two loading views. init registers a bridge object and loads the document page, call runs
 * script in that page, and destroy removes and frees the web view. After destroy, mDocWebView is
 * null, so none of the other methods may be called.
 */
package com.weldemex.eslive.athena.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldemex.eslive.R;
import com.weldemex.eslive.athena.ui.AthenaLivePlayerActivity;

public class ResourcePlayer extends RelativeLayout {

    private TextView mTextView;
    private ProgressBar mProgressBar;
    private DocWebView mDocWebView;
    /**
     * Kept so initView can build the child views, since each constructor stores it before calling
     * initView.
     */
    private Context mContext;

    public ResourcePlayer(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public ResourcePlayer(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        initView();
    }

    public ResourcePlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mContext = context;
        initView();
    }

    private void initView() {
        // The web view fills the layout but starts hidden until showResource is called.
        mDocWebView = new DocWebView(mContext);
        RelativeLayout.LayoutParams lpDoc = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        mDocWebView.setFocusable(false);
        mDocWebView.setClickable(false);
        mDocWebView.setVerticalScrollBarEnabled(false);
        mDocWebView.setHorizontalScrollBarEnabled(false);
        mDocWebView.setLayoutParams(lpDoc);
        mDocWebView.setVisibility(View.GONE);

        this.addView(mDocWebView);

        // Inflated with a null root, so the layout params in the XML are ignored and replaced by
        // the explicit size set below.
        mProgressBar = (ProgressBar) LayoutInflater.from(mContext)
                .inflate(R.layout.resource_player_loading, null);

        mProgressBar.setAlpha(0.4f);
        RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(
                mContext.getResources().getDimensionPixelSize(R.dimen.main_view_loading_width),
                mContext.getResources().getDimensionPixelSize(R.dimen.main_view_loading_height));

        lpLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The caption's BELOW rule refers to this id, so the spinner must carry it.
        mProgressBar.setId(R.id.doc_player_loading);
        mProgressBar.setLayoutParams(lpLoading);
        mProgressBar.setBackground(null);

        this.addView(mProgressBar);

        mTextView = new TextView(mContext);
        mTextView.setText(mContext.getText(R.string.live_document_loading));
        mTextView.setAlpha(0.4f);
        // Size is given in pixels because getDimensionPixelSize has already converted the
        // dimension.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getContext().getResources().getDimensionPixelSize(R.dimen.font_l));
        mTextView.setTextColor(mContext.getResources().getColor(android.R.color.white));

        RelativeLayout.LayoutParams lpLoadingText = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        lpLoadingText.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpLoadingText.addRule(RelativeLayout.BELOW, R.id.doc_player_loading);
        mTextView.setLayoutParams(lpLoadingText);

        this.addView(mTextView);

        // Configures the web view only after all three children have been added.
        initWebView();
    }

    /**
     * showLoading and showResource set the same three views to opposite visibilities.
     */
    public void showLoading() {
        mTextView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mDocWebView.setVisibility(View.GONE);
    }

    public void showResource() {
        mTextView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mDocWebView.setVisibility(View.VISIBLE);
    }

    private void initWebView() {
        mDocWebView.getSettings().setJavaScriptEnabled(true);

        mDocWebView.setWebChromeClient(new WebChromeClient() {

        });

        mDocWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("webview--", "onPageFinished: " + url);
            }
        });
    }

    public void call(String func) {
        // evaluateJavascript is available from KitKat onward and its result is ignored; older
        // devices fall back to loadUrl, where the string must be a javascript: URL to run as
        // script.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mDocWebView.evaluateJavascript(func, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {

                }
            });
        } else {
            mDocWebView.loadUrl(func);
        }
    }

    public void load(String url) {
        mDocWebView.loadUrl(url);
    }

    public void init(AthenaLivePlayerActivity.JSInteraction control, String docHtml) {
        // The bridge is registered before the page loads, because an added interface becomes
        // visible to script only on the next page load.
        mDocWebView.addJavascriptInterface(control, "control");
        mDocWebView.loadUrl(docHtml);
    }

    public void destroy() {
        // The null check makes a second destroy call do nothing; the view is detached from the
        // layout before it is destroyed.
        if (mDocWebView != null) {
            this.removeView(mDocWebView);
            mDocWebView.removeAllViews();
            mDocWebView.destroy();
            mDocWebView = null;
        }
    }

}
