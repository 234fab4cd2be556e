/*
 * Gives the reader's fragments a shared lifecycle. onAttach keeps the application, and
 * onCreateView inflates whatever getLayout() returns. onPause and onResume time how long the
 * fragment was away, so that onHalfHour() runs once after each long absence. Subclasses override
 * the layout, menu and back hooks; the defaults mean no menu, no item handled and back allowed.
 * displayToast gets toasts onto the main thread from any caller.
 */
package com.sollario.readersdk.fragments;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sollario.readersdk.R;
import com.sollario.readersdk.components.objects.FauxMenuItem;

/**
 * Base of the reader's fragments: inflates getLayout(), keeps the Application at hand, offers the
 * menu hooks FragmentHolderActivity calls, and calls onHalfHour() when the fragment comes back
 * after being away for half an hour or more.
 */
public class Fragment_Basic extends Fragment {

    /**
     * Time away after which onHalfHour() runs on resume: 30 minutes.
     */
    protected static final long HALF_HOUR = 30 * 60 * 1000L;

    /**
     * Set in onAttach; stays null if the cast fails, so subclasses must not assume it is there.
     */
    public Application mApplication;

    /**
     * When the fragment was last paused; 0 while it has not been paused.
     */
    protected long mPausedAt = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mApplication = (Application) context.getApplicationContext();
        } catch (Exception ex) {
            // A failed cast is only logged, and attaching carries on.
            ex.printStackTrace();
        }
    }

    /**
     * Layout inflated by onCreateView; subclasses give their own.
     */
    protected int getLayout() {
        return R.layout.readersdk_fragment_basic;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays null when inflation throws, so subclasses calling super.onCreateView must check
        // for null before looking up views.
        View view = null;
        try {
            view = inflater.inflate(getLayout(), container, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

    @Override
    public void onPause() {
        // Every pause restamps the time, so the half hour always counts from the most recent
        // pause.
        mPausedAt = System.currentTimeMillis();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The mPausedAt > 0 test skips the first resume, which has no earlier pause. For
            // example, resuming 31 minutes after a pause gives 1,860,000 ms, which is at least
            // 1,800,000 ms, so onHalfHour runs; after 29 minutes it does not.
            if (mPausedAt > 0 && System.currentTimeMillis() - mPausedAt >= HALF_HOUR) {
                // Cleared before the hook runs, so this stamp can trigger onHalfHour at most once
                // even if the hook throws.
                mPausedAt = 0;
                onHalfHour();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called when the fragment resumes after half an hour or more away, so content can be
     * refreshed.
     */
    public void onHalfHour() {
    }

    /**
     * Menu resource the holding activity inflates for this fragment; -1 means no menu.
     */
    public int getMenuLayout() {
        // Any negative-one return tells the caller to inflate no menu, so setupMenu is then
        // pointless.
        return -1;
    }

    /**
     * Called once the menu from getMenuLayout() has been inflated.
     */
    public void setupMenu(Menu menu) {
    }

    /**
     * Returns true when the fragment handled the item; the default handles nothing.
     */
    public boolean processMenuClick(FauxMenuItem item) {
        return false;
    }

    /**
     * False keeps the user on this screen (the fragment dealt with back itself); the default lets
     * the activity go back.
     */
    public boolean canGoBack() {
        return true;
    }

    public void displayToast(String message) {
        displayToast(message, false);
    }

    /**
     * Shows message as a toast, long or short; safe to call from any thread.
     */
    public void displayToast(final String message, final boolean longToast) {
        try {
            // Nothing is built while detached. The runnable checks getActivity() again because it
            // may run after the fragment has been detached.
            if (getActivity() == null) {
                return;
            }
            Runnable show = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), message, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            // On the main thread the toast is shown straight away; any other thread hands it to
            // the activity's UI thread.
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                show.run();
            } else {
                getActivity().runOnUiThread(show);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
