/*
 * Keeps download-related views in step with edition downloads reported by the application's
 * InfinityDownloadManager. The constructor builds an EditionChangeListener and registers it
 * through setListener. Its callbacks send start, finish, resume and cancel to changeState, and
 * progress to updateProgress. Both methods read shared maps from edition guid to view identifiers,
 * push state names through viewMaker.stateMinion and fire events through viewMaker.eventMinion.
 * isDownloadingTarget and isDownloadedTarget query the edition data source and the manager's
 * queue. destroy unregisters the listener and drops the references, so later callbacks no longer
 * reach the views.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.text.TextUtils;
import android.view.View;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.manager.InfinityDownloadManager;
import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadMinion {
    public static final String TAG = "DownloadMinion";
    public HashMap<String, ArrayList<String>> downloadViewMap;  //Key=editionGuid , value = viewIdentifiers
    public HashMap<String, ArrayList<String>> progressViewMap;  //Key=editionGuid , value = viewIdentifiers
    public HashMap<String, Integer> downloadsProgress; //Key=editionGuid , value = progress
    public ViewMaker viewMaker;
    /**
     * Assigned only in setListener, from the download manager; it stays null when no manager is
     * found, and the isDownloadingTarget and isDownloadedTarget checks then end in a caught
     * exception and return false.
     */
    public PS_EditionDataSource editionDataSource;
    public InfinityDownloadManager downloadManager;
    /**
     * The same instance is registered in setListener and removed in destroy, which lets the
     * contains check prevent a second registration.
     */
    protected Listeners.EditionChangeListener editionChangeListener;

    public DownloadMinion(ViewMaker _viewMaker) {
        try {
            viewMaker = _viewMaker;
            downloadViewMap = new HashMap<String, ArrayList<String>>();
            progressViewMap = new HashMap<String, ArrayList<String>>();
            downloadsProgress = new HashMap<String, Integer>();
            // Each callback wraps its work in try/catch, so an exception while updating views is
            // printed and never propagates to whoever invoked the callback.
            editionChangeListener = new Listeners.EditionChangeListener() {
                @Override
                public void downloadStarted(String guid) {
                    try {
                        changeState("downloading", guid);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void downloadFinished(String guid) {
                    try {
                        changeState("downloaded", guid);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Edition and page deletions, and pauseDownload below, leave the views unchanged.
                @Override
                public void deleteEdition(String guid) {
                }

                @Override
                public void deletePage(String guid) {
                }

                @Override
                public void progressUpdate(String guid, int progress) {
                    try {
                        updateProgress(guid, progress);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void cancelDownload(String guid) {
                    try {
                        // Skips when the fragment is detached, because the application's
                        // defaultState is read through the fragment.
                        if (viewMaker == null || viewMaker.fragment == null || !viewMaker.fragment.isAdded()) {
                            return;
                        }

                        // With a custom default, views are first set to "default" and then to the
                        // custom state; only the second call matches changeState's default-state
                        // branch, which resets the progressUpdate targets.
                        if (!viewMaker.fragment.application.defaultState.equals("default")) {
                            //We are using a custom state, set our default to our original default now
                            changeState("default", guid);   //We also need to reset our views default state back to ours
                        }

                        //We set the view back to its default state
                        changeState(viewMaker.fragment.application.defaultState, guid);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void resumeDownload(String guid) {
                    try {
                        changeState("downloading", guid);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void pauseDownload(String guid) {
                }

            };

            // Runs last so the listener already exists when it is handed to the manager.
            setListener();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setListener() {
        try {
            // A null viewMaker or fragment throws here and is caught, leaving downloadManager and
            // editionDataSource unset.
            InfinityApplication application = viewMaker.fragment.application;
            if (application != null) {
                downloadManager = (InfinityDownloadManager) application.getDownloadManager();
                if (downloadManager != null) {
                    if (downloadManager.downloadChangeListeners != null) {
                        // Repeated setListener calls register the listener once, so callbacks are
                        // not delivered twice.
                        if (!downloadManager.downloadChangeListeners.contains(editionChangeListener)) {
                            downloadManager.downloadChangeListeners.add(editionChangeListener);
                        }
                    }
                    editionDataSource = downloadManager.getEditionDataSource();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies newState to every view registered for the guid in both maps. "downloaded" (in any
     * case) also fires DownloadComplete and drops the guid's download entry, while the
     * application's default state also resets the views targeted by progressUpdate events.
     */
    public void changeState(String newState, String guid) {
        try {
            if (viewMaker == null || viewMaker.fragment == null || !viewMaker.fragment.isAdded()) {
                return;
            }

            ArrayList<String> viewList = downloadViewMap.get(guid);
            if (viewList != null) {
                // The map entry is removed only after the loop, so every view for the guid
                // receives DownloadComplete first.
                boolean download = false;
                // Declared outside the loop, so a suffix found for one view target is still
                // appended for later targets that contain no underscore.
                String pageGuid = "";
                for (String viewTarget : viewList) {
                    viewMaker.stateMinion.updateView(viewTarget, newState);
                    if (newState.equalsIgnoreCase("downloaded")) {
                        // Views are found by a tag equal to their identifier; a null result is
                        // passed straight to doEvents.
                        View targetView = viewMaker.rootView.findViewWithTag(viewTarget);
                        viewMaker.eventMinion.doEvents(targetView, "DownloadComplete");
                        download = true;
                    } else if (newState.equals(viewMaker.fragment.application.defaultState)) {
                        ViewConfiguration viewConfiguration = viewMaker.viewConfigurations.get(viewTarget);
                        if (viewConfiguration == null) {
                            viewConfiguration = viewMaker.uniqueConfigurations.get(viewTarget);
                        }
                        if (viewConfiguration != null) {
                            ArrayList<Event> downloadEvents = viewConfiguration.events.get("progressUpdate");
                            if (downloadEvents != null && downloadEvents.size() > 0) {
                                if (viewTarget.contains("_")) {
                                    // Text after the last underscore becomes the page guid; e.g.
                                    // view target "btn_ab12" gives "ab12", so an event target
                                    // "bar" becomes "bar_ab12" below.
                                    pageGuid = viewTarget.substring(viewTarget.lastIndexOf("_") + 1);
                                }
                                for (Event event : downloadEvents) {
                                    if (event.params != null && event.params.size() > 0) {
                                        String targetIdentifier = event.params.get("target");
                                        if (!pageGuid.equals("")) {
                                            targetIdentifier += "_" + pageGuid;
                                        }
                                        if (!TextUtils.isEmpty(targetIdentifier)) {
                                            viewMaker.stateMinion.updateView(targetIdentifier, newState);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (download) {
                    downloadViewMap.remove(guid);
                }
            }

            // Progress views take every state change, but unlike download views their entries are
            // never removed here.
            viewList = progressViewMap.get(guid);
            if (viewList != null) {
                for (String viewTarget : viewList) {
                    viewMaker.stateMinion.updateView(viewTarget, newState);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void updateProgress(String guid, int progress) {
        try {
            // Progress is stored before the events fire, so a handler calling getDownloadProgress
            // during the event sees the new value.
            downloadsProgress.put(guid, progress);
            ArrayList<String> viewList = progressViewMap.get(guid);
            if (viewList != null) {
                for (String viewTarget : viewList) {
                    // Views not in the current hierarchy are skipped rather than passed as null.
                    View targetView = viewMaker.rootView.findViewWithTag(viewTarget);
                    if (targetView != null) {
                        viewMaker.eventMinion.doEvents(targetView, "progressUpdate");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns 0 for a guid with no progress report yet, so callers cannot tell that case from a
     * reported 0.
     */
    public int getDownloadProgress(String guid) {
        try {
            if (downloadsProgress.containsKey(guid)) {
                return downloadsProgress.get(guid);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * True when the stored edition record has download_state 2 or 0, or when the guid is in the
     * manager's mEditionsToDownload queue. A null data source or manager ends in a caught
     * exception and false.
     */
    public boolean isDownloadingTarget(String guid) {
        try {
            PS_EditionModel editionModel = editionDataSource.getEdition(guid);
            if (editionModel != null && (editionModel.download_state == 2 || editionModel.download_state == 0)) {
                return true;
            }
            if (downloadManager.mEditionsToDownload != null && downloadManager.mEditionsToDownload.size() > 0) {
                for (PS_Edition edition : downloadManager.mEditionsToDownload) {
                    if (edition.editionguid.equals(guid)) {
                        return true;
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Only download_state 4 counts; any other state, a missing record or a failed lookup returns
     * false.
     */
    public boolean isDownloadedTarget(String guid) {
        try {
            PS_EditionModel editionModel = editionDataSource.getEdition(guid);
            if (editionModel != null) {
                if (editionModel.download_state == 4) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * All four fields are cleared inside one try, so if downloadManager is already null the
     * removal throws and none is cleared. Once viewMaker is null, changeState returns early.
     */
    public void destroy() {
        try {
            downloadManager.downloadChangeListeners.remove(editionChangeListener);
            editionChangeListener = null;
            editionDataSource = null;
            downloadManager = null;
            viewMaker = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the identifier from every guid's list in both maps. Re-putting an existing key only
     * replaces its value, so iterating entrySet does not fail; lists emptied this way stay in the
     * maps.
     */
    public void removeViewFromDownloads(String viewTargetIdentifer) {
        try {
            for (Map.Entry<String, ArrayList<String>> entry : downloadViewMap.entrySet()) {
                String key = entry.getKey();
                ArrayList<String> value = entry.getValue();
                value.remove(viewTargetIdentifer);
                downloadViewMap.put(key, value);
            }

            for (Map.Entry<String, ArrayList<String>> entry : progressViewMap.entrySet()) {
                String key = entry.getKey();
                ArrayList<String> value = entry.getValue();
                value.remove(viewTargetIdentifer);
                progressViewMap.put(key, value);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
