/*
 * Builds one PDF page object. writeContent emits, in order: the parent reference, the content
 * stream reference, the resource dictionary, the annotations, an optional transparency group, the
 * media box when needed, and then the structure and tab entries. Resources are created lazily in
 * one dictionary held in fontDict. It starts with an empty Font sub dictionary, and ExtGState,
 * XObject and Pattern sub dictionaries are added on first use. Calling getExtGStateDict, or adding
 * an image with a soft mask, marks the page as needing a transparency group, and collectObjects
 * adds every referenced dictionary and annotation to the given set.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.util.UnitConverter;
import com.inet.shared.utils.MemoryStream;

import java.util.LinkedList;
import java.util.Set;

/**
 * A single page of the PDF document.
 */
public class PdfPage extends DictionaryObject {

    private PdfPageTree pageTree;

    /**
     * Written as the page's /Contents reference; while it is null the page gets no contents entry.
     */
    private ContentStream shadingDict;

    /**
     * Written as the page's /Resources dictionary; besides Font it receives the ExtGState, XObject
     * and Pattern sub dictionaries when they are first needed.
     */
    private PdfDictionary fontDict;

    private PdfDictionary xObjectDict;

    private PdfDictionary patternDict;

    private PdfExtGState extGStateDict;

    private LinkedList<Writable2> annotations = new LinkedList<Writable2>();

    /**
     * Pattern names are numbered from 1, so the first pattern on a page is named p1.
     */
    private int patternCounter = 1;

    private int pageIndex;

    private boolean hasTransparency;

    /**
     * The value -1 means no /StructParents entry is written.
     */
    private int structParents = -1;

    private boolean tabsEnabled;

    /**
     * Page size in the unit that UnitConverter.toPoints converts from, taken from the page tree
     * when the page is built.
     */
    private int width;

    private int height;

    protected PdfPage( PdfDocument document, PdfPageTree pageTree ) {
        super( document, ObjectKind.INDIRECT );
        this.pageTree = pageTree;
        // Starting from the tree's size means sizeChanged reports false for this page unless the
        // values differ from what the tree stored.
        if( pageTree != null ) {
            this.width = pageTree.getWidth();
            this.height = pageTree.getHeight();
        }
    }

    @Override
    protected final void writeContent( MemoryStream stream ) {
        stream.write( PdfConstants.PARENT );
        stream.write( pageTree.getReference() );

        if( shadingDict != null ) {
            stream.write( PdfConstants.CONTENTS );
            stream.write( shadingDict.getReference() );
        }

        if( fontDict != null ) {
            stream.write( PdfConstants.RESOURCES );
            fontDict.writeObject( stream );
        }

        if( !annotations.isEmpty() ) {
            stream.writeASCII( "/Annots [" );
            for( Writable2 a : annotations ) {
                a.writeTo( stream );
            }
            stream.writeASCII( "]\n" );
        }

        // the transparency group is only written if the document options allow it
        if( !getDocument().getOptions().isTransparencyDisabled() && hasTransparency ) {
            // Declares the page as a transparency group blended in DeviceRGB.
            stream.writeASCII( "/Group << /Type /Group " ); 
            stream.writeASCII( " /S /Transparency " );
            stream.writeASCII( " /CS /DeviceRGB  >>\n" );
        }

        // the page size is written if it is required on every page or differs from the page tree
        if( getDocument().getOptions().isMediaBoxPerPage() || pageTree.sizeChanged( width, height ) ) {
            stream.write( PdfConstants.MEDIA_BOX );
            // Width and height are cast to int here, so fractional points are dropped, while the
            // page tree writes them as floats.
            stream.writeIntAsString( (int)UnitConverter.toPoints( width ) );
            stream.write( ' ' );
            stream.writeIntAsString( (int)UnitConverter.toPoints( height ) );
            stream.write( ']' );
        }

        if( structParents != -1 ) {
            stream.writeASCII( "/StructParents " );
            stream.writeIntAsString( structParents );
        }

        if( tabsEnabled ) {
            stream.writeASCII( "/Tabs/S " );
        }
    }

