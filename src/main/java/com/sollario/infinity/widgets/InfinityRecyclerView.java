/*
 * Wraps a RecyclerView with a hidden offline message and a centred spinner, all stacked in one
 * RelativeLayout. beginLoad and loadComplete share a counter. Each beginLoad hides the list and
 * shows the spinner. The spinner fades out and the list fades in over 333 ms only once
 * loadComplete brings the counter back to zero. Every method may be called from any thread: view
 * changes are applied directly on the main thread or posted to it.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollario.infinity.R;
import com.sollario.infinity.utils.StaticUtils;

public class InfinityRecyclerView extends RelativeLayout {

    public RecyclerView recyclerView;
    public TextView textView;
    protected ProgressBar progressBar;
    /**
     * Count of beginLoad calls not yet matched by loadComplete. loadComplete never takes it below
     * zero.
     */
    protected Integer loadCount = 0;
    public InfinityRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public InfinityRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InfinityRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        try {
            if (!this.isInEditMode()) {
                recyclerView = new RecyclerView(context);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                recyclerView.setLayoutParams(layoutParams);
                this.addView(recyclerView);

                // Setup TextView for files that are not downloaded for offline mode.
                textView = new TextView(context);
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                textView.setText(context.getString(R.string.errors_notDownloaded));
                textView.setLayoutParams(layoutParams);
                textView.setTextColor(Color.BLACK);
                this.addView(textView);
                // Added but hidden until showNotAvailableOffline makes it visible.
                textView.setVisibility(GONE);

                progressBar = new ProgressBar(context);
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                // The side is 50 times the value from getScreenDensityScale, rounded. With a scale
                // of 2.0 that gives 100 px.
                layoutParams.width = Math.round(StaticUtils.getScreenDensityScale(context) * 50f);
                layoutParams.height = Math.round(StaticUtils.getScreenDensityScale(context) * 50f);
                progressBar.setIndeterminate(true);
                progressBar.setLayoutParams(layoutParams);
                this.addView(progressBar);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Changes visibility only. If showNotAvailableOffline had set the list's alpha to 0, the list
     * stays transparent until a loadComplete fades it back in.
     */
    public void hideNotAvailableOffline(){
        try{
            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    try {
                        recyclerView.setVisibility(VISIBLE);
                        textView.setVisibility(GONE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            post(runner);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Hides the list and spinner through alpha rather than visibility, so the list keeps its
     * layout and a later loadComplete fade can bring it back. The work is posted so it runs on the
     * UI thread.
     */
    public void showNotAvailableOffline() {
        try {
            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    try {
                        recyclerView.setAlpha(0);
                        textView.setVisibility(VISIBLE);
                        progressBar.setAlpha(0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            post(runner);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void beginLoad() {
        try {
            loadCount++;
            // Comparing loopers detects the main thread. There the change applies at once; from
            // any other thread it is posted, so views are only touched on the UI thread.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                recyclerView.setAlpha(0);
                progressBar.setAlpha(1);
            } else {
                this.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.setAlpha(0);
                            progressBar.setAlpha(1);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public void loadComplete() {
        try {
            synchronized (loadCount) {
                // The guard stops the counter going negative when loadComplete is called more
                // often than beginLoad. Example: two beginLoad calls give 2. The first
                // loadComplete leaves 1 and takes the delayed branch; the second leaves 0 and
                // fades the list in.
                if (loadCount > 0)
                    loadCount--;
                if (loadCount <= 0) {
                    if (Looper.getMainLooper() == Looper.myLooper()) {
                        // animate() starts on its own, so the spinner and list cross-fade at the
                        // same time over 333 ms.
                        progressBar.animate().alpha(0).setDuration(333);
                        recyclerView.animate().alpha(1).setDuration(333);
                    } else {
                        this.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    progressBar.animate().alpha(0).setDuration(333);
                                    recyclerView.animate().alpha(1).setDuration(333);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                } else {
                    //need to check if we should have fallen through, if not then we will wait
                    this.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (loadCount <= 0) {
                                    progressBar.animate().alpha(0).setDuration(333);
                                    recyclerView.animate().alpha(1).setDuration(333);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, 333);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
