/*
 * Adapts the saved-editions screen of Activity_ReaderSavedEditionsPro for this app. It restyles
 * the toolbar, hint text, empty-state text and tabs using the mixed style handler and the "App"
 * colour scheme. It adds a settings button that opens a dialog of buttons built from an inflated
 * menu resource, with each button tagged with its MenuItem so processMenuClick can act on the item
 * id. Tapping a saved page or edition either returns it to the caller through setResult or opens
 * it in Activity_Mixed_Reader, depending on isFromMain. Most overridden methods catch every
 * exception and only print it, so a failure leaves the screen partly styled instead of crashing.
 */
package com.sollario.mustachetest.activity.reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.sollario.infinitypro.activity.Activity_ReaderSavedEditionsPro;
import com.sollario.infinitypro.adapter.reader.Adapter_SavedContentPro;
import com.sollario.infinitypro.object.config.AppConfig_MenuItem;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.activity.Activity_Mixed_Reader;
import com.sollario.mustachetest.adapter.reader.Adapter_Mixed_SavedContentPro;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.objects.SavedReaderPage;
import com.sollario.readersdk.utils.StaticUtils;
import com.sollario.subscriptionservice.subscription.component.Listeners;

public class Activity_Mixed_ReaderSavedEditionsPro extends Activity_ReaderSavedEditionsPro
{

    /**
     * Application singleton, fetched in the constructor; proApplication from the parent is also
     * used for the typeface and adapter construction.
     */
    protected MustacheApplication mApplication;

    /**
     * Stays null until setupViews finds it, and stays null if the layout has no savedContent_menu
     * view; setupComponents and applyTheme skip it when null.
     */
    protected ImageView mSettingsButton;

    /**
     * Runs before any lifecycle callback, so it depends on MustacheApplication.getInstance()
     * already returning the live application.
     */
    public Activity_Mixed_ReaderSavedEditionsPro(){
        mApplication = MustacheApplication.getInstance();
    };

    @Override
    protected void setupViews() {
        super.setupViews();
        try {
            mSettingsButton = findViewById(R.id.savedContent_menu);
            if (mBookmarkHint != null) {
                mBookmarkHint.setVisibility(View.VISIBLE);
                String bookmarkDescription = getResources().getString(R.string.savedcontent_hint);
                // The template's {CONTENT1} placeholder is filled with the translated hint1 text;
                // onActionModeChanges fills the same template with hint1 or hint2 later.
                bookmarkDescription = bookmarkDescription.replace("{CONTENT1}",mApplication.mTranslationsHelper.getTranslation(R.string.savedcontent_hint1));
                // mImageGetter comes from the parent and resolves any img tags in the hint HTML;
                // the black text colour is fixed here and is not changed by applyTheme.
                mBookmarkHint.setText(Html.fromHtml(bookmarkDescription, mImageGetter, null));
                mBookmarkHint.setTextColor(Color.BLACK);
            }
            if (mBookmarkNoneAvailable != null) {
                mBookmarkNoneAvailable.setText(getNoneAvailableText());
            }
        }
        catch (Exception ex){ex.printStackTrace();}
    }

    @Override
    protected void onActionModeChanges(boolean createOrDestroy) {
        try {
            if (mBookmarkHint != null) {
                String bookmarkDescription = getResources().getString(R.string.savedcontent_hint);
                // The template is re-read from resources each time because the displayed text no
                // longer contains the placeholder; true (entering action mode) shows hint2, false
                // restores hint1.
                if (createOrDestroy)
                    bookmarkDescription = bookmarkDescription.replace("{CONTENT1}",mApplication.mTranslationsHelper.getTranslation(R.string.savedcontent_hint2));
                else
                    bookmarkDescription = bookmarkDescription.replace("{CONTENT1}",mApplication.mTranslationsHelper.getTranslation(R.string.savedcontent_hint1));
                mBookmarkHint.setText(Html.fromHtml(bookmarkDescription, mImageGetter, null));
            }
        }
        catch (Exception ex){ex.printStackTrace();}
    }

