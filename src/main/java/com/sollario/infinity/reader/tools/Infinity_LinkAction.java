/*
 * Handles a confirmed tap on a PDF link annotation while the document is locked. For a URI action,
 * it first sends an "openURL" event to each matching Google Analytics tracking config. It then
 * routes the URI to the application's Atex handling, to the URI click handler, or to
 * fallThroughUrls. That method picks a dial, SMS, email, video, browser or page-jump action. GoTo
 * actions are run by the view itself, and getUrl turns bare host strings into parseable web
 * addresses.
 */
package com.sollario.infinity.reader.tools;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.objectified.infinity.TrackingConfig;
import com.sollario.infinity.components.objectified.infinity.TrackingEvent;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.fragments.ReaderFragment;
import com.sollario.readersdkv3.activities.sections.reader.tools.PS_LinkAction;
import com.sollario.readersdkv3.xml.atex.PS_AtexHandler;

import pdftron.PDF.Action;
import pdftron.PDF.PDFViewCtrl;
import pdftron.SDF.Obj;

public class Infinity_LinkAction extends PS_LinkAction {
    public ReaderFragment readerFragment;
    protected Listeners.UriClickHandler uriClickHandler;

    public Infinity_LinkAction(PDFViewCtrl _pdfView) {
        super(_pdfView);
    }

    public Infinity_LinkAction(PDFViewCtrl _pdfView, ReaderFragment _readerFragment) {
        this(_pdfView);
        readerFragment = _readerFragment;
    }

    public Infinity_LinkAction(PDFViewCtrl _pdfView, ReaderFragment _readerFragment, Listeners.UriClickHandler _uriClickHandler) {
        this(_pdfView);
        readerFragment = _readerFragment;
        uriClickHandler = _uriClickHandler;
    }

