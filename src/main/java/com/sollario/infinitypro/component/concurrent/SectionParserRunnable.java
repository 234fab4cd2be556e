/*
 * Turns one section's JSON object into a Section of parsed Articles on a worker thread and hands
 * it to a listener. run builds the Section and calls parseArticle for each article entry.
 * parseArticle in turn uses parseMultimedia and parseRelatedArticles for the nested arrays. run
 * then applies any index and visibility overrides from the shared static maps before calling
 * sectionParsed. The static fields hold settings shared by every instance (placeholder image, date
 * formats, word limit, override maps) and are read during run. An interrupt stops the work
 * quietly, while an exception reports through failed instead.
 */
package com.sollario.infinitypro.component.concurrent;

import android.text.Html;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.sollario.infinitypro.component.Listeners;
import com.sollario.infinitypro.object.Article;
import com.sollario.infinitypro.object.Multimedia;
import com.sollario.infinitypro.object.RelatedArticleStub;
import com.sollario.infinitypro.object.Section;
import com.sollario.infinitypro.utils.ProStaticUtils;
import com.sollario.readersdk.utils.StaticUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Responsible for processing details of section in background processing.
 */
public class SectionParserRunnable implements Runnable {

    /**
     * The caller fills these per-instance fields before run; sectionId and sectionName are copied
     * onto the Section and each Article rather than read from sectionObj.
     */
    public JSONObject sectionObj;
    public int sectionId;
    public String sectionName;
    /**
     * Set at the start of run to the thread executing it, so the running thread can be reached
     * from this object.
     */
    public Thread mThread;
    public Listeners.Listener_SectionParser mListener;

    /**
     * Optional overrides keyed by section id, shared by all parsers; run locks on each, so both
     * must be non-null before any run, and an empty map means no override.
     */
    public static SparseIntArray mSectionsIndex;
    public static SparseBooleanArray mSectionsActive;

    /**
     * The placeholder replaces an empty article image; the formats feed the date conversions in
     * parseArticle, and mDisableDateConversion leaves LastUpdated exactly as received.
     */
    public static String mPlaceholder;
    public static String mFormat, mShortFormat, mLongFormat;
    /**
     * Caps the words in a summary built from the description; see the loop in parseArticle for how
     * the count is applied.
     */
    public static int mWordLimit;
    public static boolean mDisableDateConversion = false;