    @Override
    protected void setupComponents() {
        super.setupComponents();

        try {
            if (mSettingsButton != null) {
                mSettingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Passes the clicked button itself as the anchor, though
                            // showSettingsMenu uses it only to construct the PopupMenu.
                            showSettingsMenu(view);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }
        catch (Exception ex){ex.printStackTrace();}
    }

    protected void showSettingsMenu(View view){
        try{
            // The PopupMenu is never shown; it only serves to inflate activity_savededitions into
            // a Menu whose items are copied into the dialog.
            PopupMenu popupMenu = new PopupMenu(this, view);

            popupMenu.getMenuInflater().inflate(R.menu.activity_savededitions, popupMenu.getMenu());

            int menuSize = popupMenu.getMenu().size();

            // An empty menu resource means no dialog at all.
            if (menuSize > 0) {

                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Top-right gravity places the dialog where an overflow menu would normally
                // appear.
                dialog.getWindow().setGravity(Gravity.TOP|Gravity.RIGHT);
                ScrollView scroller = new ScrollView(this);
                // One LayoutParams instance is shared by the scroller and the inner list, both
                // wrapping their content.
                LinearLayout.LayoutParams scrollFormat = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                scroller.setLayoutParams(scrollFormat);
                scroller.setBackgroundColor(getMenuBackgroundColour());

                LinearLayout listView = new LinearLayout(this);
                listView.setLayoutParams(scrollFormat);
                listView.setOrientation(LinearLayout.VERTICAL);

                dialog.setContentView(scroller);

                // A single listener serves every button; processMenuClick catches its own
                // exceptions, so dismiss still runs after any item is handled.
                View.OnClickListener menuListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            processMenuClick(view);
                            dialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };

                // Buttons are added to listView before it is placed in the scroller, which is
                // already the dialog's content view.
                generateFakeMenuList(getMenuTextColour(), menuListener, listView, menuSize, popupMenu.getMenu());

                scroller.addView(listView);
                dialog.show();
            }
        }
        catch (Exception ex){ex.printStackTrace();}
    }

    /**
     * Falls back to white if the style handler lookup for the "reader" header throws.
     */
    protected int getMenuBackgroundColour(){
        int background = Color.WHITE;
        try{
            background = mApplication.getMixedStyleHandler().getHeaderBackgroundColour("reader");
        }
        catch (Exception ex){ex.printStackTrace();}

        return background;
    }

    /**
     * Falls back to black under the same conditions as the background colour.
     */
    protected int getMenuTextColour(){
        int textColour = Color.BLACK;
        try{
            textColour = mApplication.getMixedStyleHandler().getHeaderForegroundColour("reader");
        }
        catch (Exception ex){ex.printStackTrace();}

        return textColour;
    }

    /**
     * The view's tag is the MenuItem set in generateFakeMenuList; a tag that is not a MenuItem, or
     * any other item id, does nothing.
     */
    protected void processMenuClick(View view){
        try{
            Object object = view.getTag();
            if (object instanceof MenuItem) {
                MenuItem item = (MenuItem) object;
                switch (item.getItemId()) {
                    case R.id.action_clearAppCache:
                        mApplication.mCacheHelper.clearCache(this);
                        break;
                    case R.id.action_clearEditions:
                        AppConfig_MenuItem menuItem = new AppConfig_MenuItem();
                        // The "forceClear" action is handed to showSettings in a fresh
                        // AppConfig_MenuItem.
                        menuItem.action = "forceClear";
                        mApplication.showSettings(this, null, menuItem);
                        break;
                }
            }
        }
        catch(Exception ex){ex.printStackTrace();}
    }


