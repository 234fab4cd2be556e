/*
 * Pages through a list of InfinityGeoPush notifications in an Inbox_ViewPager and keeps the host
 * activity's list in step with the page shown. The host must implement ListSelectorCallback, which
 * onAttach casts it to. mNotifications must be set by the caller before onActivityCreated, because
 * the adapter is built from it there. Each page selection tells the host the new index, stores it
 * in ViewPagerIndex and passes that push to PushSaveLoad.readPush; notifyViewPager swaps in a new
 * list later.
 */
package com.sollario.infinity.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinity.R;
import com.sollario.infinity.components.adapters.InboxViewPagerAdapter;
import com.sollario.infinity.location.models.InfinityGeoPush;
import com.sollario.infinity.utils.PushSaveLoad;
import com.sollario.infinity.widgets.Inbox_ViewPager;

import java.util.ArrayList;

public class InboxFragment extends Fragment {

    /**
     * Index of the last selected page; starts at 0 and changes only in onPageSelected.
     */
    public int ViewPagerIndex = 0;
    public Inbox_ViewPager mViewPager;
    public ArrayList<InfinityGeoPush> mNotifications;
    private InboxViewPagerAdapter mPagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            //Inflate Layout
            View v = inflater.inflate(R.layout.fragment_inbox, container, false);

            return v;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);

            mViewPager = (Inbox_ViewPager) getView().findViewById(R.id.inbox_viewpager);
            // The adapter gets the same list object as mNotifications, so both see the same pushes
            // until notifyViewPager replaces them.
            mPagerAdapter = new InboxViewPagerAdapter(getActivity(), mNotifications, getActivity().getSupportFragmentManager());

            mViewPager.setAdapter(mPagerAdapter);

            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int arg0) {
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageSelected(int position) {
                    try {
                        // If onAttach's cast failed the callback is null, and the
                        // NullPointerException here is caught before ViewPagerIndex or readPush
                        // run.
                        mListSelectorCallback.updateList(position);
                        ViewPagerIndex = position;

                        PushSaveLoad.readPush(getActivity(), mNotifications.get(position));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });

            // onPageSelected does not fire for the page shown first, so the first push is passed
            // to readPush here; with an empty list get(0) throws and is only printed.
            PushSaveLoad.readPush(getActivity(), mNotifications.get(0));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ListSelectorCallback mListSelectorCallback;

    public interface ListSelectorCallback {
        void updateList(int index);
    }

    @Override
    public void onAttach(Activity a) {
        try {
            super.onAttach(a);
            // Throws ClassCastException if the activity does not implement ListSelectorCallback;
            // it is caught, leaving the callback null.
            mListSelectorCallback = (ListSelectorCallback) a;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void displayNotification(int index) {
        try {
            // Jumps without animation; when the index differs from the current page, ViewPager
            // fires onPageSelected, which updates the host, ViewPagerIndex and readPush.
            mViewPager.setCurrentItem(index, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void notifyViewPager(ArrayList<InfinityGeoPush> notifications) {
        try {
            // The adapter's list and the fragment's mNotifications are both replaced, so page
            // selection reads from the new list.
            mNotifications = notifications;
            mPagerAdapter.objects = notifications;
            mPagerAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
