/*
 * Builds the package manifest, META-INF/manifest.xml, which lists the parts of the spreadsheet
 * package with their media types. Callers register content during rendering through addFile,
 * registerPicture and setHasThumbnail. writeContent then reads the collected lists and writes one
 * empty file-entry element per item, after the entry for the package root. Registration has to be
 * complete before writeContent runs, because anything added later is not listed.
 */
package com.inet.report.renderer.od.spreadsheet;

import com.inet.report.ReportException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ManifestWriter extends PartWriter {

    /**
     * Last picture number handed out; registerPicture increments it before use, so the first
     * picture gets 1.
     */
    private int counter = 0;

    /**
     * Package paths passed to addFile, written in insertion order; duplicates are kept and produce
     * repeated entries.
     */
    private final List<String> files = new ArrayList<String>();

    /**
     * When true, writeContent adds entries for the Thumbnails directory and its single png.
     */
    private boolean hasThumbnail = false;

    /**
     * Paths produced by registerPicture, all of them under Pictures/.
     */
    private final List<String> pictures = new ArrayList<String>();

    ManifestWriter( XmlWriter writer ) {
        super( writer, "META-INF/manifest.xml", "manifest:manifest" );

        //setup the attributes
        addAttribute( "xmlns:manifest", "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0" );
    }

    /**
     * The namespace attributes from the constructor are written first so they attach to the root
     * element; attributes written after a writeEmptyElement call belong to that entry instead.
     */
    @Override
    void writeContent() throws ReportException {
        XmlWriter writer = getWriter();

        Map<String, String> attributes = getAttributes();
        for( Map.Entry<String, String> entry : attributes.entrySet() ) {
            writer.writeAttribute( entry.getKey(), entry.getValue() );
        }

        // Write files
        writer.writeEmptyElement( "manifest:file-entry" );
        // The entry for the package root carries the spreadsheet media type and version, and it is
        // written even when no files were registered.
        writer.writeAttribute( "manifest:media-type", "application/vnd.oasis.opendocument.spreadsheet" );
        writer.writeAttribute( "manifest:version", "1.2" );
        writer.writeAttribute( "manifest:full-path", "/" );

        // Each media type is derived from the file extension, and a name with none of the four
        // known endings gets a null type.
        for( String fileName : files ) {
            writer.writeEmptyElement( "manifest:file-entry" );
            writer.writeAttribute( "manifest:media-type", getMediaType( fileName ) );
            writer.writeAttribute( "manifest:full-path", fileName );
        }

        // Thumbnail directory
        if( hasThumbnail ) {
            writer.writeEmptyElement( "manifest:file-entry" );
            writer.writeAttribute( "manifest:media-type", "" );
            writer.writeAttribute( "manifest:full-path", "Thumbnails/" );

            // Thumbnail
            writer.writeEmptyElement( "manifest:file-entry" );
            writer.writeAttribute( "manifest:media-type", "" );
            writer.writeAttribute( "manifest:full-path", "Thumbnails/thumbnail.png" );
        }

        // The Pictures/ directory entry appears only when at least one picture was registered, so
        // a document without images lists no such folder.
        if( pictures.size() > 0 ) {
            writer.writeEmptyElement( "manifest:file-entry" );
            writer.writeAttribute( "manifest:media-type", "" );
            writer.writeAttribute( "manifest:full-path", "Pictures/" );

            for( String fileName : pictures ) {
                writer.writeEmptyElement( "manifest:file-entry" );
                writer.writeAttribute( "manifest:media-type", getMediaType( fileName ) );
                writer.writeAttribute( "manifest:full-path", fileName );
            }
        }
    }

    /**
     * Matches by suffix only and is case-sensitive: Chart.xml gives text/xml, while photo.JPG or
     * photo.jpeg give null.
     */
    String getMediaType( String fileName ) {
        String mediaType = null;

        if( fileName.endsWith( ".xml" ) ) {
            mediaType = "text/xml";
        } else if( fileName.endsWith( ".png" ) ) {
            mediaType = "text/png";
        } else if( fileName.endsWith( ".gif" ) ) {
            mediaType = "text/gif";
        } else if( fileName.endsWith( ".jpg" ) ) {
            mediaType = "text/jpg";
        }

        return mediaType;
    }

    /**
     * Maps the same four types back to their suffixes for registerPicture; for example, text/gif
     * yields .gif. A null argument throws NullPointerException from equals.
     */
    String getFileExtension( String mediaType ) {
        String extension = null;
        if( mediaType.equals( "text/xml" ) ) {
            extension = ".xml";
        } else if( mediaType.equals( "text/png" ) ) {
            extension = ".png";
        } else if( mediaType.equals( "text/gif" ) ) {
            extension = ".gif";
        } else if( mediaType.equals( "text/jpg" ) ) {
            extension = ".jpg";
        }
        return extension;
    }

    /**
     * The name is neither checked for duplicates nor normalised, and writeContent writes it
     * verbatim as the full-path attribute.
     */
    void addFile( String fileName ) {
        files.add( fileName );
    }

    /**
     * Numbers pictures from 1 in call order, e.g. the second png becomes Pictures/Picture_2.png.
     * Names are never reused within one writer.
     */
    String registerPicture( String mediaType ) {
        counter++;
        String pictureName = "Pictures/Picture_" + counter + getFileExtension( mediaType );
        pictures.add( pictureName );
        return pictureName;
    }

    void setHasThumbnail( boolean hasThumbnail ) {
        this.hasThumbnail = hasThumbnail;
    }
}