    @Override
    public void onPostSingleTapConfirmed() {
        try {
            // This is set before any link handling, so it is already in place even when the code
            // below returns early or throws.
            mNextToolMode = 1;
            if (getmLink() != null) {
                try {
                    // The lock is held through the tracking, routing and activity launches below.
                    // The finally block releases it on every path, including the early return.
                    mPDFView.docLock(true);
                    Action a = getmLink().getAction();
                    if (a != null) {
                        int at = a.getType();
                        if (at == pdftron.PDF.Action.e_URI) {
                            // The target string is read from the "URI" entry of the action's
                            // dictionary. If that entry is absent, the tap does nothing beyond the
                            // invalidate.
                            Obj o = a.getSDFObj().findObj("URI");
                            if (o != null) {
                                String uri = o.getAsPDFText();


                                //Kick the tracking config if it exists and we have it!
                                InfinityApplication application = readerFragment.application;
                                // readerFragment must be non-null here. Otherwise the exception is
                                // caught by the inner catch, which returns quietly.
                                if (application.trackingConfigs != null && application.trackingConfigs.size() > 0) {
                                    // One bundle, holding the URI under "URL", is shared by every
                                    // matching config.
                                    Bundle packet = new Bundle();
                                    packet.putString("URL", uri);
                                    for (TrackingConfig trackingConfig : application.trackingConfigs) {
                                        if (trackingConfig.events != null) {
                                            TrackingEvent trackingEvent = trackingConfig.events.get("openURL");
                                            if (trackingEvent != null) {
                                                // The provider name is compared case-insensitively.
                                                // Configs for any other provider get no event.
                                                if (trackingConfig.provider.equalsIgnoreCase("Google Analytics")) {
                                                    TrackingMinion.trackSpecialOnGA(trackingEvent, packet);
                                                }
                                            }
                                        }
                                    }
                                }

                                // This always passes null into fallThroughUrls, and any Intent
                                // that method builds is not seen back here.
                                Intent i = null;

                                // A non-null result means the URI is an Atex link. Any other URI
                                // goes straight to fallThroughUrls.
                                PS_AtexHandler.AtexObject atexObject = PS_AtexHandler.AtexObject.fromString(uri);
                                if (atexObject != null) {
                                    if (uriClickHandler == null) {
                                        application.doAtexAction(mPDFView.getContext(), atexObject);
                                    } else {
                                        try {
                                            if (atexObject.target == null || atexObject.target.isEmpty()) {
                                                uriClickHandler.handleUri(uri);
                                            } else if (atexObject.target.equals("http://")) {
                                                uriClickHandler.handleUri(uri);
                                            } else {
                                                fallThroughUrls(i, atexObject.target);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                } else {
                                    fallThroughUrls(i, uri);
                                }
                            }
                        } else if (at == pdftron.PDF.Action.e_GoTo) {
                            // Internal GoTo links are executed by the view itself.
                            mPDFView.executeAction(a);
                        }
                        mPDFView.invalidate();
                    }
                } catch (Exception ex) {
                    // Failures return silently. The finally block still unlocks the document.
                    return;
                } finally {
                    mPDFView.docUnlock();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void fallThroughUrls(Intent i, String uri) {


        Uri url = null;
        // Strings without a dot never get a URL, so they can only reach the dial, SMS, email or
        // page-jump branches.
        if (uri.contains(".")) {
            url = getUrl(uri);
        }

        if (uri.startsWith("tel:")) {
            Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
            mPDFView.getContext().startActivity(dialIntent);
        } else if (uri.startsWith("sms:")) {
            Intent callIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
            mPDFView.getContext().startActivity(callIntent);
        } else if (uri.contains("@")) {
            i = new Intent(android.content.Intent.ACTION_SEND);
            String[] emailAddr = new String[1];
            // Removes a leading "mailto:" in any letter case, leaving just the address for the
            // email extra.
            emailAddr[0] = uri.replaceFirst("(?i)^mailto:", "");
            i.putExtra(android.content.Intent.EXTRA_EMAIL, emailAddr);
            i.setType("text/html");
        } else if (url != null) {
            if (uri.contains("youtube")) {
                String videoID = getYoutubeId(uri);
                String packageName = "com.google.android.youtube";
                boolean isYoutubeInstalled = isAppInstalled(packageName);
                Intent vidIntent = new Intent(Intent.ACTION_VIEW);
                if (isYoutubeInstalled) {
                    // When the app package is installed, the video opens through the vnd.youtube
                    // scheme using the extracted id. Otherwise the normalised web URL opens
                    // instead.
                    vidIntent.setData(Uri.parse("vnd.youtube://" + videoID));
                } else {
                    vidIntent.setData(url);
                }
                mPDFView.getContext().startActivity(vidIntent);
            } else if (uri.contains("vimeo")) {
                getVimeoId(uri);
                Intent vimIntent = new Intent(Intent.ACTION_VIEW, url);
                mPDFView.getContext().startActivity(vimIntent);
            } else {
                // Without a handler, the normalised URL opens with ACTION_VIEW. With one, the
                // handler receives the raw, unnormalised string.
                if (uriClickHandler == null) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, url);
                    mPDFView.getContext().startActivity(browserIntent);
                } else {
                    uriClickHandler.handleUri(uri);
                }
            }
        } else {
            try {
                // Parsing is used only as a test. Non-numeric text throws, the exception is
                // swallowed, and the tap does nothing.
                Integer.parseInt(uri);
                if (readerFragment != null) {
                    readerFragment.findAndJumpToPage(uri);
                }
            } catch (Exception ex) {
            }
        }
        if (i != null) {
            // Only the email branch sets i, so only email intents are started through the
            // fragment.
            readerFragment.startActivity(i);
        }
    }

    public static Uri getUrl(String urlStr) {
        try {
            if (!(urlStr.contains("http://")) && !(urlStr.contains("https://")) && !(urlStr.contains("@"))) {
                if (urlStr.contains(".")) {
                    String append = "http://";

                    if (!(urlStr.contains("www")))
                        append += "www.";

                    urlStr = append + urlStr;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        try {
            // Any parse failure is caught and returns null, which callers treat as "not a URL".
            Uri url = Uri.parse(urlStr);

            return url;
        } catch (Exception ex) {
            return null;
        }
    }
}
