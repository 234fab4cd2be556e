/*
 * Carries one article: headline, body, image, video, author, date and section text as public
 * strings, plus nullable lists of galleries, videos and related-article stubs. It is both
 * Serializable and Parcelable. A Parcel carries no field names, so the Parcel constructor must
 * read values in exactly the order writeToParcel writes them. That order differs from the
 * declaration order, with MongoID second. Each list is preceded by a presence byte so that a null
 * list survives the round trip.
 */
package com.sollario.infinitypro.object;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class Article implements Serializable, Parcelable {

    /**
     * Set to false on every new instance, and written as the first byte of the parcel.
     */
    public boolean isDirty = false;
    public String feedId;
    public String uniqueId;
    public String Headline;
    public String Image;
    public String Description;
    public String ShortDescription;
    public String shareLink;
    public String LastUpdated;
    public String MongoID;
    public String Author;
    public String imageCopyright;
    public String ImageCaption;
    public String imageTitle;
    public String Section;
    public String Summary;
    public ArrayList<Multimedia> galleries;
    public ArrayList<RelatedArticleStub> relatedArticles;
    public String RelatedArticleWithinSectionTemplate;
    public String Video; //Video url
    public String videoCaption;
    public String videoThumb;
    public String hash;
    public String SectionColor;
    public String subHeadline;
    public ArrayList<Multimedia> videos;

    public String BackgroundColor;

    public String ExternalId;

    public String LongLastUpdated;
    public String ShortLastUpdated;
    public String MainSection;
    public String ArticleImage;
    public String AuthorFirstName;
    public String AuthorLastName;
    public String Subtitle;
    public String Photographer;
    public String parameter;

    public boolean Protected;

    /**
     * Rebuilds an article from writeToParcel's stream, step for step. If one read is added,
     * removed or moved without the matching write, every later field shifts and receives the wrong
     * value.
     */
    protected Article(Parcel in) {
        // Any nonzero byte reads as true, which matches the 0x01 or 0x00 that writeToParcel writes
        // for isDirty.
        isDirty = in.readByte() != 0x00;
        MongoID = in.readString();
        feedId = in.readString();
        Headline = in.readString();
        Image = in.readString();
        Description = in.readString();
        ShortDescription = in.readString();
        shareLink = in.readString();
        LastUpdated = in.readString();
        uniqueId = in.readString();
        Author = in.readString();
        imageCopyright = in.readString();
        ImageCaption = in.readString();
        imageTitle = in.readString();
        Section = in.readString();
        Summary = in.readString();
        Video = in.readString();
        videoCaption = in.readString();
        videoThumb = in.readString();
        subHeadline = in.readString();
        hash = in.readString();
        SectionColor = in.readString();
        // A 0x01 byte means a list follows and 0x00 means the list was null. For example, when
        // galleries was null only a single 0x00 was written, so the next read is the videos
        // presence byte.
        if (in.readByte() == 0x01) {
            galleries = new ArrayList<Multimedia>();
            // readList appends each element that writeList stored, using the given class loader to
            // resolve element classes.
            in.readList(galleries, Multimedia.class.getClassLoader());
        } else {
            galleries = null;
        }
        if (in.readByte() == 0x01) {
            videos = new ArrayList<Multimedia>();
            in.readList(videos, Multimedia.class.getClassLoader());
        } else {
            videos = null;
        }
        // This branch has no else. When the byte is 0x00, relatedArticles keeps its initial null,
        // because the object was just created.
        if (in.readByte() == 0x01) {
            relatedArticles = new ArrayList<>();
            in.readList(relatedArticles, RelatedArticleStub.class.getClassLoader());
        }
        BackgroundColor = in.readString();
        Protected = in.readByte() != 0x00;
        ExternalId = in.readString();
        LongLastUpdated = in.readString();
        ShortLastUpdated = in.readString();
        MainSection = in.readString();
        ArticleImage = in.readString();
        AuthorFirstName = in.readString();
        AuthorLastName = in.readString();
        Subtitle = in.readString();
        Photographer = in.readString();
        parameter = in.readString();
        // This is the last value read, matching the last writeString in writeToParcel.
        RelatedArticleWithinSectionTemplate = in.readString();
    }

    /**
     * Leaves every string and list null and both booleans false. Callers fill in the public fields
     * afterwards.
     */
    public Article() {

    }

    @Override
    public int describeContents() {
        // Zero tells Android the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans go out as a single byte: 0x01 for true and 0x00 for false.
        dest.writeByte((byte) (isDirty ? 0x01 : 0x00));
        dest.writeString(MongoID);
        dest.writeString(feedId);
        dest.writeString(Headline);
        dest.writeString(Image);
        dest.writeString(Description);
        dest.writeString(ShortDescription);
        dest.writeString(shareLink);
        dest.writeString(LastUpdated);
        dest.writeString(uniqueId);
        dest.writeString(Author);
        dest.writeString(imageCopyright);
        dest.writeString(ImageCaption);
        dest.writeString(imageTitle);
        dest.writeString(Section);
        dest.writeString(Summary);
        dest.writeString(Video);
        dest.writeString(videoCaption);
        dest.writeString(videoThumb);
        dest.writeString(subHeadline);
        dest.writeString(hash);
        dest.writeString(SectionColor);
        // The presence byte is written before the list so that the reader can tell null apart from
        // an empty list.
        if (galleries == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            // writeList writes the element count followed by each element through
            // Parcel.writeValue.
            dest.writeList(galleries);
        }
        if (videos == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(videos);
        }
        if (relatedArticles == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(relatedArticles);
        }
        dest.writeString(BackgroundColor);
        dest.writeByte((byte) (Protected ? 0x01 : 0x00));
        dest.writeString(ExternalId);
        dest.writeString(LongLastUpdated);
        dest.writeString(ShortLastUpdated);
        dest.writeString(MainSection);
        dest.writeString(ArticleImage);
        dest.writeString(AuthorFirstName);
        dest.writeString(AuthorLastName);
        dest.writeString(Subtitle);
        dest.writeString(Photographer);
        dest.writeString(parameter);
        dest.writeString(RelatedArticleWithinSectionTemplate);
    }

    /**
     * Android looks up this public static CREATOR to unparcel Article values. It delegates to the
     * protected Parcel constructor.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        @Override
        public Article[] newArray(int size) {
            // Returns an array of the requested size in which every slot is null.
            return new Article[size];
        }
    };
}
