/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview;

import com.inet.pdfview.control.ControlData;
import com.inet.pdfview.data.IDataBuffer;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.font.PDFFont;
import com.inet.pdfview.structure.StructureContext;
import com.inet.pdfview.structure.StructureType;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationPopup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;

/**
 * A loaded PDF file. {@link #getPage(int)} parses a page and reports its content to the listener
 * given to the constructor.
 */
public class PDFFile {

    private final PDDocument document;

    private final String name;

    private final CacheAccess cache;

    private final ParserListener listener;

    private final PDFDecrypter decrypter;

    private final Map<PDFont, PDFFont> fonts = new IdentityHashMap<>();

    private Map<COSDictionary, StructureContext> structure;

    private volatile boolean cancelled;

    private boolean downScaling = true;

    /**
     * Load a PDF file.
     *
     * @param buf the data
     * @param name the file name, for messages
     * @param password the password or null
     * @param cache the cache of the caller, may be null
     * @param listener receives the content of the pages
     * @throws PDFParseException if the file cannot be read; a
     *             {@link PDFDecrypter.DecryptionExcpetion} if the password is missing or wrong
     */
    public PDFFile( IDataBuffer buf, String name, String password, CacheAccess cache, ParserListener listener ) throws PDFParseException {
        this.name = name;
        this.cache = cache;
        this.listener = listener;
        try {
            document = Loader.loadPDF( buf.createReader(), password == null ? "" : password );
        } catch( InvalidPasswordException e ) {
            throw new PDFDecrypter.DecryptionExcpetion( e, name, password != null && !password.isEmpty() );
        } catch( IOException e ) {
            throw new PDFParseException( "Cannot read " + name + ": " + e.getMessage(), e );
        }
        decrypter = document.isEncrypted() ? new PDFDecrypter() : null;
        if( listener != null ) {
            listener.setCrystalReportsExport( isCrystalReportExport() );
        }
    }

    /**
     * @return the PDFBox document
     */
    public PDDocument getDocument() {
        return document;
    }

    /**
     * @return the number of pages
     */
    public int getNumPages() {
        return document.getNumberOfPages();
    }

    /**
     * Parse a page and report its content, its annotations and its form fields to the listener.
     * Errors while reading the content are kept as {@link PDFPage#getRecentError()}, with the
     * content read so far reported.
     *
     * @param pageIndex the page index (0 based)
     * @return the page or null if there is no such page
     */
    public PDFPage getPage( int pageIndex ) {
        if( pageIndex < 0 || pageIndex >= getNumPages() ) {
            return null;
        }
        PDPage pdPage = document.getPage( pageIndex );
        PDRectangle crop = pdPage.getCropBox();
        PDFPage page = new PDFPage( pageIndex, new Rectangle2D.Float( crop.getLowerLeftX(), crop.getLowerLeftY(), crop.getWidth(), crop.getHeight() ), pdPage.getRotation(), decrypter, this, pdPage );
        if( listener == null ) {
            return page;
        }
        listener.startPage( page );
        try {
            new ContentEngine( page, pdPage, listener, this, cache ).run();
            boolean annotations = listener.doRead( ParserListener.ELEMENT_TYPE.annotation );
            boolean controls = listener.doRead( ParserListener.ELEMENT_TYPE.control );
            for( PDAnnotation annot : pdPage.getAnnotations() ) {
                if( annot instanceof PDAnnotationWidget ) {
                    if( controls ) {
                        ControlData control = createControl( (PDAnnotationWidget)annot, page );
                        if( control != null ) {
                            listener.addControl( control );
                        }
                    }
                } else if( annotations && !( annot instanceof PDAnnotationPopup ) ) {
                    listener.addAnnotationElement( new PDFObject( annot.getCOSObject(), this ), page, decrypter, cache );
                }
            }
        } catch( IOException | RuntimeException e ) {
            PDFParser.LOGGER.warn( "Error on page " + ( pageIndex + 1 ) + " of " + name + ": " + e );
            page.setRecentError( e );
        }
        return page;
    }

    /**
     * Read the data of a form field widget; the field entries are inherited from the parents.
     */
    private ControlData createControl( PDAnnotationWidget widget, PDFPage page ) {
        COSDictionary dict = widget.getCOSObject();
        String type = inherited( dict, COSName.FT ) instanceof COSName ? ( (COSName)inherited( dict, COSName.FT ) ).getName() : null;
        if( type == null ) {
            return null;
        }
        StringBuilder fieldName = new StringBuilder();
        for( COSDictionary d = dict; d != null; d = d.getCOSDictionary( COSName.PARENT ) ) {
            String part = d.getString( COSName.T );
            if( part != null ) {
                fieldName.insert( 0, fieldName.length() > 0 ? part + "." : part );
            }
        }
        COSBase v = inherited( dict, COSName.V );
        String value = v instanceof COSName ? ( (COSName)v ).getName() : v instanceof org.apache.pdfbox.cos.COSString ? ( (org.apache.pdfbox.cos.COSString)v ).getString() : null;
        COSBase ff = inherited( dict, COSName.FF );
        int flags = ff instanceof COSNumber ? ( (COSNumber)ff ).intValue() : 0;
        ControlData.CBSTATE state = ControlData.CBSTATE.undefined;
        COSName as = dict.getCOSName( COSName.AS );
        if( as != null ) {
            state = COSName.Off.equals( as ) ? ControlData.CBSTATE.off : ControlData.CBSTATE.on;
        }
        PDRectangle rect = widget.getRectangle();
        Rectangle2D bounds = rect == null ? new Rectangle2D.Double() : new Rectangle2D.Double( rect.getLowerLeftX() - page.getBounds().getX(), rect.getLowerLeftY() - page.getBounds().getY(), rect.getWidth(), rect.getHeight() );
        return new ControlData( new PDFObject( dict, this ), type, bounds, fieldName.toString(), value, page.getPageIndex(), new ControlData.FieldFlags( flags ), state );
    }

