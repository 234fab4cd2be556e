/*
 * Adapts the vertical PDF page reader to this app. Article links open a popover activity, PDF taps
 * go to the page click listener, and tapped link strings are turned into dial, email, page-jump or
 * browser intents. Link strings come either as JSON objects with type, file, tracking and target
 * fields or as plain text. Only JSON links are passed to trackExternalLink, and only they can
 * trigger a page jump through the static reader tools listener.
 */
package com.sollario.mustachetest.fragment.reader.infinity;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.infinitypro.fragment.reader.infinity.Fragment_VerticalPagePro;
import com.sollario.mustachetest.activity.reader.Activity_Mixed_ReaderArticlePopups;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.fragment.reader.subsection.Fragment_Mixed_ReaderPopover;
import com.sollario.readersdk.components.Consts;

import org.json.JSONObject;

public class Fragment_Mixed_VerticalPagePro extends Fragment_VerticalPagePro {

    /**
     * The field is static, so one listener is shared by every instance and is kept after a
     * fragment is destroyed; whoever sets it must also replace it.
     */
    public static Listeners.Listener_ReaderTools mReaderToolsListener;

    @Override
    protected void loadArticlePopover(String guid){
        try{
            // The extras tell the popover activity to host Fragment_Mixed_ReaderPopover, begin at
            // the given article guid, and read from this edition's files under the app files dir,
            // in pdfs/<pubGuid>/<editionGuid>/.
            Intent activityCall = new Intent(getActivity(), Activity_Mixed_ReaderArticlePopups.class);
            activityCall.putExtra("loadThisFragment", Fragment_Mixed_ReaderPopover.class.getName());
            activityCall.putExtra("startingId", guid);
            activityCall.putExtra("editionGuid", (Parcelable) mEdition);
            activityCall.putExtra("cachePath", getActivity().getFilesDir().toString() + "/pdfs/" + mEdition.mPubGuid + "/" + mEdition.mEditionGuid + "/");
            activityCall.putExtra("fragmentTitle", "");
            // The request code is given to the activity's startActivityForResult, so the result
            // goes to the activity and not to this fragment.
            getActivity().startActivityForResult(activityCall, 785);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    //PDF View was tapped, trigger click listener
    @Override
    protected void onPDFtapped() {
        try{
            // A tap is dropped silently when no click listener is set or the PDF view does not
            // exist yet.
            if(pageClickListener != null && mPDFView != null){
                pageClickListener.onClick(mPDFView);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected com.sollario.readersdk.components.Listeners.UriClickHandler getUriClickHandler(){
        return new com.sollario.readersdk.components.Listeners.UriClickHandler(){
            @Override
            public void handleUri(String url) {
                try{
                    if(Consts.isDebug){
                        Log.w("MixedPDF_Vertical: ", "Attempting to handle: " + url);
                    }

                    // startActivity needs the fragment to be attached, so links arriving after
                    // detach are ignored rather than raising an exception.
                    if(isAdded()){
                        if(url.startsWith("{")){
                            JSONObject linkObject = new JSONObject(url);
                            if(linkObject != null){
                                // Article links load a popover for the guid in "file". The value
                                // NO_AUDIO in that field means the guid is taken from "tracking"
                                // instead, and an empty result opens nothing.
                                if(linkObject.optString("type").equalsIgnoreCase("ARTICLE")){
                                    String articleGuidToLoad = linkObject.optString("file");
                                    if("NO_AUDIO".equalsIgnoreCase(articleGuidToLoad)){
                                        articleGuidToLoad = linkObject.optString("tracking");
                                    }
                                    if(!TextUtils.isEmpty(articleGuidToLoad)){
                                        loadArticlePopover(articleGuidToLoad);
                                    }
                                }else{
                                    // Non-article links act only when tracking has an underscore
                                    // between non-empty parts. For example "link_3" splits into
                                    // two parts and proceeds, while "link" or "link_" gives one
                                    // part and the link is ignored.
                                    String[] splitTracking = linkObject.optString("tracking").split("_");
                                    if(splitTracking.length > 1){
                                        String intentUri = linkObject.optString("target");
                                        // Tracking happens before routing, so it is recorded even
                                        // if the intent later fails to start.
                                        trackExternalLink(intentUri);

                                        // The order of the tests matters. A tel: target dials even
                                        // if it contains @, and any @ makes an email before the
                                        // digits-only test runs.
                                        if (intentUri.startsWith("tel:")) {
                                            Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(intentUri));
                                            startActivity(dial);
                                        } else if (intentUri.contains("@")) {
                                            Intent i = new Intent(Intent.ACTION_SEND);
                                            // Any leading mailto:, in any letter case, is removed
                                            // so that only the address goes into EXTRA_EMAIL.
                                            String[] recipients = new String[]{intentUri.replaceFirst("(?i)^mailto:", "")};
                                            i.putExtra(Intent.EXTRA_EMAIL, recipients);
                                            i.setType("text/html");
                                            startActivity(i);
                                        } else if(TextUtils.isDigitsOnly(intentUri)){//Plain number - jump to that page
                                            if(mReaderToolsListener!=null){
                                                mReaderToolsListener.pageJump(intentUri);
                                            }
                                        }else{
                                            if (!intentUri.startsWith("http://") && !intentUri.startsWith("https://")) {
                                                intentUri = "http://" + intentUri;
                                            }
                                            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri));
                                            startActivity(view);
                                        }
                                    }
                                }
                            }
                        }else{
                            //Plain link string
                            if (url.startsWith("tel:")) {
                                Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                                startActivity(dial);
                            } else if (url.contains("@")) {
                                Intent i = new Intent(Intent.ACTION_SEND);
                                String[] recipients = new String[]{url.replaceFirst("(?i)^mailto:", "")};
                                i.putExtra(Intent.EXTRA_EMAIL, recipients);
                                i.setType("text/html");
                                startActivity(i);
                            } else {
                                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                                    url = "http://" + url;
                                }
                                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(view);
                            }
                        }

                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        };
    }
}
