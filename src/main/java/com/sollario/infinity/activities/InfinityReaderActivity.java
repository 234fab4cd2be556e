/*
 * Hosts the digital-edition reader inside a template screen. onCreate picks up the reader bundle
 * from the launching intent, sends a Google Analytics event for it, and opens the tutorial the
 * first time the reader is used. viewLoaded then finds the ReaderView by its tag and connects it
 * to this activity: the download progress bar, the tutorial listener, page taps that show or hide
 * the menu, and a callback that records the menu's visibility. onConfigurationChanged puts that
 * recorded visibility back after rotation. onDestroy clears the static click-listener lists and
 * the stored subscription edition.
 */
package com.sollario.infinity.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.infinity.TrackingConfig;
import com.sollario.infinity.components.objectified.infinity.TrackingEvent;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.infinity.reader.ClickListeners;
import com.sollario.infinity.widgets.ReaderView;

public class InfinityReaderActivity extends InfinityRotatableActivity {

    /**
     * Assigned in viewLoaded only when a view tagged with the reader component id is a ReaderView,
     * so it stays null otherwise; onDestroy sets it back to null.
     */
    protected ReaderView readerView;
    /**
     * Activity-level progress bar for edition downloads; it shares the screen with the fragment's
     * own progressBar and the code keeps just one of the two showing.
     */
    protected ProgressBar progressiveBar;
    protected Listeners.EditionChangeListener editionChangeListener;
    protected Bundle readerBundle;
    protected com.sollario.infinity.reader.Listeners.TutorialClickListener tutorialClickListener;

    /**
     * Loaded from a build flag in viewLoaded; it starts false until that runs.
     */
    protected boolean clickShowsMenu = false;
    /**
     * Last menu visibility reported through menuHiderCallback, stored as a View visibility int and
     * reapplied after a configuration change.
     */
    protected int menuVis = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // rootView must already be set by super.onCreate, so this lookup has to come after
            // that call.
            progressiveBar = (ProgressBar) rootView.findViewById(R.id.reader_progressBar);
            tutorialClickListener = new com.sollario.infinity.reader.Listeners.TutorialClickListener() {
                @Override
                public void toggleVisibility(boolean buttonClicked) {
                    // Only an actual button press opens the tutorial; a call with false does
                    // nothing.
                    if (buttonClicked) {
                        try {
                            showTutorial();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } catch (Error er) {
                            er.printStackTrace();
                        }
                    }
                }
            };

            Bundle extras = getIntent().getExtras();
            // Without a "readerBundle" extra, readerBundle stays null and no tracking event is
            // sent; viewLoaded then passes that null on to the reader.
            if (extras != null && extras.containsKey("readerBundle")) {
                readerBundle = extras.getBundle("readerBundle");

                if (application.trackingConfigs != null && application.trackingConfigs.size() > 0) {
                    // Each config is checked on its own, so two Google Analytics configs that both
                    // define "loadDigitalEdition" each send the event once; configs from other
                    // providers are skipped even if they define it.
                    for (TrackingConfig tc : application.trackingConfigs) {
                        if (tc.events != null && tc.events.size() > 0) {
                            TrackingEvent te = tc.events.get("loadDigitalEdition");
                            if (te != null && tc.provider.equalsIgnoreCase("Google Analytics") ) {
                                TrackingMinion.trackSpecialOnGA(te, readerBundle);
                            }
                        }
                    }
                }
            }

            //Show the tutorial on first opening of it.
            SharedPreferences prefs = getSharedPreferences("ReaderSettingsFile", MODE_PRIVATE);

