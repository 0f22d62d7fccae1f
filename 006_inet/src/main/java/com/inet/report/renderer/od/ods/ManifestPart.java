package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class to hold the typical content of the manifest.xml file.
 */
class ManifestPart extends XmlPart
{

    /** Number of how many pictures in the document */
    private int pictureCount = 0;

    /** List of all file entries that are no pictures */
    private final List<String> fileEntries = new ArrayList<String>();

    /** Whether the document has a thumbnail */
    private boolean hasThumbnail = false;

    /** List of all pictures */
    private final List<String> pictureFiles = new ArrayList<String>();

    /**
     * Create an instance of ManifestPart.
     * 
     * @param xmlOut The Writer that this parts are to be added to.
     */
    ManifestPart( XmlWriter xmlOut )
    {
        super( xmlOut, "META-INF/manifest.xml", "manifest:manifest" );

        addRootAttribute( "xmlns:manifest", "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0" );
    }

    /**
     * Write the manifest.xml file parts.
     * 
     * @see com.inet.report.renderer.od.ods.XmlPart#writeBody()
     */
    @Override
    void writeBody() throws ReportException
    {
        XmlWriter xmlOut = getWriter();

        for( Map.Entry<String, String> stringStringEntry : getRootAttributes().entrySet() )
        {
            xmlOut.addAttribute( stringStringEntry.getKey(), stringStringEntry.getValue() );
        }

        // The first entry describes the package root "/" with the spreadsheet media type and
        // version. It is always written, even when no other entries were added.
        xmlOut.emptyElement( "manifest:file-entry" );
        xmlOut.addAttribute( "manifest:media-type", "application/vnd.oasis.opendocument.spreadsheet" );
        xmlOut.addAttribute( "manifest:version", "1.2" );
        xmlOut.addAttribute( "manifest:full-path", "/" );

        for( String entry : fileEntries )
        {
            xmlOut.emptyElement( "manifest:file-entry" );
            // For names whose suffix is not recognised, mediaTypeFor returns null.
            xmlOut.addAttribute( "manifest:media-type", mediaTypeFor( entry ) );
            xmlOut.addAttribute( "manifest:full-path", entry );
        }

        // When a thumbnail is present, one entry is written for the folder and one for the image,
        // both with an empty media type.
        if( hasThumbnail )
        {
            // entry for the folder "Thumbnails/"
            xmlOut.emptyElement( "manifest:file-entry" );
            xmlOut.addAttribute( "manifest:media-type", "" );
            xmlOut.addAttribute( "manifest:full-path", "Thumbnails/" );

            // entry for the file "thumbnail.png"
            xmlOut.emptyElement( "manifest:file-entry" );
            xmlOut.addAttribute( "manifest:media-type", "" );
            xmlOut.addAttribute( "manifest:full-path", "Thumbnails/thumbnail.png" );
        }

        // The folder entry is written only when at least one picture was added.
        if( pictureFiles.size() > 0 )
        {
            // entry for the folder "Pictures/"
            xmlOut.emptyElement( "manifest:file-entry" );
            xmlOut.addAttribute( "manifest:media-type", "" );
            xmlOut.addAttribute( "manifest:full-path", "Pictures/" );

            for( String file : pictureFiles )
            {
                // entry for a single picture file
                xmlOut.emptyElement( "manifest:file-entry" );
                xmlOut.addAttribute( "manifest:media-type", mediaTypeFor( file ) );
                xmlOut.addAttribute( "manifest:full-path", file );
            }
        }
    }

    /**
     * retrieve the MediaType from a file name
     * 
     * @param filename name of the file
     * @return mediatype of the file
     */
    String mediaTypeFor( String filename )
    {
        String mediaType = null;

        // The suffix match is case-sensitive, so ".PNG" gets no media type, and any unlisted
        // suffix gives null.
        if( filename.endsWith( ".xml" ) )
        {
            mediaType = "text/xml";
        }
        else if( filename.endsWith( ".png" ) )
        {
            mediaType = "text/png";
        }
        else if( filename.endsWith( ".gif" ) )
        {
            mediaType = "text/gif";
        }
        else if( filename.endsWith( ".jpg" ) )
        {
            mediaType = "text/jpg";
        }
        return mediaType;
    }

    /**
     * get the extension with point from the media type 
     * 
     * @param mediaType the media type
     * @return extension
     */
    String extensionFor( String mediaType )
    {
        String extension = null;

        // This is the reverse of mediaTypeFor. A null mediaType throws a NullPointerException
        // here, and an unknown one returns null.
        if( mediaType.equals( "text/xml" ) )
        {
            extension = ".xml";
        }
        else if( mediaType.equals( "text/png" ) )
        {
            extension = ".png";
        }
        else if( mediaType.equals( "text/gif" ) )
        {
            extension = ".gif";
        }
        else if( mediaType.equals( "text/jpg" ) )
        {
            extension = ".jpg";
        }
        return extension;
    }

    /**
     * adds an file entry to the manifest file.
     * 
     * @param file name of the entry file e.g. /content.xml
     */
    void addFileEntry( String file )
    {
        fileEntries.add( file );
    }

    /**
     * add a picture to the manifest.xml
     * 
     * @param mediaType media type of the picture
     * @return the new generated file name
     */
    String addPicture( String mediaType )
    {
        // Because of the pre-increment, the first picture gets number 1; for example, a "text/png"
        // picture becomes "Pictures/Picture_1.png". With an unknown media type, the string "null"
        // is appended to the name.
        String file = "Pictures/Picture_" + ++pictureCount + extensionFor( mediaType );
        pictureFiles.add( file );
        return file;
    }

    /**
     * set if this report has a thumbnail
     * 
     * @param hasThumbnail flag if has a thumbnail
     */
    void setHasThumbnail( boolean hasThumbnail )
    {
        this.hasThumbnail = hasThumbnail;
    }
}