    private static COSBase inherited( COSDictionary dict, COSName key ) {
        for( int depth = 0; dict != null && depth < 32; depth++, dict = dict.getCOSDictionary( COSName.PARENT ) ) {
            COSBase value = dict.getDictionaryObject( key );
            if( value != null ) {
                return value;
            }
        }
        return null;
    }

    /**
     * @param font a PDFBox font of this file
     * @return the same view for the same font
     */
    synchronized PDFFont getFont( PDFont font ) {
        return fonts.computeIfAbsent( font, PDFFont::create );
    }

    /**
     * Get the context of a structure element, with its parents.
     *
     * @param element the structure element dictionary
     * @return the context, the same object for the same element
     */
    synchronized StructureContext getStructureContext( COSDictionary element ) {
        if( structure == null ) {
            structure = new HashMap<>();
            COSDictionary root = document.getDocumentCatalog().getCOSObject().getCOSDictionary( COSName.STRUCT_TREE_ROOT );
            if( root != null ) {
                COSDictionary roleMap = root.getCOSDictionary( COSName.ROLE_MAP );
                int[] order = { 0 };
                collect( root.getDictionaryObject( COSName.K ), null, roleMap, order, 0 );
            }
        }
        return structure.get( element );
    }

    private void collect( COSBase kids, StructureContext parent, COSDictionary roleMap, int[] order, int depth ) {
        if( kids instanceof COSObject ) {
            kids = ( (COSObject)kids ).getObject();
        }
        if( kids instanceof COSArray ) {
            for( COSBase kid : (COSArray)kids ) {
                collect( kid, parent, roleMap, order, depth );
            }
        } else if( kids instanceof COSDictionary && depth < 256 ) {
            COSDictionary elem = (COSDictionary)kids;
            COSName s = elem.getCOSName( COSName.S );
            if( s == null || structure.containsKey( elem ) ) {
                return; // marked content or object references, or a loop
            }
            String type = s.getName();
            for( int i = 0; i < 10 && roleMap != null && roleMap.getCOSName( COSName.getPDFName( type ) ) != null; i++ ) {
                type = roleMap.getCOSName( COSName.getPDFName( type ) ).getName();
            }
            StructureContext context = new StructureContext( elem, StructureType.fromName( type ), parent, order[0]++, false );
            structure.put( elem, context );
            collect( elem.getDictionaryObject( COSName.K ), context, roleMap, order, depth + 1 );
        }
    }

    /**
     * @return the creation date as written in the file (D:YYYYMMDDHHmmSSOHH'mm), or null
     */
    public String getCreationDate() {
        return info( COSName.CREATION_DATE );
    }

    /**
     * @return the modification date as written in the file, or null
     */
    public String getModDate() {
        return info( COSName.MOD_DATE );
    }

    /**
     * @return the producer or null
     */
    public String getProducer() {
        return info( COSName.PRODUCER );
    }

    /**
     * @return the creator or null
     */
    public String getCreator() {
        return info( COSName.CREATOR );
    }

    /**
     * @return the title or null
     */
    public String getTitle() {
        return info( COSName.TITLE );
    }

    /**
     * @return the author or null
     */
    public String getAuthor() {
        return info( COSName.AUTHOR );
    }

    private String info( COSName key ) {
        PDDocumentInformation info = document.getDocumentInformation();
        return info == null ? null : info.getCOSObject().getString( key );
    }

    /**
     * @return true if the file was made by Crystal Reports
     */
    public boolean isCrystalReportExport() {
        String producer = getProducer();
        String creator = getCreator();
        return ( producer != null && producer.contains( "Crystal Reports" ) ) || ( creator != null && creator.contains( "Crystal Reports" ) );
    }

    /**
     * @return the document catalog
     */
    public PDFObject getRoot() {
        return new PDFObject( document.getDocumentCatalog().getCOSObject(), this );
    }

    /**
     * @param downScaling true to allow reading large images at a lower resolution
     */
    public void setDownScaling( boolean downScaling ) {
        this.downScaling = downScaling;
    }

    /**
     * @return true if large images may be read at a lower resolution
     */
    public boolean isDownScaling() {
        return downScaling;
    }

    /**
     * Stop a running page parse; later page parses stop at once as well.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * @return true after {@link #cancel()}
     */
    boolean isCancelled() {
        return cancelled;
    }

    /**
     * Close the file.
     */
    public void close() {
        try {
            document.close();
        } catch( IOException e ) {
            PDFParser.LOGGER.debug( "Closing " + name + ": " + e );
        }
    }

    /**
     * Read a rectangle array (llx, lly, urx, ury in any corner order).
     *
     * @param obj the array
     * @return the normalized rectangle
     * @throws PDFParseException if obj is no array of four numbers
     */
    public static Rectangle2D.Float parseRect( PDFObject obj ) throws PDFParseException {
        if( obj == null || obj.getType() != PDFObject.ARRAY ) {
            throw new PDFParseException( "Rectangle expected: " + obj );
        }
        PDFObject[] values = obj.getArray();
        if( values.length != 4 ) {
            throw new PDFParseException( "Rectangle with four numbers expected: " + obj );
        }
        float x1 = values[0].getFloatValue();
        float y1 = values[1].getFloatValue();
        float x2 = values[2].getFloatValue();
        float y2 = values[3].getFloatValue();
        return new Rectangle2D.Float( Math.min( x1, x2 ), Math.min( y1, y2 ), Math.abs( x2 - x1 ), Math.abs( y2 - y1 ) );
    }
}