    @Override
    public void run() {
        try {
            mThread = Thread.currentThread();

            // Thread.interrupted also clears the flag, so each interrupt check in run sees only
            // interrupts raised since the previous check.
            if (!Thread.interrupted()) {

                Section section = new Section();
                // An absent Index gives -1 unless the shared index map supplies a value later.
                section.index = sectionObj.optInt("Index", -1);
                section.sectionId = sectionId;
                section.name = sectionName;

                String sectionColour = sectionObj.optString("Color");
                if (!TextUtils.isEmpty(sectionColour)) {
                    int colourRes = ProStaticUtils.convertRgbToColour(sectionColour);
                    section.sectionColour = colourRes;
                } else {
                    // This is 0xFF000000, opaque black in ARGB, used when the section has no
                    // colour string; each article still receives the raw, possibly empty, string.
                    section.sectionColour = -0x1000000;
                }

                section.parameter = sectionObj.optString("Parameter");

                JSONArray articlesArrary = sectionObj.optJSONArray("Articles");
                if (articlesArrary != null) {
                    int length = articlesArrary.length();

                    // An absent or empty Articles array leaves the section's Articles and hashes
                    // unset, and the section is still delivered.
                    if (length > 0) {
                        section.Articles = new ArrayList<>();
                        section.hashes = new ArrayList<>();

                        for (int i = 0; i < length; i++) {

                            // Interruption partway through the list returns without calling either
                            // the listener or failed, so the partly built section is dropped.
                            if (Thread.interrupted()) {
                                return;
                            }

                            JSONObject articleObj = articlesArrary.optJSONObject(i);

                            // Entries that are not JSON objects are skipped without counting as a
                            // failure.
                            if (articleObj != null) {
                                Article article =
                                        parseArticle(
                                                articleObj,
                                                sectionName,
                                                sectionColour);

                                // parseArticle returns null only when it threw, so one bad article
                                // fails the whole section.
                                if (article == null) {
                                    failed();
                                    return;
                                }

                                // apply parameter
                                article.parameter = section.parameter;

                                section.Articles.add(article);
                                // hashes stays parallel to Articles: same order, one entry for
                                // each added article.
                                section.hashes.add(article.hash);
                            }
                        }

                        // trim excess from list.
                        section.Articles.trimToSize();
                        section.hashes.trimToSize();
                    }
                }

                // check if section index has been set.
                synchronized (mSectionsIndex) {
                    if (mSectionsIndex != null &&
                            mSectionsIndex.size() > 0) {
                        // The map value wins; sections missing from the map keep the index parsed
                        // above, for example -1 when the JSON had none.
                        section.index = mSectionsIndex.get(sectionId, section.index);
                    }
                }

                // check if section visibility has been set.
                synchronized (mSectionsActive) {
                    if (mSectionsActive != null &&
                            mSectionsActive.size() > 0) {
                        // Once any visibility is recorded, sections not present in the map count
                        // as active.
                        section.isActive = mSectionsActive.get(sectionId, true);
                    }
                }

                // Final interrupt check: a section finished after an interruption is not
                // delivered.
                if (!Thread.interrupted() && mListener != null) {
                    mListener.sectionParsed(section);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception in run, such as one from a null sectionObj, ends in failed.
            failed();
        }
    }

    /**
     * Copies fields from one article JSON object, using optString so missing keys become empty
     * strings, and returns null only if an exception escapes, which run treats as a failure.
     */
    protected static Article parseArticle(
            JSONObject articleObj,
            String sectionName,
            String sectionColour) {
        try {
            Article article = new Article();
            article.uniqueId = articleObj.optString("UniqueID");
            article.isDirty = articleObj.optBoolean("IsDirty");
            article.MongoID = articleObj.optString("MongoID");
            article.feedId = articleObj.optString("FeedID");

            article.Headline = articleObj.optString("Headline");
            if (!TextUtils.isEmpty(article.Headline)) {
                // The hash comes from the raw headline before HTML is stripped, so headlines that
                // differ only in markup hash differently.
                article.hash = StaticUtils.makeMd5(article.Headline);
                article.Headline = Html.fromHtml(article.Headline).toString();

                if (TextUtils.isEmpty(article.uniqueId)) {

                    // if unique id is not found, use section + headline.
                    article.uniqueId = StaticUtils.makeMd5(sectionName + article.Headline);
                }
            }

            article.subHeadline = articleObj.optString("Summary");
            if (!TextUtils.isEmpty(article.subHeadline)) {
                article.subHeadline = Html.fromHtml(article.subHeadline).toString();
            }

            article.Image = articleObj.optString("Image");

            // Substitute spaces in the image url.
            article.Image = article.Image.replace(" ", "%20");
            if (TextUtils.isEmpty(article.Image)) {
                article.Image = mPlaceholder;
            }

            article.Description = articleObj.optString("Description");
            if (!TextUtils.isEmpty(article.Description)) {
                if (article.Description.contains("thirdpresence.com")) {
                    if (article.Description.contains("<div id=\"video\"></div>")) {

                        // Hide div1
                        String video1 = "<div id=\"video\" style=\"display: none;\"></div>"; // (Hide)
                        String divContents = video1;

                        // Create new div
                        String video2 = "<center><div style=\"max-width:320px; max-height: 180px; width: auto; height: auto;\">";
                        divContents += video2;

                        // Link to the custom player
                        String video3 = "<a href=\"video://\">"; //  (Custom Player)

                        // Add thumbnail
                        String video4 = "<img src=\"" + article.Image + "\" style=\"z-index: 1; max-width:320px; max-height: 180px; width: auto; height: auto; display: block;\" />";
                        video3 += video4;

                        // Add play overlay
                        String video5 = "<img src=\"file:///android_asset/ic_play_circle_filled.png\" style=\"z-index: 2; width: 50px; height: 50px; display: block; position: relative; top: -115px;\" />";
                        video3 += video5;

                        video3 += "</a>";
                        divContents += video3;
                        divContents += "</div></center>";

                        article.Description = article.Description.replace("<div id=\"video\"></div>", divContents);
                    }
                }
            }

            article.ShortDescription = articleObj.optString("ShortDescription");
            article.shareLink = articleObj.optString("ShareLink");

            article.LastUpdated = articleObj.optString("LastUpdated");
            // The short and long forms are computed from the raw value first, and LastUpdated is
            // overwritten last, because both conversions need the unconverted text.
            if (!mDisableDateConversion && !TextUtils.isEmpty(article.LastUpdated)) {
                article.ShortLastUpdated = StaticUtils.convertLastUpdated(article.LastUpdated, false, mFormat, mShortFormat);
                article.LongLastUpdated = StaticUtils.convertLongLastUpdated(article.LastUpdated, mLongFormat);
                article.LastUpdated = StaticUtils.convertLastUpdated(article.LastUpdated, false, mFormat, mShortFormat);
            }

            article.Author = articleObj.optString("Author");

            if (!TextUtils.isEmpty(article.Author)) {

                article.Author = Html.fromHtml(article.Author).toString();

                // Formatting changes to save us trying to work this stuff out the app side:
                if (article.Author.contains(" and ") || article.Author.contains(" AND ") || article.Author.contains(" & ")) {
                    article.Author = article.Author.replace(" and ", " and\r\n");
                    article.Author = article.Author.replace(" AND ", " AND\r\n");
                    article.Author = article.Author.replace(" & ", " &\r\n");
                }

                // Split and set email addresses to be on a new line
                if (article.Author.contains("@")) {
                    StringBuilder authorSectionsBuilder = new StringBuilder();

                    String[] splitAuthor = article.Author.split(" ");

                    for (String authorSection : splitAuthor) {
                        if (authorSection.contains("@")) {
                            authorSectionsBuilder.append("\r\n");
                        }

                        authorSectionsBuilder.append(authorSection).append(" ");
                    }

                    article.Author = authorSectionsBuilder.toString();
                }
            }

            article.imageCopyright = articleObj.optString("ImageCopyright");
            article.ImageCaption = articleObj.optString("ImageCaption");
            article.imageTitle = articleObj.optString("ImageTitle");

            article.Video = articleObj.optString("Video");
            article.videoCaption = articleObj.optString("VideoCaption");
            article.videoThumb = articleObj.optString("VideoThumb");

            JSONArray multimedia = articleObj.optJSONArray("Galleries");
            // An empty or unparsable array yields null or an empty list, and in either case the
            // article field is left unset rather than set to an empty list.
            if (multimedia != null) {
                ArrayList<Multimedia> galleries = parseMultimedia(multimedia);

                if (galleries != null && galleries.size() > 0) {
                    article.galleries = galleries;
                }
            }

            multimedia = articleObj.optJSONArray("Videos");
            if (multimedia != null) {
                ArrayList<Multimedia> videos = parseMultimedia(multimedia);

                if (videos != null && videos.size() > 0) {
                    article.videos = videos;
                }
            }

            multimedia = articleObj.optJSONArray("RelatedArticles");
            if (multimedia != null) {
                ArrayList<RelatedArticleStub> relatedArticles = parseRelatedArticles(multimedia);

                if (relatedArticles != null && relatedArticles.size() > 0) {
                    article.relatedArticles = relatedArticles;
                }
            }

            article.Section = sectionName;
            article.SectionColor = sectionColour;

            // If there's no summary field, we'll try to create one based off the Description.
            article.Summary = articleObj.optString("Summary");
            if (!TextUtils.isEmpty(article.Description) && TextUtils.isEmpty(article.Summary)) {
                // Strips anything between angle brackets, so the words counted below are plain
                // text.
                String trimmedDescription = article.Description.replaceAll("<[^>]+>", "");
                String[] parts = trimmedDescription.split(" ");
                StringBuilder builder = new StringBuilder();

                int wordCount = parts.length;

                // We'll build it back up.
                if (wordCount > 0) {
                    int wordLimitCount = 0;

                    // The limit check comes after the append, so mWordLimit + 1 words are kept:
                    // with a limit of 3, "a b c d e" gives "a b c d ...".
                    for (String part : parts) {
                        builder.append(part).append(" ");

                        // Break off into summary description once we've reached word limit
                        if (wordLimitCount >= mWordLimit) {
                            break;
                        }
                        wordLimitCount++;
                    }

                    article.Summary = builder.toString() + "...";
                } else {
                    article.Summary = trimmedDescription;
                }
            }

            // Background colour
            article.BackgroundColor = articleObj.optString("BackgroundColor");

            // Protected
            String protectedString = articleObj.optString("Protected");
            // Any casing of "true" sets the flag; other values leave the Article default.
            if (protectedString.equalsIgnoreCase("True")) {
                article.Protected = true;
            }

            article.ExternalId = articleObj.optString("ExternalID");
            article.MainSection = articleObj.optString("MainSection");
            article.ArticleImage = articleObj.optString("ArticleImage");

            article.AuthorFirstName = articleObj.optString("AuthorFirstName");
            article.AuthorLastName = articleObj.optString("AuthorLastName");

            article.Subtitle = articleObj.optString("Subtitle");
            article.Photographer = articleObj.optString("Photographer");

            return article;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null for an empty array or on an exception, otherwise one Multimedia for each object
     * entry, skipping non-objects; callers therefore test for both null and empty.
     */
    protected static ArrayList<Multimedia> parseMultimedia(JSONArray multimediaArray) {
        try {
            int length = multimediaArray.length();

            if (length > 0) {
                ArrayList<Multimedia> list = new ArrayList<>();

                for (int i = 0; i < length; i++) {

                    JSONObject multimediaObj = multimediaArray.optJSONObject(i);
                    if (multimediaObj != null) {
                        Multimedia media = new Multimedia();
                        media.url = multimediaObj.optString("url");
                        media.caption = multimediaObj.optString("caption");
                        media.thumb = multimediaObj.optString("thumb");

                        list.add(media);
                    }

                }

                list.trimToSize();

                return list;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    protected static ArrayList<RelatedArticleStub> parseRelatedArticles(JSONArray relatedArticlesArray) {
        try {

            int length = relatedArticlesArray.length();

            if (length > 0) {
                ArrayList<RelatedArticleStub> list = new ArrayList<>();

                for (int i = 0; i < length; i++) {

                    JSONObject relatedObj = relatedArticlesArray.optJSONObject(i);

                    if (relatedObj != null) {

                        RelatedArticleStub stub = new RelatedArticleStub();

                        // A missing ID gives 0 and missing strings give empty text, so every stub
                        // field is set; Protected stays a string here, unlike the boolean on
                        // Article.
                        stub.id = relatedObj.optInt("ID");
                        stub.apiUrl = relatedObj.optString("URL", "");
                        stub.type = relatedObj.optString("Type", "");
                        stub.title = relatedObj.optString("Title", "");
                        stub.mainSection = relatedObj.optString("Section", "");
                        stub.datePublished = relatedObj.optString("PublishDate", "");
                        stub.imageUrl = relatedObj.optString("Thumbnail", "");
                        stub.isProtected = relatedObj.optString("Protected", "");

                        list.add(stub);
                    }
                }

                list.trimToSize();

                return list;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Reports the failure to the listener when one is set, and swallows anything the listener
     * throws so failure handling cannot escape run.
     */
    protected void failed() {
        try {
            if (mListener != null) {
                mListener.failed();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
