/*
 * Shows a single advert inside a RelativeLayout, picked by the public string fields that a caller
 * fills in before calling loadAdvert. For "dfpAdvert" it creates a PublisherAdView once, sizes it
 * from adWidth and adHeight, gives it a unit id built from adNetwork and adUnit, and passes it to
 * AdRequestManager when a network is available. Its listener reports back through
 * AdRequestManager.requestCompleted. For "imageAdvert" it creates a NetworkImageView once and
 * loads adImageUrl through the shared Volley image loader. Child views are centred in this layout
 * and reused on later calls.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.components.adverts.AdRequestManager;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdk.components.downloads.RequestQueueSingleton;

public class AdvertView extends RelativeLayout {

    protected NetworkImageView imageAdvert;
    protected PublisherAdView publisherAdView;
    protected AdSize adSize;
    /**
     * Caller-set settings read only by loadAdvert. For the dfp branch, adWidth and adHeight must
     * hold integer text, or parseInt throws and the outer catch ends the call with no advert
     * shown.
     */
    public String adUnit;
    public String adType;
    public String adHeight;
    public String adWidth;
    public String adNetwork;
    public String adImageUrl;

    public AdvertView(Context context) {
        super(context);
        init(context);
    }

    public AdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {

        if (!this.isInEditMode()) {

        }
    }

    /**
     * Any other adType, or a missing required field, leaves the view unchanged. Calling it again
     * reuses the child view created earlier instead of adding a second one.
     */
    public void loadAdvert() {
        try {
            if (StaticUtils.isNotEmptyOrNull(adType)) {
                if (adType.equals("dfpAdvert")) {
                    if (StaticUtils.isNotEmptyOrNull(adUnit) && StaticUtils.isNotEmptyOrNull(adNetwork) && StaticUtils.isNotEmptyOrNull(adWidth) && StaticUtils.isNotEmptyOrNull(adHeight)) {
                        // Both sizes are parsed before any view is created, so bad numeric text
                        // fails before anything is added to the layout.
                        int adVertWidth = Integer.parseInt(adWidth);
                        int adVertHeight = Integer.parseInt(adHeight);
                        if (publisherAdView == null) {
                            publisherAdView = new PublisherAdView(this.getContext());
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                            publisherAdView.setLayoutParams(layoutParams);
                            this.addView(publisherAdView);
                        }

                        this.adSize = new AdSize(adVertWidth, adVertHeight);

                        // The id is set only while it is still null, so later calls with a
                        // different adNetwork or adUnit keep the first id. For example, adNetwork
                        // "123" and adUnit "home" give "/123/home".
                        if (publisherAdView.getAdUnitId() == null) {
                            publisherAdView.setAdUnitId("/" + adNetwork + "/" + adUnit);
                        }
                        // The size is rebuilt on every call from the current width and height
                        // fields, so changed sizes do take effect.
                        publisherAdView.setAdSizes(adSize);

                        // Each call installs a new listener that replaces the previous one. Both
                        // the loaded and the failed callbacks call requestCompleted, so the
                        // manager hears that a request ended whatever its outcome. The other
                        // overrides only defer to the base class.
                        publisherAdView.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                try {
                                    super.onAdFailedToLoad(errorCode);

                                    AdRequestManager.requestCompleted();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void onAdLeftApplication() {
                                super.onAdLeftApplication();
                            }

                            @Override
                            public void onAdLoaded() {
                                try {
                                    super.onAdLoaded();

                                    AdRequestManager.requestCompleted();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void onAdOpened() {
                                super.onAdOpened();
                            }
                        });

                        // With no network the view is still configured, but no request is made and
                        // so no completion reaches AdRequestManager.
                        if (PS_HttpUtils.isNetworkAvailable(getContext()))
                            AdRequestManager.requestAdvert(publisherAdView);
                    }
                } else if (adType.equals("imageAdvert")) {
                    if (StaticUtils.isNotEmptyOrNull(adImageUrl)) {
                        if (imageAdvert == null) {
                            imageAdvert = new NetworkImageView(this.getContext());
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                            imageAdvert.setLayoutParams(layoutParams);
                            this.addView(imageAdvert);
                        }

                        // The URL is set on every call, even when the image view already exists,
                        // so changing adImageUrl and calling again swaps the picture.
                        imageAdvert.setImageUrl(adImageUrl, RequestQueueSingleton.getInstance().getImageLoader());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
