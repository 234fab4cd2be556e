/*
 * Shows the reader tutorial as a two-page overlay that is dismissed by tapping. On tablets one tap
 * on the first page closes it. On phones the first tap switches to a second page, and a tap there
 * closes it. The page being shown is saved with the instance state so a rotation restores the same
 * page.
 */
package com.sollario.infinity.activities;

import android.os.Bundle;
import android.view.View;

import com.sollario.infinity.R;

public class InfinityReaderHelpActivity extends BasicActivity {

    /**
     * Layout resource id of the page on screen, either activity_reader_help or
     * activity_reader_help_cont; it is saved under "mCurrentView".
     */
    protected int mCurrentView;
    protected View mRootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setupHelpView(savedInstanceState);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * With no saved state, the first page is shown; the base class must already have inflated it,
     * because rootView is looked up without a setContentView call. A restored value of
     * activity_reader_help_cont goes straight to the second page.
     */
    protected void setupHelpView(Bundle savedInstanceState){
        try {
            mCurrentView = R.layout.activity_reader_help;
            if (savedInstanceState != null) {
                mCurrentView = savedInstanceState.getInt("mCurrentView");
            }

            if (mCurrentView == R.layout.activity_reader_help) {
                mCurrentView = R.layout.activity_reader_help;
                mRootView = findViewById(R.id.rootView);
                mRootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Tablets skip the second page, so for them one tap ends the tutorial.
                            if (application.isTablet()) {
                                finish();
                            } else {
                                // After the content is replaced, rootView has to be looked up
                                // again and a new listener attached, because the old view no
                                // longer belongs to the activity.
                                setContentView(R.layout.activity_reader_help_cont);
                                mCurrentView = R.layout.activity_reader_help_cont;
                                mRootView = findViewById(R.id.rootView);
                                mRootView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            finish();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                });
            } else {
                setContentView(R.layout.activity_reader_help_cont);
                mCurrentView = R.layout.activity_reader_help_cont;
                mRootView = findViewById(R.id.rootView);
                mRootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                            finish();
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_reader_help;
    }

    @Override
    protected void setRotationLock() {
        //Tutorial activity never locks rotation
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // Saved before super so a rotation comes back on the same tutorial page.
            outState.putInt("mCurrentView", mCurrentView);
            super.onSaveInstanceState(outState);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
