/*
 * Builds the package manifest: addFile, addNewPicture and setThumbnail collect entries while the
 * document is put together, and writeXml later writes them out as manifest:file-entry elements.
 * The output order is the root entry, then the added files, then the optional thumbnail folder and
 * file, then the Pictures folder followed by each picture. writeXml reads the collected state only
 * when it runs, so every addition must happen before that call. Media types are derived from file
 * suffixes, and picture names are numbered by an internal counter.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The manifest.xml describes all the files that are needed by the opendocument.ods. For example: styles.xml, 
 * settings.xml, thumbnail.png ... 
 */
class ManifestFile extends AbstractXmlFile
{
    /**
     * A running number for picture names; it only ever grows, so names are unique within one
     * manifest.
     */
    private int counter = 0;

    /**
     * Package paths written after the root entry, in the order they were added.
     */
    private final List<String> files = new ArrayList<String>();

    /**
     * When true, entries for the Thumbnails folder and its thumbnail.png are written.
     */
    private boolean hasThumbnail = false;

    /**
     * Paths produced by addNewPicture, which are listed after a single Pictures folder entry.
     */
    private final List<String> pictures = new ArrayList<String>();

    /**
     * create a mainfest file
     * @param document
     */
    ManifestFile( OdsDocument document )
    {
        super( document, "META-INF/manifest.xml", "manifest:manifest" );
        addNameSpace( "xmlns:manifest", "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0" );
    }

    @Override
    void writeXml() throws ReportException
    {
        // The namespace declarations are written as attributes before any child element, so they
        // belong to the element that is open when this method starts.
        OdsDocument document = getDocument();
        for( Map.Entry entry : getNameSpaces().entrySet() )
        {
            document.writeAttribute( (String) entry.getKey(), (String) entry.getValue() );
        }

        // The root entry for the whole package always comes first and carries the spreadsheet
        // media type.
        document.writeEmptyElement( "manifest:file-entry" );
        document.writeAttribute( "manifest:media-type", "application/vnd.oasis.opendocument.spreadsheet" );
        document.writeAttribute( "manifest:version", "1.2" );
        document.writeAttribute( "manifest:full-path", "/" );

        for( String file : files )
        {
            document.writeEmptyElement( "manifest:file-entry" );
            document.writeAttribute( "manifest:media-type", getMediaTypeByExtension( file ) );
            document.writeAttribute( "manifest:full-path", file );
        }

        // if a thumbnail.png should be added to the package
        if( hasThumbnail )
        {
            document.writeEmptyElement( "manifest:file-entry" );
            document.writeAttribute( "manifest:media-type", "" );
            document.writeAttribute( "manifest:full-path", "Thumbnails/" );

            document.writeEmptyElement( "manifest:file-entry" );
            document.writeAttribute( "manifest:media-type", "" );
            document.writeAttribute( "manifest:full-path", "Thumbnails/thumbnail.png" );
        }

        // if there are images to add to the package
        int countPictures = pictures.size();
        // The Pictures folder entry is written only when at least one picture has been added.
        if( countPictures > 0 )
        {
            document.writeEmptyElement( "manifest:file-entry" );
            document.writeAttribute( "manifest:media-type", "" );
            document.writeAttribute( "manifest:full-path", "Pictures/" );
            for( String picture : pictures )
            {
                document.writeEmptyElement( "manifest:file-entry" );
                document.writeAttribute( "manifest:media-type", getMediaTypeByExtension( picture ) );
                document.writeAttribute( "manifest:full-path", picture );
            }
        }
    }

    /**
     * Matches on the file name suffix only; any other suffix, such as .jpeg, gives null.
     */
    String getMediaTypeByExtension( String fileName )
    {
        String result = null;

        if( fileName.endsWith( ".xml" ) )
        {
            result = "text/xml";
        }
        else if( fileName.endsWith( ".png" ) )
        {
            result = "text/png";
        }
        else if( fileName.endsWith( ".gif" ) )
        {
            result = "text/gif";
        }
        else if( fileName.endsWith( ".jpg" ) )
        {
            result = "text/jpg";
        }
        return result;
    }

    /**
     * The inverse of getMediaTypeByExtension; an unknown media type gives null.
     */
    String getExtensionByMediaType( String mediaType )
    {
        String result = null;

        if( mediaType.equals( "text/xml" ) )
        {
            result = ".xml";
        }
        else if( mediaType.equals( "text/png" ) )
        {
            result = ".png";
        }
        else if( mediaType.equals( "text/gif" ) )
        {
            result = ".gif";
        }
        else if( mediaType.equals( "text/jpg" ) )
        {
            result = ".jpg";
        }

        return result;
    }

    void addFile( String file )
    {
        files.add( file );
    }

    String addNewPicture( String fileType )
    {
        // Picture names are numbered from 1 in the order they are added. Example: the second PNG
        // becomes "Pictures/Picture_2.png". An unknown media type has no extension and appends
        // "null".
        String picture = "Pictures/Picture_" + ( ++counter ) + getExtensionByMediaType( fileType );
        pictures.add( picture );
        return picture;
    }

    void setThumbnail( boolean hasThumbnail )
    {
        this.hasThumbnail = hasThumbnail;
    }

}
