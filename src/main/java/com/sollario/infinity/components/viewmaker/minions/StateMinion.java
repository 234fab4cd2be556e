/*
 * Turns the bindings of a named view state into visible changes on Android views: text, colours,
 * opacity and visibility, images, fonts, layout managers, adverts, form fields and feed downloads.
 * A caller passes a view identifier and a state name to applyStateToTarget or updateView. These
 * resolve the configuration and pick a state with getChosenState, then call applyState. applyState
 * merges four layers of bindings through compileBindings and dispatches each key by the view's
 * concrete type. Image loading goes through loadRemoteImage and makeImageRequest, which keep
 * per-request bookkeeping in the instance maps. Most view changes run directly on the main thread
 * and are posted to the view from any other thread.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Consts;
import com.sollario.infinity.components.manager.Infinity_LoginManager;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.LayoutConfiguration;
import com.sollario.infinity.components.objectified.infinity.State;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.utils.PushSaveLoad;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.widgets.AdvertView;
import com.sollario.infinity.widgets.InboxImageView;
import com.sollario.infinity.widgets.InfinityRecyclerView;
import com.sollario.infinity.widgets.InfinityVideoView;
import com.sollario.infinity.widgets.InfinityWebView;
import com.sollario.infinity.widgets.ProgressBarTextView;
import com.sollario.infinity.widgets.PuzzleView;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.infinity.widgets.ScrollingTextView;
import com.sollario.infinity.widgets.ShapeView;
import com.sollario.infinity.widgets.TabViewWidget;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.downloads.RequestQueueSingleton;
import com.sollario.readersdk.components.downloads.requests.CustomImageRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class StateMinion {
	protected static final String TAG = "StateMinion";
	/**
	 * Set at the start of every applyState call from the merged "truncate" binding and read by
	 * processTextKeys, so it only holds for the state currently being applied.
	 */
	protected boolean truncateText = false;
	//Pending image requests, keyed by their listeners
	protected HashMap<Response.Listener<Bitmap>, Object[]> imageUrls;
	/**
	 * Both maps hold the same Object[] per request, laid out as {target view, url, success
	 * listener, error listener}; each listener looks up its own entry by using itself as the key.
	 */
	protected HashMap<Response.ErrorListener, Object[]> imageErrors;
	/**
	 * Maps a view's tag to the URL most recently requested for it, so a response that arrives for
	 * an older URL can be recognised and dropped.
	 */
	protected HashMap<String, String> imageViewRequests;
	public ViewMaker viewMaker;
	/**
	 * Drawable shown while a clickable view is pressed; it is only assigned when the fragment was
	 * already added at construction time, otherwise it stays null.
	 */
	protected Drawable highlightColour;

	public StateMinion(ViewMaker _viewMaker){
		try{
			this.imageUrls = new HashMap<>();
			this.imageErrors = new HashMap<>();
			this.imageViewRequests = new HashMap<>();
			this.viewMaker = _viewMaker;

			// Resources are read through the fragment, so the highlight drawable is built only
			// when the fragment is attached.
			if(viewMaker != null && viewMaker.fragment != null && viewMaker.fragment.isAdded()) {
				int colour = viewMaker.fragment.getResources().getColor(R.color.infinity_highlightColour);
				this.highlightColour = _viewMaker.fragment.getResources().getDrawable(R.drawable.button_colourable_highlight);
				// SRC_ATOP keeps the drawable's shape and alpha but paints it entirely in the
				// highlight colour.
				this.highlightColour.setColorFilter(colour, PorterDuff.Mode.SRC_ATOP);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Applies received state to a specific target
     *
     * @param targetView Specific target that named state must be applied onto, will extract from rootView if null.
     * @param stateToApply The state that still needs to be applied.
     * @param viewIdentifier The unique identifier for the view to associate data from.
     */
	public void applyStateToTarget(View targetView, String stateToApply, String viewIdentifier){
		try{
			// Unique configurations win over shared ones here; updateView checks the two maps in
			// the opposite order.
			ViewConfiguration viewConfiguration = viewMaker.uniqueConfigurations.get(viewIdentifier);
			if(viewConfiguration == null){
				viewConfiguration = viewMaker.viewConfigurations.get(viewIdentifier);
			}
			// May return a state with a different name than requested, because getChosenState
			// falls back through the opposite orientation and both defaults.
			State chosenState = getChosenState(viewConfiguration,stateToApply,viewMaker.isPortrait);

			// Only non-default selections are remembered in chosenStates; asking for "default"
			// removes the entry, and any other request records the name of the state actually
			// resolved.
			if(stateToApply.equals("default")){
				viewMaker.chosenStates.remove(viewIdentifier);
			}
			else {
				viewMaker.chosenStates.put(viewIdentifier, chosenState.name);
			}

			if(targetView == null) {
				// Views are tagged with their identifier, so the root view is searched by tag when
				// no target is given.
				targetView = viewMaker.rootView.findViewWithTag(viewIdentifier);
			}

			// The feed content for the view is looked up with the same identifier that keys the
			// configuration maps.
			if(targetView != null && viewMaker.objectMinion.sanityCheck(viewConfiguration.identifier, targetView)) {
				applyState(targetView,chosenState, viewMaker.feedContent.get(viewIdentifier), viewConfiguration);
			}

		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

    /**
     * Returns a new map on each call, or null when the configuration is null or a lookup throws.
     * Later layers overwrite earlier ones key by key. For example, an opposite default of {text:A,
     * alpha:1}, a current default of {text:B}, an opposite "selected" of {alpha:0.5} and a state
     * to apply of {textColor:#fff} merge to {text:B, alpha:0.5, textColor:#fff}.
     */
    public HashMap<String, String> compileBindings(ViewConfiguration viewConfiguration, State stateToApply){
		try{
			if(viewConfiguration != null) {
                //Layer the opposite orientation's default, then this orientation's default,
                //then the opposite orientation's matching state, then the state to apply.

				/*
				 * Start with the opposite orientation's default
				 */
				HashMap<String, String> finalBindings = new HashMap<>();
                HashMap<String, State> stateSet;
                if (viewMaker.isPortrait) {
                    stateSet = viewConfiguration.landscapeStates;
                } else {
                    stateSet = viewConfiguration.portraitStates;
                }
                // Despite its name, landscapeDefault holds the opposite orientation's default,
                // which is the portrait default while in landscape.
                State landscapeDefault = stateSet.get("default");
                if (landscapeDefault != null && landscapeDefault.bindings != null) {
                    finalBindings.putAll(landscapeDefault.bindings);
                }
				
				/*
				 * Then override with this orientation's default
				 */
				if(viewMaker.isPortrait){
					stateSet = viewConfiguration.portraitStates;
				}
				else{
					stateSet = viewConfiguration.landscapeStates;
				}
				// Despite its name, portraitDefaultState is the current orientation's default, so
				// it overrides the opposite default from the layer above.
				State portraitDefaultState = stateSet.get("default");
				if(portraitDefaultState != null && portraitDefaultState.bindings != null) {
					finalBindings.putAll(portraitDefaultState.bindings);
				}
				
				/*
				 * Then combine with the opposite orientation's state of the same name
				 */
				if(viewMaker.isPortrait){
					stateSet = viewConfiguration.landscapeStates;
				}
				else{
					stateSet = viewConfiguration.portraitStates;
				}
				// Matching by name lets a state defined in only one orientation still contribute
				// its keys when the other orientation is showing.
				State chosenOrientationState = stateSet.get(stateToApply.name);
				if(chosenOrientationState != null && chosenOrientationState.bindings != null){
					finalBindings.putAll(chosenOrientationState.bindings);
				}
				
				/*
				 * Lastly, combine with the state to be applied
				 */
				if(stateToApply != null && stateToApply.bindings != null){
					finalBindings.putAll(stateToApply.bindings);
				}
				
				return finalBindings;
			}			
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}

    /**
	 * Method that applies state to a given view. Will dissect state into it's components and apply appropriately
     *
     * @param basicView The base View object that we want to apply state on.
     * @param stateToApply The state that still needs to be applied.
     * @param itemData FeedContent data that we want to apply.
     * @param viewConfiguration view that we want to apply onto
     */
	public void applyState(final View basicView, State stateToApply, FeedContent itemData, ViewConfiguration viewConfiguration){
		try{
			// The view's tag is its identifier, used later to register credential and form fields
			// with the view maker.
			String viewIdentifier = (String) basicView.getTag();
			// When there is no configuration, compileBindings returns null and nothing below is
			// applied.
			HashMap<String,String> finalBindings = compileBindings(viewConfiguration,stateToApply);

			if(finalBindings != null){
				// These values are gathered during the loop and used after it, because HashMap
				// iteration order is unspecified and, for example, background colour and opacity
				// must be combined whichever key comes first.
				String backgroundColour = "";
				String opacity = "";
				Set<Map.Entry<String, String>> allSets = finalBindings.entrySet();
				// Stays at -1 unless an "alpha" or "objectOpacity" key is seen; after the loop it
				// decides whether this method may force the view visible itself.
				int alphaCnt = -1;
				String fontName = "";
				String fontUrl = "";
				String textFieldType = "";
				String dataCaptureField = "";
				String dataCaptureOptional = "";
				String dataCaptureType = "";
				truncateText = false;

				// Read before the loop so that the "text" key sees the truncate setting regardless
				// of which key the map yields first.
				if (finalBindings.containsKey("truncate")) {
					String truncate = finalBindings.get("truncate");
					truncateText = Boolean.parseBoolean(truncate);
				}

				for(Map.Entry<String, String> entry : allSets){
					String bindingName = entry.getKey();
					String bindingValue = entry.getValue();

					// A null value skips the key entirely, including the text and advert handlers.
					if (bindingValue != null){
						// The placeholder is replaced by the logged-in user's name; when nobody is
						// logged in it stays, and the next step turns "%EmailAddress%" into
						// "EmailAddress".
						if(bindingValue.contains("%EmailAddress%")) {
							Infinity_LoginManager loginManager = (Infinity_LoginManager)viewMaker.fragment.application.mSubscriptionManager.getLoginManager();
							if(loginManager.isLoggedIn()) {
								bindingValue = bindingValue.replace("%EmailAddress%", loginManager.getLogin().username);
							}
						}

						// Values wrapped in percent signs are treated as feed field names, so
						// "%title%" becomes "title"; every percent sign in the value is removed,
						// not just the outer two.
						if((bindingValue.startsWith("%") && bindingValue.endsWith("%"))) {
							bindingValue = bindingValue.replace("%", "");
						}

						if (bindingName.equals("url")){
							String sanitisedUrl = bindingValue;
							if(itemData != null){
									// The binding value is used as a feed field name; a template
									// such as "img/{width}x{height}" from the feed becomes
									// "img/186x110". When the field is empty, the binding value
									// itself is used as the URL.
									String url = itemData.get(bindingValue);
									String width = "186";
									String height = "110";

									if(!url.equals("")){
										if(url.contains("{width}")){
											url = url.replace("{width}",width);
										}

										if(url.contains("{height}")){
											url = url.replace("{height}",height);
										}
										sanitisedUrl = url;
									}
							}
							if (URLUtil.isValidUrl(sanitisedUrl) && !sanitisedUrl.equals("http://")) {
								if(basicView instanceof ImageView || basicView instanceof InboxImageView) {
									// ImageView and InboxImageView targets load through the
									// cache-aware path in loadRemoteImage.
									loadRemoteImage(basicView,sanitisedUrl);
								}
								else if(basicView instanceof PuzzleView){
									//Puzzle views are left untouched here.
								}
								else if(basicView instanceof InfinityVideoView){
									InfinityVideoView videoView = (InfinityVideoView) basicView;
									videoView.loadVideo(sanitisedUrl);
								}
								else if(basicView instanceof InfinityWebView){
									final InfinityWebView webView = (InfinityWebView) basicView;
									final String finalUrl = sanitisedUrl;
									// The web page is loaded 250 ms later through the view's
									// message queue rather than at once.
									webView.postDelayed(new Runnable() {
										@Override
										public void run() {
											try{
												webView.loadUrl(finalUrl);
											}
											catch(Exception ex){
												ex.printStackTrace();
											}
										}
									},250);
								}
							} else{
								// A data-bound image with no usable URL is hidden rather than left
								// showing old content.
								if (basicView instanceof ImageView && itemData != null){
									basicView.setVisibility(View.GONE);
								}
							}
						} else if (bindingName.equals("foregroundColor")){
							if(basicView instanceof ShapeView) {
								((ShapeView) basicView).foregroundColour = bindingValue;
							}
							else if(basicView instanceof ReaderView){
								ReaderView readerView = (ReaderView) basicView;
								String colour = bindingValue;
								// Colours without a leading '#' get one, so "FF0000" is validated
								// as "#FF0000"; invalid colours leave the reader view unchanged.
								if(!colour.startsWith("#")){
									colour = "#" + bindingValue;
								}

								if(StaticUtils.isValidColour(colour)) {
									readerView.foregroundColour = colour;
									if (readerView.readerFragment != null) {
										readerView.readerFragment.foregroundColour = colour;
										// The adapter is refreshed so its thumbnails redraw with
										// the new colour.
										if (readerView.readerFragment.thumbnailGroupAdapter != null) {
											readerView.readerFragment.thumbnailGroupAdapter.notifyDataSetChanged();
										}
									}
								}
							}
						} else if(bindingName.equals("foregroundOpacity")){
							if(basicView instanceof ShapeView){
								((ShapeView) basicView).foregroundOpacity = bindingValue;
							}
						} else if(bindingName.equals("backgroundColor")){
							backgroundColour = bindingValue;
							if(basicView instanceof ShapeView) {
								((ShapeView) basicView).backgroundColour = bindingValue;
							}
						} else if(bindingName.equals("cornerRadius")){
							// A value that is not a number makes Float.parseFloat throw into the
							// outer catch, which ends the handling of all remaining bindings for
							// this view.
							if(basicView instanceof ShapeView) {
								((ShapeView) basicView).cornerRadius = Float.parseFloat(bindingValue);
							}
						} else if(bindingName.equals("keepAspectRatio")){
							if(basicView instanceof ShapeView) {
								((ShapeView) basicView).keepAspectRatio = Boolean.parseBoolean(bindingValue);
							}
						} else if(bindingName.equals("scaleMode")) {
							// "aspect fit" maps to FIT_CENTER, "aspect fill" to FIT_XY and "scale
							// fit" to CENTER_CROP; any other value leaves the scale type
							// unchanged.
							if(basicView instanceof ImageView){
								ImageView imageView = (ImageView)basicView;
								if(bindingValue.equals("aspect fit")){
									imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
								} else if(bindingValue.equals("aspect fill")) {
									imageView.setScaleType(ImageView.ScaleType.FIT_XY);
								} else if(bindingValue.equals("scale fit")) {
									imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
								}
							}
						}else if (bindingName.equals("scrollHorizontally")) {
							if (basicView instanceof InfinityRecyclerView) {
								InfinityRecyclerView recyclerView = (InfinityRecyclerView) basicView;
								boolean isHorizontalScroller = Boolean.parseBoolean(bindingValue);

								LinearLayoutManager layoutManager;
								// A "PSLTableView" gets a plain linear manager and every other
								// type gets a one-column grid manager; both accept the same
								// orientation setting.
								if (viewConfiguration.type.equalsIgnoreCase("PSLTableView")){
									layoutManager = new LinearLayoutManager(viewMaker.rootView.getContext());
								} else {
									layoutManager = new GridLayoutManager(viewMaker.rootView.getContext(), 1);
								}

								if (isHorizontalScroller) {
									layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
								} else {
									layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
								}
								// A new layout manager is installed each time the key is applied,
								// replacing the previous one.
								recyclerView.recyclerView.setLayoutManager(layoutManager);
							}
						}else if(bindingName.equals("minimumInteritemSpacing")) {
							//Spacing keys are not applied here.
						}else if(bindingName.equals("minimumLineSpacing")) {
						}else if(bindingName.equals("alpha")){
							// Values from 0 to 1 set the alpha and make the view visible, but only
							// if its orientation visibility allows it; -1 hides the view with
							// GONE; any other value changes nothing.
							float value = Float.parseFloat(bindingValue);
							if(value >= 0 && value <= 1 && checkOrientationVisibility(basicView,viewConfiguration)){
								final float alphaValue = value;
								Runnable showRunnable = new Runnable() {
									@Override
									public void run() {
										try {
											basicView.setAlpha(alphaValue);
											if(basicView.getVisibility() != View.VISIBLE){
												basicView.setVisibility(View.VISIBLE);
											}
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								};
								// View changes run directly on the main thread and are otherwise
								// posted to the view, which runs them on the main thread later.
								if(Looper.getMainLooper().equals(Looper.myLooper())) {
									showRunnable.run();
								} else {
									basicView.post(showRunnable);
								}
							} else if(value == -1){
								// An alpha of -1 is the hide signal and leaves the current alpha
								// value untouched.
								Runnable hideRunnable = new Runnable() {
									@Override
									public void run() {
										try {
											if(basicView.getVisibility() != View.GONE){
												basicView.setVisibility(View.GONE);
											}
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								};
								if(Looper.getMainLooper().equals(Looper.myLooper())) {
									hideRunnable.run();
								} else {
									basicView.post(hideRunnable);
								}
							}
							// Counted even when the value was ignored, so any alpha key stops the
							// automatic show step after the loop.
							alphaCnt++;
						}else if(bindingName.equals("opacity")){
							// Kept for applyBackground, which folds it into the background
							// colour's alpha.
							opacity = bindingValue;
							if(basicView instanceof ShapeView){
								((ShapeView) basicView).opacity = bindingValue;
							}
						}else if(bindingName.equals("objectOpacity")){
							if(basicView instanceof ShapeView){
								((ShapeView) basicView).objectOpacity = bindingValue;
							}

							// Only the exact string "0" hides the view; "0.0" takes the show
							// branch with an alpha of zero.
							if(bindingValue.equals("0")){
								if(Looper.getMainLooper().equals(Looper.myLooper())) {
									basicView.setVisibility(View.GONE);
								}
								else{
									basicView.post(new Runnable() {
										@Override
										public void run() {
											try {
												basicView.setVisibility(View.GONE);
											} catch (Exception ex) {
												ex.printStackTrace();
											}
										}
									});
								}
							}
							else if((basicView.getVisibility() == View.VISIBLE)
								|| ((basicView.getVisibility() != View.VISIBLE)
									&& checkOrientationVisibility(basicView, viewConfiguration))){
								if(Looper.getMainLooper().equals(Looper.myLooper())) {
									basicView.setVisibility(View.VISIBLE);
									basicView.setAlpha(Float.parseFloat(bindingValue));
								}
								else{
									final String semiValue = bindingValue;
									basicView.post(new Runnable() {
										@Override
										public void run() {
											try {
												basicView.setVisibility(View.VISIBLE);
												basicView.setAlpha(Float.parseFloat(semiValue));
											} catch (Exception ex) {
												ex.printStackTrace();
											}
										}
									});
								}
							}
							// Like the alpha key, this suppresses the automatic show step after
							// the loop.
							alphaCnt++;
						}else if(bindingName.equals("htmlText")){
							String text = "";
							if (itemData != null) {
								// The value names a feed field holding HTML; without item data or
								// with an empty field, the binding value itself is loaded as the
								// HTML.
								text = itemData.get(bindingValue);
							}

							if (basicView instanceof InfinityWebView) {
								InfinityWebView webView = (InfinityWebView) basicView;
								webView.loadDataWithBaseURL("", text.equals("") ? bindingValue : text, "text/html", "utf-8", null);
							}
						}else if(bindingName.equals("fontURL")){
							// Font values are only collected here and are loaded once after the
							// loop, when both are known.
							fontUrl = bindingValue;
						}else if(bindingName.equals("font")){
							fontName = bindingValue;
						}else if(bindingName.equalsIgnoreCase("dataCaptureField")){
							// The three data-capture values are registered together after the
							// loop, and only when all three are non-empty.
							dataCaptureField = bindingValue;
						}else if(bindingName.equalsIgnoreCase("dataCaptureOptional")){
							dataCaptureOptional = bindingValue;
						}else if(bindingName.equalsIgnoreCase("dataCaptureType")){
							dataCaptureType = bindingValue;
						}else if(bindingName.equalsIgnoreCase("textFieldType")){
							// Applied after the loop, because it needs the view cast to TextView.
							textFieldType = bindingValue;
						}else if(bindingName.equalsIgnoreCase("dataURL")){
							// The raw entry value is compared because the stripping step above has
							// already turned "%DOWNLOADS%" into "DOWNLOADS" in bindingValue.
							if ("%DOWNLOADS%".equals(entry.getValue())){
								viewMaker.displayDownloads(viewConfiguration, viewIdentifier, stateToApply, basicView);
							} else {
								if (!TextUtils.isEmpty(bindingValue)) {
									String url = bindingValue;

									// When the platform flag is false and the URL lacks the
									// "kindle=true" parameter, that parameter is appended using
									// '&' if the URL already has a query and '?' otherwise.
									String appendix = "";
									InfinityApplication.getInstance();
                                    if (!InfinityApplication.isGoogle && !url.contains("kindle=true")) {
										if (url.contains("?")) {
											appendix = "&kindle=true";
										} else {
											appendix = "?kindle=true";
										}
									}
									// URLs containing the products URL string get a locale
									// parameter. For "a/products" with nothing appended yet, the
									// result is "a/products?locale=xx"; if the other parameter was
									// already added as "?kindle=true", the locale follows with
									// '&'.
									if (url.toLowerCase().contains(viewMaker.fragment.getString(R.string.urls_products))) {
										// The locale parameter starts the query with '?' when there is none yet.
										appendix += ((appendix.equals("") && !url.contains("?")) ? "?" : "&") + "locale=" + InfinityApplication.userLocale;
									}

									// The download goes ahead when online or when a file for the
									// exact final URL already exists locally; otherwise, recycler
									// and puzzle views show their offline message.
									if (viewMaker.fragment.application.isNetworkAvailable() || viewMaker.fragment.application.fileExists(url + appendix)) {
										viewMaker.feedMinion.downloadFeed(url + appendix, viewIdentifier, viewConfiguration, stateToApply);
									} else {
										if (basicView instanceof InfinityRecyclerView) {
											InfinityRecyclerView recyclerView = (InfinityRecyclerView) basicView;
											Log.w("Robin", "StateMinion: notAvailableOffline");
											recyclerView.showNotAvailableOffline();
										} else if (basicView instanceof PuzzleView) {
											PuzzleView puzzleView = (PuzzleView) basicView;
											puzzleView.showNotAvailableOffline();
										}
									}
								}
							}
						}else if(bindingName.equalsIgnoreCase("innerColor")){
							if(basicView instanceof ProgressBarTextView){
								final ProgressBar progressBar = ((ProgressBarTextView) basicView).progressBar;
								// Color.parseColor throws on a malformed value, and the outer
								// catch then abandons the remaining bindings.
								final int colour = Color.parseColor(bindingValue);
								if(Looper.getMainLooper().equals(Looper.myLooper())) {
									// MULTIPLY tints the current progress drawable layer instead
									// of replacing it.
									progressBar.getProgressDrawable().getCurrent().setColorFilter(colour, android.graphics.PorterDuff.Mode.MULTIPLY);
								}
								else{
									progressBar.post(new Runnable() {
										@Override
										public void run() {
											try {
												progressBar.getProgressDrawable().getCurrent().setColorFilter(colour, android.graphics.PorterDuff.Mode.MULTIPLY);
											} catch (Exception ex) {
												ex.printStackTrace();
											}
										}
									});
								}
							}
						}
						
						// Every key, including those already handled above, is offered to the text
						// handler; only keys it does not claim, or that made it throw, go on to
						// the advert handler.
						boolean textKeys = processTextKeys(basicView, bindingName, bindingValue, itemData);
						if (!textKeys){
							processAdvertKeys(basicView, bindingName, bindingValue, itemData);
						}
					}
				}
				
				// Credential fields are single-line, and the view maker remembers which identifier
				// holds each one.
				if (textFieldType.equalsIgnoreCase("username") || textFieldType.equalsIgnoreCase("password") || textFieldType.equalsIgnoreCase("THIRDCREDENTIAL")){
					//Below statements only affect TextViews and will crash regular Views.
					TextView textView = (TextView) basicView;
					textView.setSingleLine(true);
					textView.setMaxLines(1);
					
					if (textFieldType.equalsIgnoreCase("username")){
						viewMaker.usernameField = viewIdentifier;
						// A visible-password variation with suggestions off keeps the typed
						// username readable without autocorrect changing it.
						textView.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

						// Prefilling happens only for the username field.
						loadExistingUsername(textView);
					} else if (textFieldType.equalsIgnoreCase("password")){
						viewMaker.passwordField = viewIdentifier;
						textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					} else if(textFieldType.equalsIgnoreCase("THIRDCREDENTIAL")){
						viewMaker.thirdCredentialField = viewIdentifier;
						textView.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					}
				}

				//If visible is not conditional on alpha condition, set visible.
				if((alphaCnt == -1) && (basicView.getVisibility() != View.VISIBLE) && checkOrientationVisibility(basicView,viewConfiguration)){
					basicView.setVisibility(View.VISIBLE);
				}

				/*
				 * Background color
				 */
				applyBackground(basicView,backgroundColour,opacity,viewConfiguration);
			
				if(!dataCaptureField.equals("") && !dataCaptureOptional.equals("") && !dataCaptureType.equals("")) {					
					// Stored as {field, optional, background colour, type} under the view's tag
					// for the view maker's form handling.
					String[] fieldDetails = new String[4];
					fieldDetails[0] = dataCaptureField;
					fieldDetails[1] = dataCaptureOptional;
					fieldDetails[2] = backgroundColour;
					fieldDetails[3] = dataCaptureType;
					viewMaker.formFieldViews.put((String)basicView.getTag(),fieldDetails);
					
					if(basicView instanceof TextView){
						TextView _basicView = (TextView)basicView;
						// Text and Email capture fields are restricted to one line.
						if(dataCaptureType.equalsIgnoreCase("Text") || dataCaptureType.equalsIgnoreCase("Email")) {
							_basicView.setSingleLine(true);
							_basicView.setMaxLines(1);
						}
					}
				}

				// A font is loaded when its name contains "Arial", even without a URL, or when
				// both a name and a URL were bound.
				if ( (fontName.contains("Arial")) || (!fontName.equals("") && !fontUrl.equals("")) ){
					FontsMinion.loadFont(basicView,fontName, fontUrl);
				}

				//Remember the applied state name on shape views for background drawing.
				if (basicView instanceof ShapeView && !stateToApply.name.equals("default")){
					((ShapeView)basicView).currentStateName = stateToApply.name;
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns true for the five text keys it recognises, even when the view is not a type it can
	 * change, and false for other keys or when an exception is caught, so callers can pass the key
	 * on.
	 */
	protected boolean processTextKeys(View basicView, String bindingName, String bindingValue, FeedContent itemData){
		try{
			if(bindingName.equals("textColor")){
				try{
					// Color.parseColor throws IllegalArgumentException on malformed input, which
					// the inner catch swallows so the key still counts as handled.
					int colour = Color.parseColor(bindingValue);
					if(basicView instanceof TextView) {
						((TextView) basicView).setTextColor(colour);
					}
					else if(basicView instanceof ProgressBarTextView){
						((ProgressBarTextView) basicView).textView.setTextColor(colour);
					} else if(basicView instanceof ScrollingTextView){
						ScrollingTextView scrollingTextView = (ScrollingTextView)basicView;
						scrollingTextView.textView.setTextColor(colour);
					}
				}
				catch(IllegalArgumentException argumentException){
					//Invalid colours are ignored.
				}
				return true;
			}
			else if(bindingName.equals("textSize")) {
				// An empty value is claimed without changing anything; TextView.setTextSize(float)
				// interprets the number in scaled pixels.
				if (StaticUtils.isNotEmptyOrNull(bindingValue)) {
					final float textSize = Float.parseFloat(bindingValue);
					if (Looper.getMainLooper().equals(Looper.myLooper())) {
						if (basicView instanceof TextView) {
							((TextView) basicView).setTextSize(textSize);
						} else if (basicView instanceof ScrollingTextView) {
							ScrollingTextView scrollingTextView = (ScrollingTextView) basicView;
							scrollingTextView.textView.setTextSize(textSize);
						}
					} else {
						basicView.post(new Runnable() {
							@Override
							public void run() {
								try {
									if (basicView instanceof TextView) {
										((TextView) basicView).setTextSize(textSize);
									} else if (basicView instanceof ScrollingTextView) {
										ScrollingTextView scrollingTextView = (ScrollingTextView) basicView;
										scrollingTextView.textView.setTextSize(textSize);
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						});
					}
				}
				return true;
			}
			else if(bindingName.equals("text")){
				// Without item data, or when the feed field is empty, the binding value is shown
				// as literal text.
				String text = bindingValue;

				if (itemData != null) {
					String bindingTag = bindingValue;
					// A value like "Hello %name%" is not stripped by applyState, since it does not
					// start with '%', and splitting on '%' yields "name" as the feed field to look
					// up.
					String[] splitter = bindingValue.split("%");
					if (splitter.length > 1){
						bindingTag = splitter[1];
					}

					String var = itemData.get(bindingTag);
					if (!var.equals("")) {
						text = var;
					}
				}

				// With truncation on, a 300-character text keeps only its first 255 characters,
				// which happens before HTML conversion.
				if (text.length() > 255 && truncateText){
					text = text.substring(0, 255);
				}

				// Newlines become <br> so that they survive Html.fromHtml, and toString then drops
				// all styling, leaving plain text.
				final String finalText = Html.fromHtml(text.replaceAll("\n", "<br>")).toString();
				// EditText is tested before TextView because it is a subclass; editable fields get
				// the text as a hint, and an empty text leaves the existing hint in place.
				if(basicView instanceof EditText){
					if(!finalText.equals("")){
						if(Looper.getMainLooper().equals(Looper.myLooper())) {
							((EditText) basicView).setHint(finalText);
						}
						else{
							basicView.post(new Runnable() {
								@Override
								public void run() {
									try {
										((EditText) basicView).setHint(finalText);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							});
						}
					}
				}
				else if(basicView instanceof TextView){
					if(Looper.getMainLooper().equals(Looper.myLooper())) {
						((TextView) basicView).setText(finalText);
					}
					else{
						basicView.post(new Runnable() {
							@Override
							public void run() {
								try {
									((TextView) basicView).setText(finalText);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						});
					}
				} else if(basicView instanceof ProgressBarTextView) {
					if(Looper.getMainLooper().equals(Looper.myLooper())) {
						((ProgressBarTextView) basicView).textView.setText(finalText);
					}
					else{
						basicView.post(new Runnable() {
							@Override
							public void run() {
								try {
									((ProgressBarTextView) basicView).textView.setText(finalText);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						});
					}
				} else if(basicView instanceof ScrollingTextView){
					if(Looper.getMainLooper().equals(Looper.myLooper())) {
						ScrollingTextView scrollingTextView = (ScrollingTextView) basicView;
						scrollingTextView.textView.setText(finalText);
					} else {
						basicView.post(new Runnable() {
							@Override
							public void run() {
								try {
									ScrollingTextView scrollingTextView = (ScrollingTextView) basicView;
									scrollingTextView.textView.setText(finalText);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						});
					}
				}
				return true;
			}
			else if(bindingName.equals("justification")){
				// Only TextView, or the inner text view of the two wrapper widgets, can be
				// aligned; other values leave the gravity unchanged.
				TextView textView = null;
				if (basicView instanceof TextView){
					textView = (TextView)basicView;
				} else if (basicView instanceof ProgressBarTextView){
					ProgressBarTextView progressBarTextView = (ProgressBarTextView)basicView;
					textView = progressBarTextView.textView;
				} else if(basicView instanceof ScrollingTextView){
					ScrollingTextView scrollingTextView = (ScrollingTextView)basicView;
					textView = scrollingTextView.textView;
				}

				if (textView != null){
					if (bindingValue.equals("left")) {
						// START and END follow the layout direction, so "left" becomes
						// right-aligned in right-to-left locales.
						textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
					}
					else if (bindingValue.equals("center")) {
						textView.setGravity(Gravity.CENTER);
					}
					else if (bindingValue.equals("right")) {
						textView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
					}
				}
				return true;
			}
			else if(bindingName.equals("placeHolder")){
				// The hint is set directly, without the main-thread check used for the other text
				// keys.
				if(basicView instanceof TextView){
					TextView parsedView = (TextView) basicView;
					parsedView.setHint(bindingValue);
				} else if(basicView instanceof ScrollingTextView){
					ScrollingTextView scrollingTextView = (ScrollingTextView) basicView;
					scrollingTextView.textView.setHint(bindingValue);
				}
				return true;
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Each advert key stores its value and calls loadAdvert at once, so a state carrying all six
	 * keys calls loadAdvert six times. Recognised keys count as handled even when the view is not
	 * an AdvertView.
	 */
	protected boolean processAdvertKeys(View basicView, String bindingName, String bindingValue, FeedContent itemData){
		boolean handled = true;
		try{
			if(bindingName.equals("adType")) {
				if (basicView instanceof AdvertView){
					AdvertView advert = (AdvertView)basicView;
					advert.adType = bindingValue;
					advert.loadAdvert();
				}
			} else if (bindingName.equals("adNetwork")){
				if (basicView instanceof AdvertView){
					AdvertView advert = (AdvertView)basicView;
					advert.adNetwork = bindingValue;
					advert.loadAdvert();
				}
			} else if (bindingName.equals("adUnit")){
				if (basicView instanceof AdvertView){
					AdvertView advert = (AdvertView)basicView;
					advert.adUnit = bindingValue;
					advert.loadAdvert();
				}
			} else if (bindingName.equals("adWidth")){
				if (basicView instanceof AdvertView){
					AdvertView advert = (AdvertView)basicView;
					advert.adWidth = bindingValue;
					advert.loadAdvert();
				}
			} else if (bindingName.equals("adHeight")){
				if (basicView instanceof AdvertView){
					AdvertView advert = (AdvertView)basicView;
					advert.adHeight = bindingValue;
					advert.loadAdvert();
				}
			}
			else if (bindingName.equals("adImageUrl")){
				if (basicView instanceof AdvertView){
					AdvertView advert = (AdvertView)basicView;
					advert.adImageUrl = bindingValue;
					advert.loadAdvert();
				}
			}
			else{
				handled = false;
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
			handled =  false;
		}

		return handled;
	}
	
	/**
	 * Resolves in this order: the named state in the current orientation, the named state in the
	 * opposite one, the current default, then the opposite default. For example, in portrait a
	 * "pressed" state defined only in landscape returns the landscape "pressed" state.
	 */
	public static State getChosenState(ViewConfiguration viewConfiguration, String stateName, boolean isPortrait){
		try{
			if(viewConfiguration != null){
				HashMap<String, State> states = null;
				if(isPortrait){
					states = viewConfiguration.portraitStates;
				}
				else{
					states = viewConfiguration.landscapeStates;
				}
				
				if(states != null){
					//If the requested state exists, use it.
					State requestedState = states.get(stateName);
					if(requestedState == null) {
						//If not, look for the requested state in the opposite orientation.
						if(isPortrait){
							states = viewConfiguration.landscapeStates;
						}
						else{
							states = viewConfiguration.portraitStates;
						}
						
						requestedState = states.get(stateName);
						
						//If still mising, try this orientation's default state
						if(requestedState == null){
							if(isPortrait){
								states = viewConfiguration.portraitStates;
							}
							else{
								states = viewConfiguration.landscapeStates;
							}
							
							requestedState = states.get("default");
							
							//If all else fails, try the opposite orientation's default.
							if(requestedState == null){
								if(isPortrait){
									states = viewConfiguration.landscapeStates;
								}
								else{
									states = viewConfiguration.portraitStates;
								}

								return states.get("default");
							}
						}
					}
					return requestedState;
				}
				else{
					// When the current orientation has no state map at all, only the opposite
					// orientation's default is tried, not the named state.
					if(isPortrait){
						states = viewConfiguration.landscapeStates;
					}
					else{
						states = viewConfiguration.portraitStates;
					}
					
					if( states != null){
						return states.get("default");
					}
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		// Returned for a null configuration, when no candidate exists, or when a lookup throws.
		return null;
	}
	
	
	/**
	 * Loads a remote image into the desired target, checks cache first
	 * @param binding The image view, or inbox image view, to load into
	 * @param url The image url
	 */
	public void loadRemoteImage(View binding, String url){
		try {
			// Spaces are percent-encoded so that URLs containing them pass validation and can be
			// requested.
			final String moddedUrl = url.replace(" ", "%20");
			ImageView parsedView;

			// InboxImageView wraps an image view, and the bitmap is set on that inner view.
			if (binding instanceof InboxImageView) {
				InboxImageView inboxImageView = (InboxImageView) binding;
				parsedView = inboxImageView.mImageView;
			} else {
				parsedView = (ImageView) binding;
			}

			if (URLUtil.isValidUrl(moddedUrl)) {
				String thumbUrl = moddedUrl;
				// For this image service, the height parameter is set to a device-specific
				// resource value and a file type is appended. For example, "...?id=5&h=300&x=1"
				// becomes "...?id=5&h=<height>&x=1&fileType=.jpg", and a URL without a height gets
				// "&h=<height>" appended.
				if (url.contains("http://images.example/get_image.aspx")) {
					int heightRes;
					if (viewMaker.fragment.application.isTablet()) {
						heightRes = R.string.reader_cover_flow_height_tablet;
					} else {
						heightRes = R.string.reader_cover_flow_height_phone;
					}
					String height = viewMaker.rootView.getContext().getString(heightRes);

					if (url.contains("&h=") || url.contains("?h=")) {
						// lastIndexOf finds the last "h=", and the text up to the next '&' is
						// replaced, so the parameters after it are kept.
						int hPos = url.lastIndexOf("h=");
						int nextPos = url.indexOf("&", hPos);

						thumbUrl = thumbUrl.substring(0, hPos) + ("h=") + (height)
								+ (nextPos != -1 ? thumbUrl.substring(nextPos) : "");
					} else {
						thumbUrl = thumbUrl + "&h=" + height;
					}

					thumbUrl = thumbUrl + "&fileType=.jpg";
				}

				// The permanent cache is keyed by the final thumbnail URL, the same key the
				// request's cache listener writes under.
				Cache localCache = RequestQueueSingleton.getInstance().getPermCache();
				Cache.Entry cached = localCache.get(thumbUrl);

				String viewIdentifier = (String) binding.getTag();
				// The latest URL is recorded before any loading, so a slower response for a URL
				// requested earlier no longer matches and is dropped.
				imageViewRequests.put(viewIdentifier, thumbUrl);

				if (cached != null) {
					// An expired entry is refetched only on Wi-Fi; otherwise the cached bytes are
					// shown even when expired.
					if (cached.isExpired() && PS_HttpUtils.isConnectedWifi(viewMaker.fragment.getActivity())) {
						makeImageRequest(binding, thumbUrl);
					} else {
						try {
							String currentRequestUrl = imageViewRequests.get(viewIdentifier);
							Bitmap loadedImage = BitmapFactory.decodeByteArray(cached.data, 0, cached.data.length);
							// The URL check repeats the stale-request guard for the cached path.
							if (parsedView != null && thumbUrl.equals(currentRequestUrl)) {
								if (Looper.getMainLooper().equals(Looper.myLooper())) {
									parsedView.setImageBitmap(loadedImage);
								} else {
									final ImageView targetImageView = parsedView;
									final Bitmap targetImage = loadedImage;
									targetImageView.post(new Runnable() {
										@Override
										public void run() {
											try {
												targetImageView.setImageBitmap(targetImage);
											} catch (Exception ex) {
												ex.printStackTrace();
											}
										}
									});
								}
							}
						} catch (OutOfMemoryError OoME) {
							// A bitmap too large to decode is skipped, leaving the view's current
							// image.
							OoME.printStackTrace();
						}
					}
				} else {
					// A cache miss always goes to the network, whatever the connection type.
					makeImageRequest(binding, thumbUrl);
				}
			} else {
				if (parsedView != null) {
					// An invalid URL clears the image, so a recycled view does not keep showing an
					// old one.
					parsedView.setImageResource(0);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Loads a remote image into the desired target 
	 * @param binding The view the image is requested for
	 * @param moddedUrl The image url
	 */
	protected void makeImageRequest(View binding, String moddedUrl){
		try {
			Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
				@Override
				public void onResponse(final Bitmap bitmap) {
					try {
                        // The listener finds its request data by looking itself up in imageUrls.
                        Object[] items = imageUrls.get(this);

                        if (items[0] != null){
                            View targetView = (View)items[0];
                            String viewIdentifier = (String)targetView.getTag();
                            if (targetView instanceof InboxImageView){
                                InboxImageView inboxImageView = (InboxImageView) targetView;
                                targetView = inboxImageView.mImageView;
                            }

                            final ImageView parsedView = (ImageView)targetView;
                            String currentRequestUrl = imageViewRequests.get(viewIdentifier);
                            String responseRequestUrl = (String)items[1];

                            // Bitmaps are only applied when this response's URL is still the one
                            // most recently requested for the view.
                            if (currentRequestUrl.equals(responseRequestUrl)) {
                                if(Looper.getMainLooper().equals(Looper.myLooper())) {
                                    parsedView.setImageBitmap(bitmap);
                                }
                                else{
                                    parsedView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                parsedView.setImageBitmap(bitmap);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        // Both entries are removed on success, so the maps only hold requests
                        // still in flight.
                        imageUrls.remove(this);
                        imageErrors.remove(items[3]);
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					try {
                        // The error path clears the target's image instead of leaving an old or
                        // partial one.
                        Object[] items = imageErrors.get(this);

				        if (items[0] != null) {
				            final ImageView parsedView = (ImageView) items[0];

				            if (Looper.getMainLooper().equals(Looper.myLooper())) {
				                parsedView.setImageResource(0);
                                parsedView.setImageBitmap(null);
				            } else {
				                parsedView.post(new Runnable() {
				                    @Override
				                    public void run() {
				                        try {
				                            parsedView.setImageResource(0);
                                            parsedView.setImageBitmap(null);
				                        } catch (Exception ex) {
				                            ex.printStackTrace();
				                        }
				                    }
				                });
				            }
				        }
                        imageUrls.remove(items[3]);
                        imageErrors.remove(this);
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
				}
			};

            // One shared array is stored under both listeners, so either callback can reach the
            // view, the URL and the other listener.
            Object[] items = new Object[]{binding, moddedUrl, listener, errorListener};
            this.imageUrls.put(listener, items);
            this.imageErrors.put(errorListener, items);

			CustomImageRequest customImageRequest = new CustomImageRequest(moddedUrl, listener, 0, 0, null, errorListener);
			// Responses are written to the permanent cache, which loadRemoteImage reads before
			// making any network request.
			customImageRequest.cacheListener = new Listeners.CacheListener() {
				@Override
				public void cacheEntry(Cache.Entry cached, String cacheString) {
					try {
						RequestQueueSingleton.getInstance().getPermCache().put(cacheString, cached);
					} catch (OutOfMemoryError OoME) {
						OoME.printStackTrace();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			customImageRequest.setShouldCache(true);
			// Any OutOfMemoryError while building or queueing the request is dropped silently.
			RequestQueueSingleton.getInstance().addToRequestQueue(customImageRequest);
		}
        catch (OutOfMemoryError ignored) {}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Update a view and apply state to it, still data bound.
     *
     * @param viewIdentifier The unique identifier for the view to associate data from.
     * @param selectedState The unique tag for the state to be applied.
     */
	public void updateView(String viewIdentifier, String selectedState){
		try{
			// Shared configurations are checked before unique ones here, the reverse of
			// applyStateToTarget.
			ViewConfiguration viewConfiguration = viewMaker.viewConfigurations.get(viewIdentifier);
			if(viewConfiguration == null){
				viewConfiguration = viewMaker.uniqueConfigurations.get(viewIdentifier);
			}
			
			if(viewConfiguration != null) {
				State chosenState = getChosenState(viewConfiguration, selectedState, viewMaker.isPortrait);
				// When no state can be resolved, neither the bookkeeping nor the view is touched.
				if(chosenState != null){
					// Bookkeeping uses the resolved state's name, so a request that falls back to
					// a default removes the view's entry.
					if(chosenState.name.equals("default")) {
						viewMaker.chosenStates.remove(viewIdentifier);
					}
					else{
						viewMaker.chosenStates.put(viewIdentifier, chosenState.name);
					}
					
					View targetView = viewMaker.rootView.findViewWithTag(viewIdentifier);

					if(targetView != null && viewMaker.objectMinion.sanityCheck(viewConfiguration.identifier,targetView)) {
						FeedContent itemData = viewMaker.feedContent.get(viewIdentifier);
						applyState(targetView,chosenState,itemData,viewConfiguration);
					}
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sets a ProgressBarTextView's bar to the given value and its label to that value with a
	 * percent sign, so 45 shows "45%"; other view types are ignored.
	 */
	public void updateProgressForView(String viewIdentifier, final int progress){
		try{
			View targetView = viewMaker.rootView.findViewWithTag(viewIdentifier);
			if(targetView != null && targetView instanceof ProgressBarTextView) {
				final ProgressBarTextView progressBar = (ProgressBarTextView) targetView;
				progressBar.progressBar.setProgress(progress);
				
				if(Looper.getMainLooper().equals(Looper.myLooper())) {
					progressBar.textView.setText(Integer.toString(progress) + "%");
				}
				else{
					progressBar.post(new Runnable() {
						@Override
						public void run() {
							progressBar.textView.setText(Integer.toString(progress) + "%");
						}
					});
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the state's own binding for the key, without merging other layers, or "" when the
	 * key is absent, the state has no bindings, or a lookup throws.
	 */
	public static String getNamedBinding(String namedValue, State stateToSearch){
		try{		
			if(stateToSearch.bindings != null) {
				String filteredValue = stateToSearch.bindings.get(namedValue);
				if (filteredValue != null) {
					return filteredValue;
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns true when the configured visibility is BOTH or matches the current orientation, and
	 * false otherwise or on error. For inbox views, the answer also depends on isInboxVisible,
	 * which updates the badge as a side effect.
	 */
	public boolean checkOrientationVisibility(View view, ViewConfiguration viewConfiguration){
		boolean visible = true;
		try{
			// A TabViewWidget passes the orientation test regardless of its configured visibility.
			if(viewConfiguration.visiblity == Consts.ORIENTATION_VISIBILITY.BOTH || view instanceof TabViewWidget){
				if(view instanceof InboxImageView){
					visible = isInboxVisible(view, viewConfiguration);
				}
			}
			else if((viewMaker.isPortrait && (viewConfiguration.visiblity == Consts.ORIENTATION_VISIBILITY.PORTRAIT))
				|| (!viewMaker.isPortrait && (viewConfiguration.visiblity == Consts.ORIENTATION_VISIBILITY.LANDSCAPE))){
				if(view instanceof InboxImageView){
					visible = isInboxVisible(view, viewConfiguration);
				}
			}
			else{
				visible = false;
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
			visible = false;
		}

		return visible;
	}

	/**
	 * Writes the second count into the badge, padded with spaces so 3 shows " 3 ", and shows the
	 * badge only when that count is positive. The view counts as hidden when the first count is
	 * zero, unless an "alwaysShow" default state keeps it visible. Any exception reports the view
	 * as visible.
	 */
	protected boolean isInboxVisible(View basicView, ViewConfiguration viewConfiguration){
		try{
			int[] inboxStats = PushSaveLoad.getInboxCount(viewMaker.fragment.application);
			InboxImageView inboxViews = (InboxImageView)basicView;

			inboxViews.mBadge.setText(" " + Integer.toString(inboxStats[1]) + " ");

			if(inboxStats[1] > 0){
				inboxViews.mBadge.setVisibility(View.VISIBLE);
			}else{
				//Without a badge count, the view stays visible only if its default state asks to always show it.
				State tempState = getChosenState(viewConfiguration, "default", true);

				// The default state is resolved with portrait preferred, whatever the current
				// orientation.
				if (tempState != null && tempState.bindings.size() > 0
						&& tempState.bindings.containsKey("alwaysShow") &&
						"true".equalsIgnoreCase(tempState.bindings.get("alwaysShow"))) {
					inboxViews.setVisibility(View.VISIBLE);
					return true;
				} else {
					inboxViews.mBadge.setVisibility(View.INVISIBLE);
				}
			}

			if(inboxStats[0] == 0){
				return false;
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

		return true;
	}

	/**
	 * Fills the username field from stored login preferences, but only when the application flag
	 * is set and a non-empty name was saved.
	 */
	protected void loadExistingUsername(TextView usernameTextView){
		try{
			if (usernameTextView != null){
				//Only prefill a stored username when this feature is enabled.
				if (viewMaker.fragment.application.isBostonGlobeEnabled) {
					SharedPreferences prefs = viewMaker.fragment.application.getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE);

					if (prefs.contains("username")) {
						String userName = prefs.getString("username", "");
						if (!TextUtils.isEmpty(userName)) {
							usernameTextView.setText(userName);
						}
					}
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Combines the background colour with an optional 0 to 1 opacity into an ARGB colour and
	 * installs it. Spinners have their existing background tinted; other views get a new drawable
	 * through applyClickHighlight. An empty colour does nothing.
	 */
	protected void applyBackground(final View basicView, String backgroundColour, String opacity, ViewConfiguration viewConfiguration){
		try{
			if(!backgroundColour.equals("")){
				if(!opacity.equals("")){
					double opacityConv = Double.parseDouble(opacity);

					//Opacity is from 0 - 1.0
					int percentOpacity = ((int) Math.round((double) (256 * opacityConv))) - 1;

					String hexOpacity;
					// The alpha byte is round(256 × opacity) − 1: "0.5" gives 127, which is "7f",
					// "1" gives 255, which is "ff", "0.01" gives 2, which is "02", and "0" gives
					// −1, which is clamped to "00".
					if(percentOpacity > -1){
						hexOpacity = Integer.toString(percentOpacity,16);

						if(hexOpacity.length() < 2){
							hexOpacity = "0" + hexOpacity;
						}
					}
					else{
						hexOpacity = "00";
					}

					// The alpha byte goes straight after the '#', so "#FF0000" at opacity 0.5
					// becomes "#7fFF0000"; a colour without '#' gets both prepended.
					if(backgroundColour.startsWith("#")){
						backgroundColour = backgroundColour.replace("#","#"+hexOpacity);
					}
					else{
						backgroundColour = "#"+hexOpacity+backgroundColour;
					}
				}
				// A colour that cannot be parsed throws here, and the catch leaves the old
				// background in place.
				final int colour = Color.parseColor(backgroundColour);

				LayoutConfiguration layoutConfiguration;
				if (viewMaker.isPortrait){
					layoutConfiguration = viewConfiguration.portraitConfiguration;
				} else {
					layoutConfiguration = viewConfiguration.landscapeConfiguration;
				}

				// Spinners keep their own background, which only receives a colour tint.
				if(!(basicView instanceof Spinner)) {
					if (layoutConfiguration != null && (layoutConfiguration.leftBorder != null || layoutConfiguration.topBorder != null)) {
						GradientDrawable gd = new GradientDrawable();
						gd.setColor(colour); // Changes this drawbale to use a single color instead of a gradient

						gd.setCornerRadius(0);

						// A left border takes priority over a top border, and either becomes a
						// stroke around the whole rectangle.
						if (layoutConfiguration.leftBorder != null) {
							gd.setStroke(layoutConfiguration.leftBorder.width, Color.parseColor(layoutConfiguration.leftBorder.colour));
						} else if (layoutConfiguration.topBorder != null) {
							gd.setStroke(layoutConfiguration.topBorder.width, Color.parseColor(layoutConfiguration.topBorder.colour));
						}

						applyClickHighlight(basicView, gd);
					} else {
						ColorDrawable colourDrawable = new ColorDrawable(colour);
						applyClickHighlight(basicView, colourDrawable);
					}
				} else {
					if (Looper.getMainLooper().equals(Looper.myLooper())) {
						basicView.getBackground().setColorFilter(colour, PorterDuff.Mode.SRC_ATOP);
					} else {
						basicView.post(new Runnable() {
							@Override
							public void run() {
								try {
									basicView.getBackground().setColorFilter(colour, PorterDuff.Mode.SRC_ATOP);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						});
					}
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Installs a transparent base so that a clickable view without a background colour still shows
	 * the pressed highlight.
	 */
	public void applyClickHighlight(View basicView){
		try{
			ColorDrawable transparentColour = new ColorDrawable(Color.TRANSPARENT);
			applyClickHighlight(basicView, transparentColour);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Clickable views get a state list that shows highlightColour while pressed and the base
	 * drawable otherwise; views without click listeners get the base drawable alone.
	 */
	public void applyClickHighlight(final View basicView, final Drawable baseDrawable){
		try{
			if(basicView.hasOnClickListeners()){
				final StateListDrawable stateListDrawable = new StateListDrawable();
				// The not-pressed state is added first, and a state list uses the first matching
				// entry, so the negative pressed state keeps the highlight for presses only.
				stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, baseDrawable);
				stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, highlightColour);

				if (Looper.getMainLooper().equals(Looper.myLooper())) {
					basicView.setBackgroundDrawable(stateListDrawable);
				}
				else{
					basicView.post(new Runnable(){
						@Override
						public void run() {
							basicView.setBackgroundDrawable(stateListDrawable);
						}
					});
				}
			}
			else{
				if (Looper.getMainLooper().equals(Looper.myLooper())) {
					basicView.setBackgroundDrawable(baseDrawable);
				}
				else{
					basicView.post(new Runnable(){
						@Override
						public void run() {
							basicView.setBackgroundDrawable(baseDrawable);
						}
					});
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