    /**
     * @param shadingDict
     *            The shadingDict to set.
     */
    public void setShadingDict( ContentStream shadingDict ) {
        this.shadingDict = shadingDict;
    }

    /**
     * @return Returns the shadingDict.
     */
    public ContentStream getShadingDict() {
        return shadingDict;
    }

    /**
     * @return Returns the fontDict.
     */
    public PdfDictionary getFontDict() {
        // Every adder goes through this, so the resource dictionary exists before any sub
        // dictionary is put into it.
        initFontDict();
        return fontDict;
    }
     
    private void initFontDict(){
        if( fontDict == null ) {
            fontDict = getDocument().getObjectFactory().createDictionary( true );
            fontDict.put( "Font", getDocument().getObjectFactory().createDictionary( true ) );
        }
    }
            
    /**
     * @return the extGStateDict
     */
    public PdfExtGState getExtGStateDict() {
        if( extGStateDict == null ) {
            PdfDictionary fontDict = getFontDict();
            // ExtGState is created and registered only once, but every call sets hasTransparency,
            // so merely asking for it gives the page a transparency group.
            fontDict.put( "ExtGState", extGStateDict = new PdfExtGState( getDocument() ) );
        }
        hasTransparency = true;
        return extGStateDict;
    }

    public void addXObject( ImageObject xObject ) {
        PdfDictionary pageFontDict = getFontDict();
        if( xObjectDict == null ) {
            pageFontDict.put( "XObject", xObjectDict = getDocument().getObjectFactory().createDictionary( true ) );
        }

        xObjectDict.put( xObject.getKey(), xObject );
        // The |= keeps an earlier true, so one soft-masked image is enough to mark the page.
        hasTransparency |= xObject.hasSoftMask();
    }

    public String addPattern( PdfObject pattern ) {
        PdfDictionary pageFontDict = getFontDict();
        if( patternDict == null ) {
            // Unlike the XObject dictionary, the pattern dictionary is built directly rather than
            // through the object factory.
            pageFontDict.put( "Pattern", patternDict = new PdfDictionary( getDocument(), ObjectKind.DIRECT ) );
        }

        // Names run p1, p2 and so on for this page, and each name is returned to the caller to
        // refer to its pattern.
        String p = "p" + patternCounter++;
        patternDict.put( p, pattern );

        return p;
    }

    public void addAnnotation( Writable2 annotation ) {
        annotations.add( annotation );
    }

    /**
     * @return Returns the pageIndex.
     */
    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * @param pageIndex
     *            The pageIndex to set.
     */
    public void setPageIndex( int pageIndex ) {
        this.pageIndex = pageIndex;
    }

    /**
     * Uses the same lazy creation as addXObject, so both methods share one XObject dictionary.
     */
    public PdfDictionary getXObjectDict() {
        if( xObjectDict == null ) {
            PdfDictionary pageFontDict = getFontDict();
            pageFontDict.put( "XObject", xObjectDict = getDocument().getObjectFactory().createDictionary( true ) );
        }
        return xObjectDict;
    }

    /**
     * @see com.inet.report.renderer.pdf.model.DictionaryObject#collectObjects(java.util.Set)
     */
    @Override
    public void collectObjects( Set<PdfObject> objects ) {
        super.collectObjects( objects );

        // Dictionaries that were never created are still null when they are passed here.
        addReferenced( objects, shadingDict );
        addReferenced( objects, fontDict );
        addReferenced( objects, xObjectDict );
        addReferenced( objects, patternDict );
        addReferenced( objects, extGStateDict );
        addAllReferenced( objects, annotations );
    }

    /**
     * After this, annotations is null, so addAnnotation and writeContent must not be called on the
     * page again.
     */
    public void dispose() {
        shadingDict = null;
        fontDict = null;
        xObjectDict = null;
        patternDict = null;
        extGStateDict = null;
        annotations = null;
    }

    public void setStructParents( int structParents ) {
        this.structParents = structParents;
    }

    public void enableTabs() {
        tabsEnabled = true;
    }
}
