/*
 * Runs a reader screen that pages through article popovers and adds toolbar actions (share, print,
 * text size up and down, speak headline) plus interstitial adverts shown between pages. setupViews
 * finds the advert container, setupComponents configures the advert and starts the text-to-speech
 * engine, loadFragment hooks the pager's page selection to pageSelected, and setupToolbar wires
 * the buttons. Each page registers itself through deliver into a position-keyed array, which
 * textSizeChange and doPrint use to reach the current page. Lifecycle callbacks forward resume,
 * pause and destroy to the advert container and the speech engine.
 */
package com.sollario.mustachetest.activity.reader;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.sollario.infinitypro.component.PressedEffectStateListDrawable;
import com.sollario.infinitypro.object.config.AppConfig_Advert;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.activity.Activity_Mixed_FragmentHolderPro;
import com.sollario.mustachetest.fragment.reader.subsection.Fragment_Mixed_ReaderPopover;
import com.sollario.mustachetest.widget.InterstitialAdvert;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.objects.Popover;
import com.sollario.readersdk.utils.StaticUtils;

import java.util.Locale;

public class Activity_Mixed_ReaderArticlePopups extends Activity_Mixed_FragmentHolderPro implements Listeners.InterfaceDeliverer<Listeners.TextSizeUpdater>
{
    /**
     * Set in loadFragment only when the displayed fragment is a popover fragment; while it is
     * null, share, print, text size and speech actions do nothing.
     */
    protected Fragment_Mixed_ReaderPopover mPopoversFragment;
    /**
     * Per-page text size handlers keyed by pager position, filled by deliver; the array is created
     * lazily on the first delivery.
     */
    private SparseArray<Listeners.TextSizeUpdater> passengers;
    protected WebView mWebView;
    protected InterstitialAdvert mInterstitialContainer;
    protected AppConfig_Advert mInterstitialConfig;
    /**
     * Created in setupComponents, stopped on every page change and on pause, and shut down in
     * onDestroy.
     */
    private TextToSpeech ttS;
    /**
     * Holds a strong reference to the off-screen print WebView from the start of loading until the
     * print job has been handed to PrintManager.
     */
    private WebView mPrintWebView;
    protected ImageView mShareButton;

