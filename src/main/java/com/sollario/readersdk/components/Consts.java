/*
 * Shared static constants for the reader SDK: a global debug switch, download-type and key
 * strings, integer request and result codes, Bundle argument keys for passing edition and page
 * data, and PDF preview keys. Each nested class is an inner class that only holds static final
 * constants, so callers read them as, for example, Consts.ReaderRelated.ARGS_EDITION without
 * making an instance.
 */
package com.sollario.readersdk.components;

public class Consts
{
    /**
     * Mutable global switch rather than a constant; CachedImageNetwork reads it before logging
     * offline cache lookups, so setting it to true at runtime turns that logging on.
     */
    public static boolean isDebug = false;

    public class DownloadDatabase
    {
        public static final String DOWNLOADTYPE_MANAGER    = "downloadmanager";
        public static final String DOWNLOADTYPE_BACKUP = "backup";

        //Key constants
        public static final String BACKUPDL_FILECOUNT = "backupDLFileCount";
    }

    public class Requests
    {
        public static final int REQUEST_INTERNAL_URI = 785;
    }

    public class ReaderRelated
    {
        /**
         * The result codes are distinct values, so code comparing a returned code can tell which
         * one it got; any new code added here needs its own unique value.
         */
        public static final int SAVED_RESULT = 1985;
        public static final int ARCHIVE_RESULT = 1987;
        public static final int SEARCH_RESULT = 1988;
        public static final int PAGES_RESULT = 1989;
        public static final int BOOKMARK_RESULT = 1990;

        public static final int SECTIONS = 2000;

        /**
         * These strings are used as Bundle keys, so whatever stores a value and whatever reads it
         * back must use the same constant; changing a string here changes both sides together.
         */
        public static final String ARGS_EDITION = "edition";
        public static final String ARGS_EDITION_PAGE = "editionPage";
        public static final String READER_BUNDLE_SAVED_PAGE = "savedPage";

        public static final String READER_BUNDLE_EGUID = "eGuid";
        public static final String READER_BUNDLE_PUBGUID = "PUBLICATIONGUID";
        public static final String READER_BUNDLE_PUBNAME = "PUBLICATIONNAME";
        public static final String READER_BUNDLE_ENAME = "EDITIONNAME";
        public static final String READER_BUNDLE_PAGENUM = "PAGENUMBER";
        public static final String READER_BUNDLE_SECTIONS = "sections";
        public static final String READER_BUNDLE_EDATE = "editionDate";
        public static final String READER_BUNDLE_PAGECOUNT = "pageCount";
    }

    public static final String PDF_PREVIEW = "preview";
    public static final String PDF_PREVIEW_ALT = "image";
}
