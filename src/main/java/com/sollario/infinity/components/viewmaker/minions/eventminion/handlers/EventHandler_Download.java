/*
 * Handles download-related UI events: it works out which edition an event refers to, starts or
 * reopens its download, deletes editions and reports download progress. `download` builds an
 * edition from the event parameters and the feed item, then checks it with `verifyEdition`. If it
 * is incomplete, it falls back to the publication's cached latest edition, a fetch of that
 * publication's editions, or the application's latest edition, before handing off to
 * `commenceEditionDownload`. Deletion removes the download manager's record at once, removes the
 * edition's files on a background thread, and then reloads the template. Toasts and download-state
 * changes run directly on the main looper or are posted to the root view otherwise, and most
 * finished paths call `popEventBubble`.
 */
package com.sollario.infinity.components.viewmaker.minions.eventminion.handlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.sollario.infinity.R;
import com.sollario.infinity.activities.BasicActivity;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.manager.InfinityDownloadManager;
import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Relies on `mApplication`, `mActivity`, `mViewMaker` and `popEventBubble` from
 * `EventHandler_Basic`; every public method catches its own exceptions and only prints them, so
 * callers never see a failure.
 */
public class EventHandler_Download extends EventHandler_Basic
{
    public EventHandler_Download(EventMinion eventMinion)
    {
        super(eventMinion);
    }

