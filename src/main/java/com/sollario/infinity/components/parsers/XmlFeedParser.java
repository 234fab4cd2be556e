/*
 * Reads an XML feed from a stream into a flat list of FeedContent records using Android's pull
 * parser. parse places the parser on the document's first tag and hands it to readFeed, which
 * scans that tag's children: each element named rootPath becomes an entry through readEntry, and
 * skip jumps over all others. readEntry stores each child element's text in the strings map under
 * its tag name, reading the text through readNode and readText. The stream is closed whether or
 * not parsing succeeds, and most errors are printed and become null values.
 */
package com.sollario.infinity.components.parsers;

import android.util.Xml;

import com.sollario.infinity.components.objectified.infinity.FeedContent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlFeedParser {

    /**
     * A null namespace makes require match on the tag name alone; namespace processing is also
     * switched off in parse.
     */
    private static final String ns = null;

    public ArrayList<FeedContent> parse(InputStream in, String rootPath) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the stream.
            parser.setInput(in, null);
            // This moves past the prolog to the root start tag, so readFeed's loop ends at the
            // root's matching end tag.
            parser.nextTag();
            return readFeed(parser, rootPath);
        } finally {
            in.close();
        }
    }

    /**
     * Only direct children of the root are compared with rootPath; a matching element nested
     * deeper is skipped along with its parent. If readEntry fails, a null element is added to the
     * list.
     */
    private ArrayList<FeedContent> readFeed(XmlPullParser parser, String rootPath) throws XmlPullParserException, IOException {
        ArrayList<FeedContent> entries;
        try {
            entries = new ArrayList<>();
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals(rootPath)) {
                        entries.add(readEntry(parser, rootPath));
                    } else {
                        skip(parser);
                    }
                }
            }
            entries.trimToSize();
        } catch (Exception ex) {
            ex.printStackTrace();
            entries = null;
        }
        return entries;
    }

    /**
     * Expects the parser on the entry's start tag and leaves it on that entry's end tag. A
     * repeated child tag name overwrites the earlier value. Only the strings map is created; objs
     * and arrays stay unset.
     */
    private FeedContent readEntry(XmlPullParser parser, String rootPath) throws XmlPullParserException, IOException {
        FeedContent content;
        try {
            parser.require(XmlPullParser.START_TAG, ns, rootPath);
            content = new FeedContent();
            content.strings = new HashMap<>();
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String nodeName = parser.getName();
                    String nodeContent = readNode(parser, nodeName);
                    content.strings.put(nodeName, nodeContent);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            content = null;
        }
        return content;
    }

    /**
     * On failure, advances until it reaches the end tag at the start tag's depth or the end of the
     * document, so the caller's loop resumes after the broken element. For
     * <title><b>x</b></title>, readText returns "" and is left on <b>, the END_TAG require fails,
     * and the parser is walked forward to </title>.
     */
    private String readNode(XmlPullParser parser, String nodeName) throws IOException, XmlPullParserException {
        String s;
        int depth = parser.getDepth();
        try {
            parser.require(XmlPullParser.START_TAG, ns, nodeName);
            s = readText(parser);
            parser.require(XmlPullParser.END_TAG, ns, nodeName);
        } catch (Exception ex) {
            ex.printStackTrace();
            s = null;
            while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth)
                    && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                parser.next();
            }
        }
        return s;
    }


    /**
     * Returns "" when the element's first event is not text, as with <title></title>. Otherwise it
     * returns the text and moves to the following tag, which for a plain text element is its end
     * tag.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String s;
        try {
            s = "";
            if (parser.next() == XmlPullParser.TEXT) {
                s = parser.getText();
                parser.nextTag();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            s = null;
        }
        return s;
    }

    /**
     * Counts nesting starting from 1 at the current start tag. For <a><b/></a>, <b> raises the
     * count to 2, </b> lowers it to 1 and </a> to 0, so it stops on a's end tag. Errors, including
     * the IllegalStateException thrown when not on a start tag, are printed and swallowed.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        try {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
