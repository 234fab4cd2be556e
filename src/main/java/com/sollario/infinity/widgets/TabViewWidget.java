/*
 * Tab bar built from the view_tabbar layout: a row of TabViewButtons above a ViewPager of tab
 * content. The same tabButtons list is also the adapter's tabs list, so addTab adds a button and a
 * page in one step and then refreshes the adapter. Tapping a button forwards to
 * publicClickListener, highlights it and moves the pager to the same index. Swiping the pager
 * highlights the button at the new page index. Highlighting compares each button's tag, the Tab it
 * was built from, using equals.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sollario.infinity.R;
import com.sollario.infinity.components.adapters.TabContentAdapter;
import com.sollario.infinity.components.objectified.infinity.Tab;
import com.sollario.readersdk.components.downloads.RequestQueueSingleton;

import java.util.ArrayList;

public class TabViewWidget extends RelativeLayout {

    protected ArrayList<TabViewButton> tabButtons;

    protected ViewPager tabContentView;
    protected LinearLayout tabButtonView;
    /**
     * Internal handler set on every tab button; it runs publicClickListener before its own
     * highlight and page change.
     */
    protected View.OnClickListener buttonClickListener;
    /**
     * Optional; when set, it gets every button tap before the highlight and page change.
     */
    public View.OnClickListener publicClickListener;
    /**
     * Background colour of the selected button; unselected buttons get a transparent background.
     */
    public int highlightColour = Color.CYAN;
    protected TabContentAdapter tabContentAdapter;

    public TabViewWidget(Context context) {
        super(context);
        init(context);
    }

    public TabViewWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TabViewWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    protected void init(Context context) {
        if (!isInEditMode()) {
            try {
                // Attaching the inflated layout to this view is what lets findViewById below find
                // the pager and the button row.
                LayoutInflater.from(context).inflate(R.layout.view_tabbar, this, true);

                tabButtons = new ArrayList<TabViewButton>();

                tabContentView = (ViewPager) findViewById(R.id.tabBar_tabContent);
                tabContentView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i2) {

                    }

                    @Override
                    public void onPageSelected(int i) {
                        try {
                            // Page and button share one index because buttons are added to
                            // tabButtons in the same order the adapter serves the pages.
                            TabViewButton selectedButton = tabButtons.get(i);
                            highlightButton(selectedButton);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {

                    }
                });

                tabButtonView = (LinearLayout) findViewById(R.id.tabBar_tabButtons);
                buttonClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (publicClickListener != null) {
                                publicClickListener.onClick(view);
                            }
                            highlightButton(view);
                            // indexOf looks up the tapped button in the same list the adapter
                            // uses, so the pager moves to the page built for that tab.
                            int index = tabButtons.indexOf(view);
                            tabContentView.setCurrentItem(index);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                // The context must be a FragmentActivity; any other context throws here, the
                // exception is caught, and the pager gets no adapter.
                tabContentAdapter = new TabContentAdapter(((FragmentActivity) context).getSupportFragmentManager());
                // The adapter gets this same list rather than a copy, so buttons added later are
                // seen by the adapter once notifyDataSetChanged runs.
                tabContentAdapter.tabs = tabButtons;
                tabContentView.setAdapter(tabContentAdapter);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void addTab(Tab tab) {
        try {
            TabViewButton tabButton = new TabViewButton(getContext());
            tabButton.textView.setText(tab.name);
            tabButton.imageView.setImageUrl(tab.imageUrl, RequestQueueSingleton.getInstance().getImageLoader());
            tabButton.setTag(tab);
            tabButton.setOnClickListener(buttonClickListener);
            tabButtons.add(tabButton);
            tabButtonView.addView(tabButton);
            tabContentAdapter.notifyDataSetChanged();
            // Highlights the button of the page now shown; after the first tab the pager is on
            // index 0, so that first button is highlighted.
            highlightButton(tabButtons.get(tabContentView.getCurrentItem()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void highlightButton(View button) {
        try {
            for (TabViewButton tabBtn : tabButtons) {
                // Matched by equals on the tags, so each button whose Tab equals the given
                // button's is highlighted and the rest are cleared.
                if (!button.getTag().equals(tabBtn.getTag())) {
                    tabBtn.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    tabBtn.setBackgroundColor(highlightColour);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