            // Only whether the key exists matters, not its value. It is written and committed
            // synchronously before the tutorial starts, so the tutorial appears once per install
            // even if starting it fails.
            if (!prefs.contains("shownTutorial")) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("shownTutorial", "shown");
                editor.commit();
                showTutorial();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error er) {
            er.printStackTrace();
        }
    }

    /**
     * Starts the help activity as a separate screen on top of the reader; the first-run check and
     * the tutorial listener both go through here.
     */
    protected void showTutorial() {
        try {
            Intent readerTutorialIntent = new Intent(InfinityReaderActivity.this, InfinityReaderHelpActivity.class);
            this.startActivity(readerTutorialIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error er) {
            er.printStackTrace();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_reader;
    }

    /**
     * Left empty, so the reader never locks its orientation; onConfigurationChanged deals with
     * rotation instead.
     */
    @Override
    protected void setRotationLock() {
    }

    @Override
    protected void viewLoaded(View view) {
        try {
            super.viewLoaded(view);

            // The reader is found by the tag held in application.readerComponentId, not by a
            // resource id. If no matching ReaderView exists, none of the wiring below runs.
            View reader = view.findViewWithTag(application.readerComponentId);
            if (reader != null && reader instanceof ReaderView) {
                readerView = (ReaderView) reader;

                // Opening from the archive template marks the fragment, comparing the name
                // case-insensitively with the cm_template_archive string.
                if (!TextUtils.isEmpty(parentTemplateName) && parentTemplateName.equalsIgnoreCase(getString(R.string.cm_template_archive))) {
                    readerView.readerFragment.isFromArchive = true;
                }

                editionChangeListener = new Listeners.EditionChangeListener() {
                    @Override
                    public void downloadStarted(String editionGuid) {
                        try {
                            // Shows the activity bar only while the fragment's own progressBar is
                            // hidden, so two bars never appear at once.
                            if (readerView.readerFragment.progressBar.getVisibility() != View.VISIBLE) {
                                progressiveBar.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void progressUpdate(String editionGuid, int progress) {
                        try {
                            // The bar starts indeterminate; the first progress update switches it
                            // to determinate so that setProgress has a visible effect.
                            if (progressiveBar.isIndeterminate()) {
                                progressiveBar.setIndeterminate(false);
                            }
                            progressiveBar.setProgress(progress);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }


                    @Override
                    public void downloadFinished(String editionGuid) {
                        try {
                            progressiveBar.setVisibility(View.GONE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void resumeDownload(String editionId) {
                    }

                    @Override
                    public void pauseDownload(String editionId) {
                    }

                    @Override
                    public void cancelDownload(String editionId) {
                    }

                    @Override
                    public void deleteEdition(String editionId) {
                        //DO NOTHING IN INFINITY
                    }

                    @Override
                    public void deletePage(String editionId) {
                        //DO NOTHING IN INFINITY
                    }
                };
                // The fragment reports downloads through this listener and tutorial button presses
                // through the tutorial listener.
                readerView.readerFragment.containerEditionListener = editionChangeListener;
                readerView.readerFragment.tutorialClickListener = tutorialClickListener;
                // A ReaderView that already holds a bundle (for example, after the view is
                // rebuilt) is not loaded again; its value-changed events are replayed instead.
                // Only a fresh view receives the intent's bundle through updateReader.
                if (readerView.readerBundle == null) {
                    readerView.readerBundle = readerBundle;
                    readerView.readerFragment.updateReader(readerBundle);
                } else {
                    //Trigger events again - this calls onValueChanged.
                    readerView.readerFragment.triggerOnValueChangedEvents();
                }

                readerView.readerFragment.publicPageClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            //If they click the screen and we have set it to show - show it
                            boolean showHidden = getResources().getBoolean(R.bool.buildFlag_reader_allowHideMenu);
                            // With buildFlag_reader_allowHideMenu off, page taps do nothing here.
                            if (showHidden) {
                                // Swaps which progress bar shows along with the menu. If the
                                // activity bar is visible, it is hidden and the fragment's bar
                                // takes over when the edition is progressive. Otherwise the
                                // activity bar is shown when progressive and the fragment's bar is
                                // hidden.
                                if (progressiveBar.getVisibility() == View.VISIBLE) {
                                    progressiveBar.setVisibility(View.GONE);
                                    if (readerView.readerFragment.isProgressive) {
                                        readerView.readerFragment.progressBar.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    if (readerView.readerFragment.isProgressive) {
                                        progressiveBar.setVisibility(View.VISIBLE);
                                    }
                                    readerView.readerFragment.progressBar.setVisibility(View.GONE);
                                }

                                templateFragment.viewMaker.toggleVisibility(application.readerComponentId, rootView);
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                };

                // Records every visibility change the fragment reports, so onConfigurationChanged
                // can restore the same state.
                readerView.readerFragment.menuHiderCallback = new Listeners.MenuHiderCallback() {
                    @Override
                    public void callBack(int visibility) {
                        menuVis = visibility;
                    }
                };

                clickShowsMenu = getResources().getBoolean(R.bool.buildFlag_reader_clickShowsMenu);

                try {
                    String colourMatch = readerView.foregroundColour;
                    if (colourMatch != null) {
                        // Color.parseColor throws IllegalArgumentException on an unrecognised
                        // colour string; the empty catch below then keeps the bar's default tint.
                        // MULTIPLY tints both the spinner and the progress drawables.
                        int parsedColor = Color.parseColor(colourMatch);
                        progressiveBar.getIndeterminateDrawable().setColorFilter(parsedColor, PorterDuff.Mode.MULTIPLY);
                        progressiveBar.getProgressDrawable().setColorFilter(parsedColor, PorterDuff.Mode.MULTIPLY);
                    }
                } catch (IllegalArgumentException ex) {
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error er) {
            er.printStackTrace();
        }
    }

    /**
     * Saves the edition guid under "SubsEdition" in the reader prefs, then opens subscriptions
     * through the event dispatcher's user handler, which can read the guid back. onDestroy
     * overwrites this entry.
     */
    public void openSubs(String editionGuid){
        SharedPreferences prefs = this.getSharedPreferences( "ReaderSettingsFile", this.MODE_PRIVATE );
        prefs.edit().putString("SubsEdition", editionGuid).commit();
        templateFragment.viewMaker.eventMinion.mDispatcher.mHandlerUser.openSubscriptions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // After rotation the menu's visibility is put back from menuVis after 300 ms, letting the
        // layout change settle first. Nothing is scheduled if the template fragment, the reader
        // component id or the root view is missing.
        if (templateFragment != null && application.readerComponentId != null && rootView != null) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //Reassign the menus original visibility setting once the offset has fired.
                    templateFragment.viewMaker.setMenuBarVisibility(application.readerComponentId, rootView, menuVis);
                }
            }, 300);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // These listener lists are static on ClickListeners, so they outlive this activity;
            // clearing them here drops the reader's registrations when it closes.
            if (ClickListeners.clickListeners != null) {
                ClickListeners.clickListeners.clear();
            }

            if (ClickListeners.downClickListeners != null) {
                ClickListeners.downClickListeners.clear();
            }

            if (ClickListeners.rightClickListeners != null) {
                ClickListeners.rightClickListeners.clear();
            }

            if (ClickListeners.upClickListeners != null) {
                ClickListeners.upClickListeners.clear();
            }

            if (ClickListeners.leftClickListeners != null) {
                ClickListeners.leftClickListeners.clear();
            }
            SharedPreferences prefs = this.getSharedPreferences( "ReaderSettingsFile", this.MODE_PRIVATE );
            // Clears the saved subscription edition so a later reader session does not pick up
            // this one's guid.
            prefs.edit().putString("SubsEdition", "").commit();
            readerView = null;
            super.onDestroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error er) {
            er.printStackTrace();
        }
    }

    public ReaderView getReaderView() {
        return readerView;
    }
}
