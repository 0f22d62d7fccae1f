package com.inet.report.parser;

import java.io.File;
import java.io.FileFilter;

/**
 * File entry names of a report file
 * 
 * 
 */
public interface RFConstants {

    /**
     * Match: yyyy-MM-dd hh:mm:ss a
     */
    static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd hh:mm:ss a";

    /**
     * The header of a XMl-RptDoc
     */
    static final String XML_TITLE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    /**
     * The surrounding mimetype for a CC
     */
    static final String MIMETYPE_CC = "application/crystalclear.report";

    /**
     * The directory separator
     */
    static final String SEP = "/";

    static final String META_INF = "META-INF";

    static final String MANIFEST = "manifest.xml";

    static final String THUMBNAILS = "Thumbnails";

    static final String THUMBNAILS_FILE_NAME = "thumbnail.png";

    static final String PICTURES = "Pictures";

    static final String SUBREPORT = "Sub";

    static final String MIMETYPE = "mimetype";

    static final String CONTENT = "content.xml";

    static final String SUMMARY_INFO = "meta.xml";

    static final String META_PROPERTIES = "metaproperties.xml";

    static final String RESOURCES = "Resources";

    /**
     * The translation.properties string
     */
    static final String TRANSLATION = "translation";

    /**
     * The file suffix for including languages
     */
    public static final String TRANS_FILE_SUFFIX = ".properties";

    static final String OPTIONS = "options.xml";

    static final String META_AUTHOR = "Author";

    static final String META_KEYWORD = "Keyword";

    static final String META_COMMENTS = "Comments";

    static final String META_TITLE = "Title";

    static final String META_SUBJECT = "Subject";

    static final String META_TEMPLATE = "Template";

    static final String META_CREATED = "Created";

    static final String META_LAST_SAVED = "LastSaved";

    static final String KEY_RF_READER = "KEY_RF_READER";

    /**
     * This fileFilter accepts the following entries:
     * files: manifest.xml, content.xml, meta.xml, mimetype, options.xml, metaproperties.xml,
     * images (png|jpeg|gif) and translation*.properties
     * directories: META-INF, Thumbnails, Pictures, Resources and Sub_[number]
     */
    static final FileFilter FILE_FILTER = new FileFilter() {

        private boolean isImageName( String name ) {
            return name.endsWith( ".png" ) || name.endsWith( ".jpeg" ) || name.endsWith( ".gif" );
        }

        @Override
        public boolean accept( File pathname ) {
            String attachmentName = pathname.getName();
            if( pathname.isFile() ) {
                // check if the file is one of the files that may exist
                if( MANIFEST.equals( attachmentName ) || CONTENT.equals( attachmentName ) || SUMMARY_INFO.equals( attachmentName )
                    || MIMETYPE.equals( attachmentName ) || OPTIONS.equals( attachmentName ) || META_PROPERTIES.equals( attachmentName ) ) {
                    return true;
                }
                // check if this is an image file
                if( isImageName( attachmentName ) ) {
                    return true;
                }
                if( attachmentName.startsWith( TRANSLATION ) && attachmentName.endsWith( TRANS_FILE_SUFFIX ) ) {
                    return true;
                }
            } else if( pathname.isDirectory() ) {
                // Accepted directories are the fixed resource folders and subreport folders.
                if( META_INF.equals( attachmentName ) || THUMBNAILS.equals( attachmentName ) || PICTURES.equals( attachmentName ) || RESOURCES.equals( attachmentName ) ) {
                    return true;
                }
                // check if this is a Subreport directory
                final String subPrefix = SUBREPORT + '_';
                // A subreport directory is accepted only if the text after "Sub_" parses as an
                // int. For example "Sub_3" and "Sub_-1" pass, while "Sub_" and "Sub_a" are
                // rejected.
                if( attachmentName.startsWith( subPrefix ) ) {
                    String numberPart = attachmentName.substring( subPrefix.length() );
                    try {
                        Integer.parseInt( numberPart );
                        return true;
                    } catch( NumberFormatException e ) {
                        return false;
                    }
                }
            }
            // Any entry that is neither a plain file nor a directory is rejected.
            return false;
        }
    };
}
