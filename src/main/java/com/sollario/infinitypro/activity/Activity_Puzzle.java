package com.sollario.infinitypro.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcelable;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollario.infinitypro.R;
import com.sollario.infinitypro.object.Puzzle;

/**
 * Plays one puzzle (the "puzzle" extra): its page in a web view, titled with its name.
 */
public class Activity_Puzzle extends Activity_BasicTitleToolbar {

    protected Puzzle mPuzzle;
    protected WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            Parcelable puzzle = getIntent().getParcelableExtra("puzzle");
            if (puzzle instanceof Puzzle) {
                mPuzzle = (Puzzle) puzzle;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_puzzle;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void setupViews() {
        super.setupViews();
        try {
            mWebView = (WebView) findViewById(R.id.puzzleActivity_webView);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.setWebViewClient(new WebViewClient());
            if (mPuzzle != null && mPuzzle.mUrl != null) {
                mWebView.loadUrl(mPuzzle.mUrl);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        try {
            if (mTitle != null && mPuzzle != null) {
                mTitle.setText(mPuzzle.mTitle);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onBackPressed();
    }
}
