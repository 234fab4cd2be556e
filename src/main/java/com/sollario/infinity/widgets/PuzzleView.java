/*
 * Downloads a zipped HTML puzzle, extracts it into the web view's cache directory and shows its
 * HTML page in an InfinityWebView, with a circular progress bar for download and unzip progress.
 * Both paths come from the MD5 of the puzzle URL under cacheDir/puzzles/: the zip is saved as
 * <md5>.zip and extracted into the folder <md5>/. loadPuzzle(String) first tries the no-argument
 * loadPuzzle to show an extracted copy. If there is none and the network is up, it starts a
 * download whose finished callback runs unzipFile, and a successful unzip deletes the zip and
 * calls loadPuzzle again. Offline and without an extracted copy, it shows an offline page.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.filemanager.PS_UnZipper;
import com.sollario.httputils.lastmodified.PS_LastModifiedDownloader;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.utils.StaticUtils;

import java.io.File;

public class PuzzleView extends RelativeLayout {

    public static final String TAG = "PuzzleView";
    /**
     * Copied into the web view's dialog title by loadPuzzle(String), so it must be set before that
     * call.
     */
    public String mPuzzleName;
    //VIEWS
    protected InfinityWebView webView;
    protected CircularProgressBar progressBar;
    //VARIABLES
    protected String puzzleUrl;
    /**
     * Kept in a field so the download it starts stays referenced while it runs.
     */
    protected PS_LastModifiedDownloader zipDownloader;
    protected PS_LastModifiedDownloader.PS_BinaryFileProgressListener zipProgressListener;
    /**
     * Full path of the zip, set by loadPuzzle(String); deleteZip, unzipFile and the no-argument
     * loadPuzzle all derive their paths from it, so they need that call first.
     */
    protected String fileName;

    public PuzzleView(Context context) {
        super(context);
        init(context);
    }

    public PuzzleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PuzzleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    protected void init(Context context) {
        try {
            // In the layout editor nothing is built, so webView and progressBar stay null.
            if (!isInEditMode()) {
                //Setup web view
                webView = new InfinityWebView(context);
                RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                webView.setLayoutParams(webViewParams);
                // Added first so the progress bar added below draws on top of the page.
                addView(webView);

                //Setup progress bar
                progressBar = new CircularProgressBar(context, null);
                int colour = getContext().getResources().getColor(R.color.progressBarColour);

                progressBar.setColor(colour);
                progressBar.setStrokeWidth(5);
                int radius = (int) getContext().getResources().getDimension(R.dimen.circularProgress_radius);
                // The radius dimension is used as both width and height, and again as the top
                // margin, so the bar sits horizontally centred one size below the top edge.
                RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(radius, radius);
                progressBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                progressBarParams.topMargin = radius;
                progressBar.setLayoutParams(progressBarParams);
                // A maximum of 100 matches the download listener, which reports a percentage from
                // 0 to 100.
                progressBar.setMax(100);
                addView(progressBar);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method for loading the puzzle url
     *
     * @param puzzleUrl Url of the puzzle
     */
    public void loadPuzzle(String puzzleUrl) {
        try {
            //Ensure puzzle url is valid
            if (URLUtil.isValidUrl(puzzleUrl)) {
                //Set dialog title
                webView.mDialogTitle = mPuzzleName;
                // Invalid URLs are ignored without any message; for a valid one the bar is shown
                // before any cache check or download begins.
                progressBar.setVisibility(View.VISIBLE);
                //Set class url
                this.puzzleUrl = puzzleUrl;
                //Set progress listener
                zipProgressListener = new PS_LastModifiedDownloader.PS_BinaryFileProgressListener() {
                    @Override
                    public void failed(DownloaderException exception) {

                    }

                    @Override
                    public void updateProgress(final Integer percentageComplete) {
                        try {
                            // The downloader may call this off the main thread, and views can only
                            // be changed on the main thread, so other threads hand the update to
                            // the bar's message queue.
                            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                progressBar.setProgress(percentageComplete);
                            } else {
                                progressBar.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            progressBar.setProgress(percentageComplete);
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

                    @Override
                    public void finished() {
                        //Unzip the file
                        unzipFile();
                    }
                };
                //Set filename to save to in the cache directory
                File zipDirectory = new File(webView.cacheDir + "/puzzles/");
                // mkdirs creates cacheDir/puzzles/ if needed, so the downloader has a folder to
                // write the zip into.
                if (!zipDirectory.exists()) {
                    zipDirectory.mkdirs();
                }
                // For example, if the URL's MD5 is abcd, fileName is cacheDir/puzzles/abcd.zip and
                // the folder later extracted to is cacheDir/puzzles/abcd/.
                fileName = webView.cacheDir + "/puzzles/" + StaticUtils.makeMd5(this.puzzleUrl) + ".zip";
                //Check if the puzzle has already been extracted
                if (!loadPuzzle()) {
                    //Check connection status
                    InfinityApplication application = ((InfinityApplication) getContext().getApplicationContext());
                    // Runs only when no HTML page was found in the extracted folder; with a
                    // network, a new copy is downloaded and the user is told by a toast.
                    if (application.isNetworkAvailable()) {
                        //Download new iteration of the puzzle
                        zipDownloader = new PS_LastModifiedDownloader(getContext(), fileName, false, zipProgressListener);
                        // The download runs while this method returns; the progress listener above
                        // drives the bar, and its finished callback moves on to unzipFile.
                        zipDownloader.downloadNow(this.puzzleUrl);

                        //notify the user we are downloading puzzle
                        String toastText = getContext().getString(R.string.toasts_downloadingPuzzle) + getContext().getString(R.string.ellipsis);
                        Toast.makeText(getContext(), toastText, Toast.LENGTH_SHORT).show();
                    } else {

                        // Same folder the no-argument loadPuzzle reads, built from the URL's MD5
                        // rather than from fileName.
                        String unzipPath = webView.cacheDir + "/puzzles/" + StaticUtils.makeMd5(this.puzzleUrl) + "/";

                        File unzipPathDir = new File(unzipPath);
                        boolean localUnzippedPuzzleExists = unzipPathDir.exists();

                        // The folder may exist even though loadPuzzle found no HTML page in it;
                        // the offline screen shows only when the folder is missing.
                        if (localUnzippedPuzzleExists) {
                            loadPuzzle();
                        } else {
                            //Display not available offline screen
                            showNotAvailableOffline();
                            // The offline page fills the web view and the toast gives a short
                            // message.
                            Toast.makeText(getContext(), R.string.errors_puzzleOffline, Toast.LENGTH_SHORT).show();

                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method for unzipping the puzzle file
     */
    protected void unzipFile() {
        // Normally reached from the download's finished callback; toast, folder creation and
        // extraction all happen inside one try, so any failure is only printed.
        try {
            //Notify user that we are unzipping the file
            String toastText = getContext().getString(R.string.toast_unzipping) + getContext().getString(R.string.ellipsis);
            Toast.makeText(getContext(), toastText, Toast.LENGTH_SHORT).show();
            //Get location of extraction folder
            String unzipLocation = webView.cacheDir + "/puzzles/" + StaticUtils.makeMd5(puzzleUrl) + "/";
            //Create extraction folder
            File unzipLocationFile = new File(unzipLocation);
            if (!unzipLocationFile.exists()) {
                unzipLocationFile.mkdirs();
            }
            //Get zipped file name
            File zipFile = new File(fileName);
            // With no zip at fileName, nothing is extracted and the view stays as it is, progress
            // bar included.
            if (zipFile.exists()) {
                File unzipFolder = new File(unzipLocation);
                if (!unzipFolder.exists()) {
                    unzipFolder.mkdirs();
                }
                // The unzipper gets the zip's name and its folder separately, plus the extraction
                // folder, all derived from the same MD5 as fileName.
                PS_UnZipper unzipper = new PS_UnZipper(StaticUtils.makeMd5(puzzleUrl) + ".zip",
                        webView.cacheDir + "/puzzles/", unzipLocation, new PS_UnZipper.PS_UnZipListener() {

                    @Override
                    public void unZipError(Exception e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void setTotal(int total) {

                    }

                    @Override
                    public void setCurrent(int current) {

                    }

                    @Override
                    public void progressBarUpdate(final int progress) {
                        try {
                            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                progressBar.setProgress(progress);
                            } else {
                                progressBar.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            progressBar.setProgress(progress);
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

                    @Override
                    public void progressBarMax(final int max) {
                        try {
                            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                progressBar.setMax(max);
                            } else {
                                progressBar.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            progressBar.setMax(max);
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

                    @Override
                    public void finishedSuccessfully() {
                        try {
                            deleteZip();
                            loadPuzzle();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                unzipper.unzip();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method for loading puzzle if it has already been extracted
     *
     * @return true if puzzle exists and is loaded, false if not
     */
    protected boolean loadPuzzle() {
        // Stays false when the folder is missing, holds no .htm or .html file, or an exception is
        // thrown; File.listFiles returns null for a path it cannot list, and the exception that
        // follows is caught here too.
        boolean htmlExists = false;
        try {
            //Get puzzle web page from the extraction folder
            File extractedPuzzleDirectory = new File(fileName.replace(".zip", "/"));
            if (extractedPuzzleDirectory.exists()) {
                // listFiles does not promise any order, so when several HTML files are present
                // which one loads is not fixed; the loop stops at the first match.
                for (File file : extractedPuzzleDirectory.listFiles()) {
                    if (file.getName().endsWith(".htm") || file.getName().endsWith(".html")) {
                        //Load HTML file into the web view
                        webView.loadUrl("about:blank");
                        webView.loadUrl("file:///" + file.getAbsolutePath());
                        progressBar.setVisibility(View.GONE);
                        htmlExists = true;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return htmlExists;
    }

    /**
     * Method for deleting the zip file after it is unzipped
     */
    protected void deleteZip() {
        try {
            File zipFile = new File(fileName);
            // The boolean from delete is ignored; the zip path is not read again after a
            // successful unzip.
            zipFile.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method for rendering the puzzle offline screen
     */
    public void showNotAvailableOffline() {
        try {
            progressBar.setVisibility(View.GONE);
            //Fill offline html template with the offline puzzle contents
            String offlineHtml = getContext().getString(R.string.offline_puzzle);
            // The offline template has a {CONTENTS} placeholder that is replaced with the offline
            // message text.
            offlineHtml = offlineHtml.replace("{CONTENTS}", getContext().getString(R.string.offline_puzzle_contents));
            // The asset base URL makes relative references in the offline HTML resolve against the
            // app's assets folder.
            webView.loadDataWithBaseURL("file:///android_asset/", offlineHtml, "text/html", "utf-8", null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