    /**
     * Starts a download only when the network is available and the download manager reports no
     * running downloads. With a download already running, nothing happens at all: no toast and no
     * `popEventBubble`. Edition resolution order: a complete edition built from event and item
     * data, then the publication's cached latest edition, then a fetched list for that
     * publication, then the application's latest edition when no publication guid is known.
     */
    public void download(final Event event, FeedContent itemData)
    {
        try
        {
            //Check offline
            InfinityDownloadManager downloadManager = (InfinityDownloadManager) mApplication.getDownloadManager();
            if (mApplication.isNetworkAvailable())
            {
                //Check no other download processes live
                if (downloadManager.currentDownloads < 1)
                {
                    // A null "downloadIdentifier" leaves the edition guid unset, so the fallbacks
                    // below are used to resolve an edition.
                    String downloadIdentifier = event.params.get("downloadIdentifier");
                    // The raw identifier becomes the guid first, so it is kept when the item data
                    // has no matching key.
                    final PS_Edition editionToDownload = new PS_Edition();
                    editionToDownload.editionguid = downloadIdentifier;
                    if (itemData != null)
                    {
                        // The identifier is used as a key after stripping every '%': for example
                        // "%guid%" looks up "guid" in `itemData.strings`, and the value found
                        // there replaces the guid.
                        if (downloadIdentifier != null && itemData.strings.containsKey(downloadIdentifier.replace("%","")))
                        {
                            editionToDownload.editionguid = itemData.strings.get(downloadIdentifier.replace("%",""));
                        }
                        // These item fields fill exactly the fields `verifyEdition` demands
                        // besides the guids, so without item data the edition can never verify and
                        // a fallback path is taken.
                        editionToDownload.date = itemData.get("editiondate");
                        editionToDownload.name = itemData.get("editionname");
                        editionToDownload.pages = itemData.get("pagecount");
                        editionToDownload.pubguid = itemData.get("publicationguid");
                        editionToDownload.pubName = itemData.get("publicationname");
                        editionToDownload.url = itemData.get("imageurl");
                    }

                    // The event's "publicationguid" is used only when the item data gave an empty
                    // or null publication guid.
                    if (TextUtils.isEmpty(editionToDownload.pubguid))
                    {
                        editionToDownload.pubguid = event.params.get("publicationguid");
                    }
                    if (verifyEdition(editionToDownload) == false)
                    {
                        // A publication guid without a complete edition means the newest edition
                        // of that publication is wanted.
                        if (StaticUtils.isNotEmptyOrNull(editionToDownload.pubguid))
                        {
                            //Only have pub guid - Get latest edition for pub
                            PS_Edition publicationEdition = mApplication.getLatestEditionForPublication(editionToDownload.pubguid);
                            // The cached edition is used only when it belongs to the requested
                            // publication; otherwise, including when nothing is cached, the
                            // editions are fetched from the server instead.
                            if (publicationEdition != null && editionToDownload.pubguid.equals(publicationEdition.pubguid))
                            {
                                if (verifyEdition(publicationEdition))
                                {
                                    commenceEditionDownload(publicationEdition, event);
                                }
                                else
                                {
                                    // Toasts must be shown from the main thread, so off the main
                                    // looper the same toast is posted to the root view.
                                    if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                        Toast.makeText(mActivity, mApplication.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
                                    } else {
                                        mViewMaker.rootView.post(new Runnable() {
                                                                     @Override
                                                                     public void run() {
                                                                          Toast.makeText(mActivity, mApplication.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
                                                                      }
                                                                 });
                                    }
                                    // Reached when a cached edition for the publication exists but
                                    // lacks required fields; the event is finished here without
                                    // downloading.
                                    popEventBubble();
                                }
                            }
                            else
                            {
                                // The progress dialog stays up until the listener below hides it.
                                // If the fragment is no longer added, neither branch hides it.
                                String progressMessage = mApplication.getString(R.string.dialogs_progressDownloadingEdition);
                                progressMessage += mApplication.getString(R.string.ellipsis);
                                // The progress dialog stays up until the listener below hides it.
                                // If the fragment is no longer added, neither branch hides it.
                                mViewMaker.showProgressDialog(true, null, progressMessage);

                                // The listener may be called on a thread other than the main one,
                                // which is why each toast inside it checks the looper before
                                // showing.
                                Listeners.EditionsListener editionListener = new Listeners.EditionsListener()
                                {
                                    @Override
                                    public void complete(ArrayList<PS_Edition> editions)
                                    {
                                        try
                                        {
                                            //Anchor if fragment is not alive - don't try anything
                                            if (editions != null && editions.size() > 0 && mViewMaker != null && mViewMaker.fragment != null && mViewMaker.fragment.isAdded())
                                            {
                                                mViewMaker.showProgressDialog(false, null, null);
                                                // Only the first returned edition is considered; the
                                                // code treats it as the latest for the publication.
                                                PS_Edition edition = editions.get(0);
                                                if (verifyEdition(edition))
                                                {
                                                    try
                                                    {
                                                        // A `NullPointerException` from here shows a toast
                                                        // but, unlike the invalid-edition branch, does not
                                                        // call `popEventBubble`.
                                                        commenceEditionDownload(edition, event);
                                                    }
                                                    catch (NullPointerException ex)
                                                    {
                                                        if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                                            Toast.makeText(mActivity, mApplication.getString(R.string.errors_noDownloadForEdition), Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            mViewMaker.rootView.post(new Runnable() {
                                                                                         @Override
                                                                                         public void run() {
                                                                                             Toast.makeText(mActivity, mApplication.getString(R.string.errors_noDownloadForEdition), Toast.LENGTH_SHORT).show();
                                                                                         }
                                                                                     }
                                                            );
                                                        }
                                                    }
                                                }
                                                else
                                                {
                                                    if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                                        Toast.makeText(mActivity, mApplication.getString(R.string.errors_noDownloadForEdition), Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        mViewMaker.rootView.post(new Runnable() {
                                                                                     @Override
                                                                                     public void run() {
                                                                                         Toast.makeText(mActivity, mApplication.getString(R.string.errors_noDownloadForEdition), Toast.LENGTH_SHORT).show();
                                                                                     }
                                                                                 }
                                                        );
                                                    }
                                                    popEventBubble();
                                                }
                                            }
                                        }
                                        catch (Exception ex)
                                        {
                                            //Failed to get latest edition download
                                            ex.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void failed()
                                    {
                                        //Anchor if fragment is not alive - don't try anything
                                        if (mViewMaker != null && mViewMaker.fragment != null && mViewMaker.fragment.isAdded())
                                        {
                                            mViewMaker.showProgressDialog(false, null, null);
                                            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                                Toast.makeText(mActivity, mApplication.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
                                            } else {
                                                mViewMaker.rootView.post(new Runnable() {
                                                                             @Override
                                                                             public void run() {
                                                                                 Toast.makeText(mActivity, mApplication.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
                                                                             }
                                                                         }
                                                );
                                            }
                                            popEventBubble();
                                        }
                                    }
                                };
                                // Starts the asynchronous fetch for the publication's editions;
                                // the outcome is handled entirely in the listener above.
                                mApplication.downloadEditions(editionListener, editionToDownload.pubguid);
                            }
                        }
                        else
                        {
                            //Use latest edition
                            PS_Edition latestEdition = mApplication.getLatestEdition();
                            // `verifyEdition` returns false for a null edition, so an application
                            // with no latest edition reaches the error toast rather than throwing.
                            if (verifyEdition(latestEdition))
                            {
                                commenceEditionDownload(latestEdition, event);
                            }
                            else {
                                if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                    Toast.makeText(mActivity, mApplication.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
                                } else {
                                    mViewMaker.rootView.post(new Runnable() {
                                                                 @Override
                                                                 public void run() {
                                                                     Toast.makeText(mActivity, mApplication.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
                                                                 }
                                                             }
                                    );
                                }
                                popEventBubble();
                            }
                        }
                    }
                    else
                    {
                        try {
                            // The edition built from the event and item data was complete, so it
                            // is downloaded directly without any fallback.
                            commenceEditionDownload(editionToDownload, event);
                        }
                        catch(NullPointerException ex) {
                            // This toast is shown without the looper check used elsewhere, so it
                            // assumes `download` was called on the main thread.
                            Toast.makeText(mActivity, mApplication.getString(R.string.errors_noDownloadForEdition), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
            else
            {
                // When offline, the user sees a toast and the method ends there without calling
                // `popEventBubble`.
                Toast.makeText(mActivity, mApplication.getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * When access is allowed, passes the edition to the download manager in both branches. It then
     * marks the guid as "downloaded" if `isDownloadedTarget` says so, otherwise as "downloading".
     * Tracking fires only for the new-download case. When access is denied, it opens the
     * publication's popup view instead and does not call `popEventBubble`.
     */
    protected void commenceEditionDownload(final PS_Edition editionToDownload, Event event)
    {
        try
        {
            if (mApplication.isAccessAllowed(editionToDownload.pubguid, editionToDownload.editionguid))
            {
                // An edition that is already a downloaded target is still passed to
                // `downloadEdition`; only the state label given to the view differs.
                if (mViewMaker.downloadMinion.isDownloadedTarget(editionToDownload.editionguid))
                {
                    if (Looper.getMainLooper().equals(Looper.myLooper())) {
                        mViewMaker.downloadMinion.downloadManager.downloadEdition(editionToDownload, mApplication);
                        mViewMaker.downloadMinion.changeState("downloaded", editionToDownload.editionguid);
                    } else {
                        // Off the main thread the download call and state change are posted
                        // together. `popEventBubble` below can therefore run before they execute.
                        mViewMaker.rootView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        mViewMaker.downloadMinion.downloadManager.downloadEdition(editionToDownload, mApplication);
                                        mViewMaker.downloadMinion.changeState("downloaded", editionToDownload.editionguid);
                                    }
                                }
                        );
                    }
                }
                else
                {
                    if (Looper.getMainLooper().equals(Looper.myLooper())) {
                        mViewMaker.downloadMinion.downloadManager.downloadEdition(editionToDownload, mApplication);
                        mViewMaker.downloadMinion.changeState("downloading", editionToDownload.editionguid);
                    } else {
                        mViewMaker.rootView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        mViewMaker.downloadMinion.downloadManager.downloadEdition(editionToDownload, mApplication);
                                        mViewMaker.downloadMinion.changeState("downloading", editionToDownload.editionguid);
                                    }
                                }
                        );
                    }

                    // Tracking needs the flag, the handler and its config all present; any one
                    // missing skips the event silently.
                    if (mApplication.enableOmnitureTracking && mApplication.mOmnitureHandler != null)
                    {
                        if (mApplication.mOmnitureHandler.mOmnitureConfig != null)
                        {
                            // Event parameters are converted first, and the edition object and
                            // current page name are added on top. A null conversion result skips
                            // the "editionDownload" event.
                            HashMap<String, Object> extras = mApplication.mOmnitureHandler.convertParams(event.params);
                            if (extras != null)
                            {
                                extras.put("edition", editionToDownload);
                                extras.put("pageName", ((BasicActivity) mActivity).omniture_pageName);

                                mApplication.mOmnitureHandler.triggerEvent(mApplication, "editionDownload", extras);
                            }
                        }
                    }
                }
                // Runs for both the downloaded and downloading cases once the download has been
                // requested or posted.
                popEventBubble();
            }
            else
            {
                String popupURL = mApplication.getPopupView(editionToDownload.pubguid);
                // When the publication has no popup URL, a denied edition produces no feedback at
                // all.
                if (StaticUtils.isNotEmptyOrNull(popupURL))
                {
                    // The edition guid is appended as an extra query parameter with "&", so the
                    // popup URL is expected to already contain a query string.
                    popupURL += "&editionguid="+editionToDownload.editionguid;
                    mApplication.openPopupView(popupURL, mActivity);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * True only when the edition guid, publication guid, name, publication name and date are all
     * non-empty and `pages` is non-null. A null edition throws inside the try and is reported as
     * false, which the fallback paths rely on.
     */
    protected boolean verifyEdition(PS_Edition editionToDownload)
    {
        try
        {
            if (StaticUtils.isNotEmptyOrNull(editionToDownload.editionguid) && StaticUtils.isNotEmptyOrNull(editionToDownload.pubguid) && StaticUtils.isNotEmptyOrNull(editionToDownload.name) && StaticUtils.isNotEmptyOrNull(editionToDownload.pubName) && StaticUtils.isNotEmptyOrNull(editionToDownload.date) && (editionToDownload.pages != null))
            {
                return true;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Asks the user to confirm deleting one edition. Yes deletes it and finishes the event. No, or
     * cancelling the dialog, deletes nothing and reloads the template, so the view is rebuilt
     * either way.
     */
    public void confirmDeleteEdition(final String publicationGuid, final String editionGuid)
    {
        try
        {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                deleteEdition(publicationGuid, editionGuid);
                                popEventBubble();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // `isReady` is cleared before `loadTemplate(false)`, the same pair
                                // the delete methods use after removing editions.
                                mViewMaker.isReady = false;
                                mViewMaker.loadTemplate(false);
                                break;
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            };

            String title = mApplication.getString(R.string.dialogs_deleteEdition_title);
            String message = mApplication.getString(R.string.dialogs_deleteEdition_message);
            String yesButton = mApplication.getString(R.string.str_yes);
            String noButton = mApplication.getString(R.string.str_no);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(title).setMessage(message).setPositiveButton(yesButton, dialogClickListener).setNegativeButton(noButton, dialogClickListener);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                                        {
                                            @Override
                                            public void onCancel(DialogInterface dialog)
                                            {
                                                //Dialog cancelled - reload template
                                                mViewMaker.isReady = false;
                                                mViewMaker.loadTemplate(false);
                                            }
                                        }
            );
            // The dialog is built on `mActivity`, so this must be called while that activity can
            // show windows.
            builder.show();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes each guid in turn, then reloads the template and layouts once rather than per
     * edition. An empty list only triggers the reload. A null list throws before any reload and is
     * just printed.
     */
    public void deleteEditions(String publicationGuid, ArrayList<String> editionGuids)
    {
        try
        {
            for (String edition : editionGuids)
            {
                // A failure for one edition is caught inside `deleteSingleEdition`, so the loop
                // continues with the remaining guids.
                deleteSingleEdition(publicationGuid, edition);
            }
            mViewMaker.isReady = false;
            mViewMaker.loadTemplate(false);
            mApplication.updateLayouts();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Single-edition form of `deleteEditions`: same removal, followed by one template reload and a
     * layout update.
     */
    public void deleteEdition(String publicationGuid, String editionGuid)
    {
        try
        {
            deleteSingleEdition(publicationGuid, editionGuid);
            mViewMaker.isReady = false;
            mViewMaker.loadTemplate(false);
            mApplication.updateLayouts();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the edition from the download manager synchronously. Its files under the app's files
     * directory at `pdfs/<publicationGuid>/<editionGuid>` are deleted on a new thread. Callers
     * reload the template right after this returns, so the reload can happen before the files are
     * gone.
     */
    private void deleteSingleEdition(final String publicationGuid, final String editionGuid)
    {
        try
        {
            // The record is removed before the file thread starts, so a failure here prevents any
            // file deletion.
            mApplication.getDownloadManager().deleteEdition(editionGuid);

            //Remove the edition's files in the background
            Thread deletionThread = new Thread()
            {
                @Override
                public void run()
                {
                    super.run();
                    try
                    {
                        // For example, publication "P" and edition "E" give `<filesDir>/pdfs/P/E`,
                        // and that whole directory is deleted recursively.
                        String dirPath = mApplication.getFilesDir().toString() + "/pdfs/" + publicationGuid + "/" + editionGuid;
                        File editionDirectory = new File(dirPath);
                        StaticUtils.deleteRecursive(editionDirectory);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            };
            deletionThread.start();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Updates the progress shown in the view named by `target`. The download identifier is
     * resolved through the item data the same way as in `download`, then the download minion is
     * asked for its progress. Without a "downloadIdentifier" parameter nothing is updated, but
     * `popEventBubble` still runs.
     */
    public void setProgress(Event event, FeedContent itemData, String target)
    {
        try
        {
            //Get download information
            int progress;
            if (event.params.containsKey("downloadIdentifier"))
            {
                String downloadIdentifier = event.params.get("downloadIdentifier");
                if (itemData != null)
                {
                    // Unlike `download`, a "downloadIdentifier" key with a null value would throw
                    // on `replace` here; the outer catch then skips `popEventBubble`.
                    if (itemData.strings.containsKey(downloadIdentifier.replace("%","")))
                    {
                        downloadIdentifier = itemData.strings.get(downloadIdentifier.replace("%",""));
                    }
                }
                // When no item key matches, progress is looked up by the raw identifier from the
                // event, '%' characters included.
                progress = mViewMaker.downloadMinion.getDownloadProgress(downloadIdentifier);
                mViewMaker.stateMinion.updateProgressForView(target, progress);
            }
            popEventBubble();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