    @Override
    protected void setupViews()
    {
        super.setupViews();
        try
        {
            // If the view is absent or of another type the field stays null, and every advert step
            // in this class is then skipped.
            mInterstitialContainer = (InterstitialAdvert) findViewById(R.id.popups_interstitial_container);
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void setupComponents()
    {
        super.setupComponents();
        try
        {
            //Interstitial Advert
            if(mInterstitialContainer != null)
            {
                // Config is looked up by advert type and placement; when it is null no listener is
                // set and pageSelected never shows an advert.
                mInterstitialConfig = application.getAdvertObject("Interstitial", "ReaderPopups");
                if(mInterstitialConfig != null)
                {
                    mInterstitialContainer.setAdConfig(mInterstitialConfig);
                    mInterstitialContainer.setApplication(application);
                    // Closing the advert restores the toolbar, and showing it hides the toolbar,
                    // so the two never overlap.
                    mInterstitialContainer.mListener = new com.sollario.mustachetest.component.Listeners.Listener_Interstitial()
                    {
                        @Override
                        public void hidden()
                        {
                            try
                            {
                                hideInterstitial(true);
                            }
                            catch(Exception err)
                            {
                                err.printStackTrace();
                            }
                        }
                        @Override
                        public void shown()
                        {
                            try
                            {
                                shownInterstitial();
                            }
                            catch(Exception err)
                            {
                                err.printStackTrace();
                            }
                        }
                    };
                }
            }
            // The language is set only once the engine reports SUCCESS; if US English is missing
            // or unsupported the failure is just logged and later speak calls still go ahead.
            ttS = new TextToSpeech(Activity_Mixed_ReaderArticlePopups.this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    try {
                        if(status == TextToSpeech.SUCCESS){
                            int result = ttS.setLanguage(Locale.US);
                            if(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED){
                                //TODO Implement notification for user
                                Log.e("seiji", "This Language is not supported");
                            }else{
                                Log.e("seiji", "Reader!");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }
    }

    @Override
    protected void loadFragment(boolean force)
    {
        super.loadFragment(force);
        try
        {
            // Only page selection matters here; the scroll callbacks are left empty.
            if (displayedFragment instanceof Fragment_Mixed_ReaderPopover)
            {
                mPopoversFragment = (Fragment_Mixed_ReaderPopover) displayedFragment;
                mPopoversFragment.mListener = new ViewPager.OnPageChangeListener()
                {
                    @Override
                    public void onPageSelected(int position)
                    {
                        try
                        {
                            pageSelected(position);
                        }
                        catch(Exception err)
                        {
                            err.printStackTrace();
                        }
                    }
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                    {
                    }
                    @Override
                    public void onPageScrollStateChanged(int state)
                    {
                    }
                };
            }
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }
    }

    @Override
    protected void setupToolbar()
    {
        super.setupToolbar();
        try
        {
            //Imageviews
            int backgroundColour = application.getMixedStyleHandler().getHeaderBackgroundColour("reader");
            int foregroundColour = application.getMixedStyleHandler().getHeaderForegroundColour("reader");
            if(mToolbar != null)
            {
                //Toolbar Items
                //Share
                mShareButton = (ImageView) mToolbar.findViewById(R.id.toolbar_share);
                if(mShareButton != null)
                {
                    // mutate gives this button its own drawable state, so the colour filter does
                    // not tint other users of the same icon resource.
                    mShareButton.getDrawable().mutate().setColorFilter(foregroundColour, PorterDuff.Mode.SRC_ATOP);
                    mShareButton.setImageDrawable(new PressedEffectStateListDrawable(mShareButton.getDrawable(), backgroundColour, foregroundColour));
                    application.mStyleHandler.applyBackground(mShareButton, false, false);
                    mShareButton.setOnClickListener(new android.view.View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            try
                            {
                                doShare();
                            }
                            catch(Exception err)
                            {
                                err.printStackTrace();
                            }
                        }
                    });
                }
                //Print
                ImageView printButton = (ImageView) mToolbar.findViewById(R.id.toolbar_print);
                // Printing needs API 19 or later for PrintManager and WebView print adapters; when
                // the flag is off or the API is older the button keeps its layout visibility and
                // gets no listener.
                if(printButton != null && application.mEnableReaderPopupPrinting && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    printButton.setVisibility(View.VISIBLE);
                    printButton.getDrawable().mutate().setColorFilter(foregroundColour, PorterDuff.Mode.SRC_ATOP);
                    printButton.setImageDrawable(new PressedEffectStateListDrawable(printButton.getDrawable(), backgroundColour, foregroundColour));
                    application.mStyleHandler.applyBackground(printButton, false, false);
                    printButton.setOnClickListener(new android.view.View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            try
                            {
                                doPrint();
                            }
                            catch(Exception err)
                            {
                                err.printStackTrace();
                            }
                        }
                    });
                }
                //Text Size up
                ImageView textSizeUpButton = (ImageView) mToolbar.findViewById(R.id.toolbar_textsize_up);
                if(textSizeUpButton != null)
                {
                    textSizeUpButton.getDrawable().mutate().setColorFilter(foregroundColour, PorterDuff.Mode.SRC_ATOP);
                    textSizeUpButton.setImageDrawable(new PressedEffectStateListDrawable(textSizeUpButton.getDrawable(), backgroundColour, foregroundColour));
                    application.mStyleHandler.applyBackground(textSizeUpButton, false, false);
                    textSizeUpButton.setOnClickListener(new android.view.View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            try
                            {
                                // The string is passed unchanged to the current page's
                                // updateTextSize, which decides how to apply it.
                                textSizeChange("increaseText()");
                            }
                            catch(Exception err)
                            {
                                err.printStackTrace();
                            }
                        }
                    });
                }
                //Text size down
                ImageView textSizeDownButton = (ImageView) mToolbar.findViewById(R.id.toolbar_textsize_down);
                if(textSizeDownButton != null)
                {
                    textSizeDownButton.getDrawable().mutate().setColorFilter(foregroundColour, PorterDuff.Mode.SRC_ATOP);
                    textSizeDownButton.setImageDrawable(new PressedEffectStateListDrawable(textSizeDownButton.getDrawable(), backgroundColour, foregroundColour));
                    application.mStyleHandler.applyBackground(textSizeDownButton, false, false);
                    textSizeDownButton.setOnClickListener(new android.view.View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            try
                            {
                                textSizeChange("decreaseText()");
                            }
                            catch(Exception err)
                            {
                                err.printStackTrace();
                            }
                        }
                    });
                }

                //Text To Speech
                ImageView textToSpeechButton = (ImageView) mToolbar.findViewById(R.id.toolbar_texttospeech);
                if(textToSpeechButton != null)
                {
                    textToSpeechButton.getDrawable().mutate().setColorFilter(foregroundColour, PorterDuff.Mode.SRC_ATOP);
                    textToSpeechButton.setImageDrawable(new PressedEffectStateListDrawable(textToSpeechButton.getDrawable(), backgroundColour, foregroundColour));
                    application.mStyleHandler.applyBackground(textToSpeechButton, false, false);
                    textToSpeechButton.setOnClickListener(new android.view.View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            doTextToSpeech();
                        }
                    });
                }
            }
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }
    }

    /**
     * Applies the size command to the current page, then refreshes the pages on either side so
     * views the pager has already built match it. For example at index 3 page 3 is updated and
     * pages 2 and 4 are refreshed; at index 0 only page 1 is refreshed.
     */
    protected void textSizeChange(String text)
    {
        try
        {
            if(mPopoversFragment != null)
            {
                int index = mPopoversFragment.getCurrentPosition();
                if (index >= 0)
                {
                    passengers.get(index).updateTextSize(text);
                    if((index - 1) >= 0)
                    {
                        passengers.get(index - 1).refreshPage();
                    }
                    if((index + 1) < passengers.size())
                    {
                        passengers.get(index + 1).refreshPage();
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shares the current popover's link with its headline as the subject; shows a toast when there
     * is no current popover, and does nothing when no popover fragment is loaded.
     */
    protected void doShare()
    {
        try
        {
            //Check which page currently being viewed
            if(mPopoversFragment != null)
            {
                Popover popover = mPopoversFragment.getCurrentPopover();
                if (popover != null)
                {
                    String note = popover.shareLink;
                    String subject = popover.headline;
                    application.share(this, note, subject);
                }
                else
                {
                    //Toast that nothing exists to share?
					Toast.makeText(this, application.getTranslatedString(R.string.toast_nothingToShare), Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }
    }

    @SuppressWarnings("ConstantConditions")
    protected void doPrint()
    {
        try
        {
            if(mPopoversFragment != null)
            {
                int index = mPopoversFragment.getCurrentPosition();
				if(index >= 0)
				{
					passengers.get(index).getPrintPage(new Listeners.PrintStringGetter()
					{
						@Override
						public void getPrintString(final String text)
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									try
									{
										createWebPrintJob(text);
									}
									catch (Exception err)
									{
										err.printStackTrace();
									}
								}
							});
						}
					});
				}
            }
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    private void createWebPrintJob(String text)
    {
        try
        {

            WebView webView = new WebView(Activity_Mixed_ReaderArticlePopups.this);
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    try
                    {
                        // Get a PrintManager instance
                        PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);

                        // Get a print adapter instance
                        String jobName = getString(R.string.app_name) + " Document";
                        PrintDocumentAdapter printAdapter;
                        // From API 21 the adapter takes the job name; older versions use the
                        // no-argument form.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            printAdapter = view.createPrintDocumentAdapter(jobName);
                        }
                        else
                        {
                            printAdapter = view.createPrintDocumentAdapter();
                        }

                        // Create a print job with name and adapter instance
                        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
                        mPrintWebView = null;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            // The reference is stored before loading starts, so the WebView is still held when
            // onPageFinished runs.
            mPrintWebView = webView;
            webView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Speaks only the current popover's headline; QUEUE_FLUSH drops anything still being spoken,
     * so repeated taps restart rather than queue.
     */
    protected void doTextToSpeech(){
        try{
            if(mPopoversFragment != null){
                Popover pop = mPopoversFragment.getCurrentPopover();
                if(ttS != null && pop != null){
                    String text = pop.headline;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ttS.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
                    }else{
                        ttS.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayout()
    {
        return R.layout.activity_mixed_reader_articlepopups;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void deliver(Listeners.TextSizeUpdater passenger, int position)
    {
        try
        {
            if(passengers == null)
            {
                passengers = new SparseArray<Listeners.TextSizeUpdater>();
            }
            passengers.put(position, passenger);
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }
    }

    /**
     * Last selected position; starting at -1 makes the first selection count as moving forwards.
     */
    protected int mPrevPage = -1;
    /**
     * Stops any speech from the previous page, then decides whether this position shows the
     * interstitial, preloads it, or hides it.
     */
    protected void pageSelected(int position)
    {
        try
        {
            if(ttS != null)
            {
                ttS.stop();
            }
            //Check if interstitial exists and we should be viewing it
            if(mInterstitialContainer != null && mInterstitialConfig != null && mInterstitialConfig.mFreq != 0 && StaticUtils.isConnected(this))
            {
                boolean isForwards = true;
                boolean shouldShow = false;

                // With mFreq 5, position 4 gives adPosition 0 and shows the advert, and so does
                // position 9.
                int adPosition = ((position + 1) % mInterstitialConfig.mFreq);
                int nextPosition = ((position + 3) % mInterstitialConfig.mFreq);
                // Java's remainder keeps the sign, so position 0 gives -1 here; the position > 0
                // check below skips that case anyway.
                int prevPosition = ((position - 1) % mInterstitialConfig.mFreq);

                // Moving to a lower position counts as going backwards, and that direction is
                // passed to show and hide.
                if(mPrevPage > position)
                {
                    isForwards = false;
                }

                if(adPosition == 0)
                {
                    shouldShow = true;
                }

                if(shouldShow)
                {
                    mInterstitialContainer.showInterstitial(isForwards);
                }
                else
                {
                    // With mFreq 5, position 2 (nextPosition 0) and position 6 (prevPosition 0)
                    // request a preload, so an advert is ready near an advert page.
                    if(position > 0 && (prevPosition == 0 || nextPosition == 0))
                    {
                        mInterstitialContainer.requestPreload(false);
                    }
                    // Every page that is not an advert page hides the container and shows the
                    // toolbar again.
                    hideInterstitial(isForwards);
                }
            }
            // Recorded even when adverts are skipped, so direction stays right once they become
            // active.
            mPrevPage = position;
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }
    }

    /**
     * Called from the advert listener when the interstitial appears; hides the toolbar while it
     * covers the page.
     */
    protected void shownInterstitial()
    {
        try
        {
            if(mToolbarContainer != null)
            {
                mToolbarContainer.setVisibility(View.GONE);
            }
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }
    }

    /**
     * Hides the interstitial in the given slide direction and always makes the toolbar visible
     * again, even when there is no container.
     */
    protected void hideInterstitial(boolean slideLeft)
    {
        try
        {
            if(mInterstitialContainer != null)
            {
                mInterstitialContainer.hideInterstitial(slideLeft);
            }
            if(mToolbarContainer != null)
            {
                mToolbarContainer.setVisibility(View.VISIBLE);
            }
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            //If interstitial advert showing, then close it instead
            if(mInterstitialContainer != null && mInterstitialContainer.getVisibility() == View.VISIBLE)
            {
                hideInterstitial(true);
            }
            else
            {
                super.onBackPressed();
            }
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }
    }

    @Override
    public void onResume()
    {
        // super runs first, then the advert container is resumed.
        super.onResume();
        try
        {
            if(mInterstitialContainer != null)
            {
                mInterstitialContainer.onResume();
            }
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }
    }

    @Override
    protected void onPause()
    {
        try
        {
            // Pausing the advert and stopping speech happen before super.onPause.
            if(mInterstitialContainer != null)
            {
                mInterstitialContainer.onPause();
            }
          // Speech is stopped on pause; the engine itself is shut down in onDestroy.
          if(ttS !=null){
            ttS.stop();
          }
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // The advert container is destroyed and the speech engine released before
            // super.onDestroy; the engine cannot be used after shutdown.
            if(mInterstitialContainer != null)
            {
                mInterstitialContainer.onDestroy();
            }
            if(ttS != null)
            {
                ttS.shutdown();
            }
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }
        super.onDestroy();
    }
}