    protected void generateFakeMenuList(int menuColor, View.OnClickListener menuListener, final ViewGroup layout, final int menuSize, final Menu menu){
        try {
            float scale = StaticUtils.getScreenDensityScale(this);
            // Each row is 50 density-independent pixels high, so a scale of 2.0 gives 100 px and a
            // scale of 1.5 gives 75 px.
            int height = Math.round(50 * scale);
            Typeface tp = proApplication.mStyleHandler.mAppTypeface;
            LinearLayout.LayoutParams menuItemFormat = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, height);
            for(int i = 0; i<menuSize;i++) {
                MenuItem item = menu.getItem(i);
                Button fakeMenuItem = new Button(this, null, android.R.attr.borderlessButtonStyle);
                // Clearing the transformation method turns off the button style's all-caps
                // rendering, so titles appear as written in the menu resource.
                fakeMenuItem.setTransformationMethod(null);
                fakeMenuItem.setLayoutParams(menuItemFormat);
                fakeMenuItem.setGravity(Gravity.CENTER_VERTICAL);
                fakeMenuItem.setPadding(mApplication.fullMargin, mApplication.halfMargin, mApplication.fullMargin, mApplication.halfMargin);
                fakeMenuItem.setText(item.getTitle().toString());
                fakeMenuItem.setOnClickListener(menuListener);
                // The tag carries the MenuItem to processMenuClick, which reads its id when the
                // button is tapped.
                fakeMenuItem.setTag(item);
                fakeMenuItem.setTypeface(tp);
                fakeMenuItem.setTextColor(menuColor);
                layout.addView(fakeMenuItem);
            }
        }
        catch(Exception ex){ex.printStackTrace();}
    }

    @Override
    protected void checkBookmarkNumbers() {
        try {
            // A null or empty list shows the none-available text and hides the recycler; if either
            // view is null, the resulting exception is caught and the visibility is left as it
            // was.
            if (mBookmarkedAdapter.mSavedContent != null && mBookmarkedAdapter.mSavedContent.size() > 0) {
                mBookmarkNoneAvailable.setVisibility(View.GONE);
                mBookmarkedRecycler.setVisibility(View.VISIBLE);
            } else {
                mBookmarkNoneAvailable.setVisibility(View.VISIBLE);
                mBookmarkedRecycler.setVisibility(View.GONE);
            }
        }
        catch(Exception ex){ex.printStackTrace();}
    }

    @Override
    protected Adapter_SavedContentPro getAdapter() {
        // The adapter keeps its default mTintColour unless the "App" scheme exists; a foreground
        // colour of -1 means unset and falls back to the headline font colour.
        Adapter_Mixed_SavedContentPro mixed = new Adapter_Mixed_SavedContentPro(proApplication);
        try{
            if(mApplication.mAppConfigRoot != null && mApplication.mAppConfigRoot.mColourScheme != null) {
                AppConfig_ColourScheme colourScheme = mApplication.mAppConfigRoot.mColourScheme.get("App");
                if (colourScheme != null) {
                    int tint = colourScheme.mForegroundColour;
                    if (tint == -1) tint = mApplication.mStyleHandler.mHeadlineFontColour;
                    mixed.mTintColour = tint;
                }
            }
        }
        catch(Exception ex){ex.printStackTrace();}
        return mixed;
    }

    @Override
    protected Class getReaderClass() {
        return Activity_Mixed_Reader.class;
    }

    @Override
    protected void applyTheme() {
        // The parent theme is applied first so that the colours set below override it.
        super.applyTheme();
        try {
            int background = getMenuBackgroundColour();

            int foreColour = getMenuTextColour();

            // The empty-state text uses the same "App" colour rule as the adapter tint, including
            // the -1 fallback.
            if(mApplication.mAppConfigRoot != null && mApplication.mAppConfigRoot.mColourScheme != null) {
                AppConfig_ColourScheme colourScheme = mApplication.mAppConfigRoot.mColourScheme.get("App");
                if (colourScheme != null) {
                    int tint = colourScheme.mForegroundColour;
                    if (tint == -1) tint = mApplication.mStyleHandler.mHeadlineFontColour;
                    if (mBookmarkNoneAvailable != null) mBookmarkNoneAvailable.setTextColor(tint);
                }
            }

            if (mToolbar != null) {
                mToolbar.setBackgroundColor(background);
                // mutate() gives this screen its own copy of the arrow drawable, so the colour
                // filter does not tint other users of the same resource.
                Drawable arrow = getResources().getDrawable(R.drawable.ic_arrow_back).mutate();
                // When styles are loaded, their header foreground colour wins over the menu text
                // colour for the title, settings icon and back arrow.
                if (mApplication.mStyleHandler.mStyles != null) {
                    mToolbar.setTitleTextColor(mApplication.mStyleHandler.mStyles.mHeaderFore);
                    if (mSettingsButton != null)
                        mSettingsButton.setColorFilter(mApplication.mStyleHandler.mStyles.mHeaderFore, PorterDuff.Mode.SRC_ATOP);
                    arrow.setColorFilter(mApplication.mStyleHandler.mStyles.mHeaderFore, PorterDuff.Mode.SRC_ATOP);
                }
                else{
                    mToolbar.setTitleTextColor(foreColour);
                    if (mSettingsButton != null) mSettingsButton.setColorFilter(foreColour, PorterDuff.Mode.SRC_ATOP);
                    arrow.setColorFilter(foreColour, PorterDuff.Mode.SRC_ATOP);

                }
                // An exception here, such as a missing support action bar, skips the mTitle tint
                // below as well.
                getSupportActionBar().setHomeAsUpIndicator(arrow);
            }
            if (mTitle != null) {mTitle.setTextColor(foreColour);}
        }
        catch (Exception ex){ex.printStackTrace();}
    }

    @Override
    protected void clickedItem(int position) {
        try {
            // Taps are ignored while the list is in editing mode.
            if (!isEditing) {
                Object object = mBookmarkedAdapter.mSavedContent.get(position);
                if (object instanceof SavedReaderPage) {
                    final SavedReaderPage page = ((SavedReaderPage) object);
                    // If not opened from main, the page goes back to the caller under
                    // "editionPage" and this screen closes; otherwise the reader is started and
                    // this screen stays on the back stack.
                    if (!isFromMain) {
                        Intent editionIntent = new Intent();
                        editionIntent.putExtra("editionPage", page);
                        setResult(Activity.RESULT_OK, editionIntent);
                        finish();
                    } else {
                        Intent readerIntent = new Intent(this, getReaderClass());
                        readerIntent.putExtra("editionPage", page);
                        startActivity(readerIntent);
                    }
                }
                else if (object instanceof EditionStub) {
                    final EditionStub edition = ((EditionStub) object);
                    if (mApplication.mReaderSavedRequiresLogin) {
                        // The edition is loaded through loadEdition with position -1, and the
                        // object it returns is cast to Parcelable and sent under "edition";
                        // onFailure is empty, so a failed load leaves the screen unchanged.
                        mApplication.loadEdition(this, edition, -1, new Listeners.Listener_PaymentResponse() {
                            @Override
                            public void onSuccess(Object purchasedObject, int position) {
                                try {
                                    if(!isFromMain) {
                                        Intent editionIntent = new Intent();
                                        editionIntent.putExtra("edition", ((Parcelable) purchasedObject));
                                        setResult(Activity.RESULT_OK, editionIntent);
                                        finish();
                                    }
                                    else {
                                        Intent readerIntent = new Intent(Activity_Mixed_ReaderSavedEditionsPro.this, getReaderClass());
                                        readerIntent.putExtra("edition", ((Parcelable) purchasedObject));
                                        startActivity(readerIntent);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure() {
                            }
                        });
                    } else {
                        // Without the login requirement, the stub itself is sent as the "edition"
                        // extra, with the same isFromMain split as for pages.
                        if(!isFromMain) {
                            Intent editionIntent = new Intent();
                            editionIntent.putExtra("edition", ((Parcelable) edition));
                            setResult(Activity.RESULT_OK, editionIntent);
                            finish();
                        }
                        else {
                            Intent readerIntent = new Intent(this, getReaderClass());
                            readerIntent.putExtra("edition", ((Parcelable) edition));
                            startActivity(readerIntent);
                        }
                    }
                }
            }
        }
        catch (Exception ex){ex.printStackTrace();}
    }

    @Override
    protected String getNoneAvailableText() {
        // setupViews uses this as the empty-list text.
        return mApplication.mTranslationsHelper.getTranslation(R.string.reader_downloads_noneavailable);
    }

    @Override
    protected String getActionTitle() {
        return mApplication.mTranslationsHelper.getTranslation(R.string.reader_editSavedContent);
    }

    @Override
    protected String getDeleteAllResource() {
        return mApplication.mTranslationsHelper.getTranslation(R.string.reader_confirmDeleteAll_body_readerContent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The parent handles the result first; only request code 1008 gets extra handling here.
        super.onActivityResult(requestCode, resultCode, data);

        try {
            switch (requestCode) {
                case 1008: {
                    // Run the pending after-login action on success, otherwise discard it.
                    if (resultCode == Activity.RESULT_OK) {
                        if(mApplication.mAfterLoginRunner != null)
                            mApplication.mAfterLoginRunner.run();
                    }
                    else{
                        if(mApplication.mAfterLoginRunner != null)
                            mApplication.mAfterLoginRunner = null;
                    }
                }
            }
        }
        catch (Exception ex){ex.printStackTrace();}
    }

    @Override
    protected int getLayout() {
        // setupViews looks up savedContent_menu inside this layout.
        return R.layout.activity_mixed_bookmarked;
    }

    @Override
    protected void applyTabColours() {
        try {
            // Both tab buttons from the parent get the "reader" header colours.
            mApplication.getMixedStyleHandler().applyTabColoursForHeader(radioButton, "reader");
            mApplication.getMixedStyleHandler().applyTabColoursForHeader(radioButton2, "reader");
        }
        catch (Exception ex){ex.printStackTrace();}
    }
}
