package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;
import com.inet.report.util.TwipsConverter;

import java.util.LinkedList;
import java.util.Set;

/**
 * PDF-Page
 * 
 */
public class PdfPage extends PdfStreamObject {

    /**
     * so we know where to come back to
     */
    private PdfPageTree pageTree;

    /**
     * what to display
     */
    private ContentStream pattern;

    /**
     * the resources of this page
     */
    private PdfDictionary resources;

    /**
     * list of all XObjects used by this page
     */
    private PdfDictionary xObjects;

    /**
     * list of all Patterns used by this page
     */
    private PdfDictionary patterns;

    /**
     * shared graphics state
     */
    private PdfExtGState graphicsStates;

    /**
     * list of annotations. If empty there are no annotations
     */
    private LinkedList<PdfAnnotation> annotations = new LinkedList<PdfAnnotation>();

    /**
     * all Patterns used by this page need a unique key starting from 1, 2, 3 and so one
     */
    private int patternCounter = 1;

    /**
     * the number of this page
     */
    private int pageNumber;

    /**
     * true if this page uses transparent elements
     */
    private boolean transparencyUsed;

    /**
     * Used for Tagged PDF
     */
    private int structParents = -1;

    /**
     * Used for Tagged PDF
     */
    private boolean tabsEnabled;

    /**
     * @param document
     */
    protected PdfPage( PdfDocument document, PdfPageTree ownerTree ) {
        super( document, WriteMode.INDIRECT );
        this.pageTree = ownerTree;
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfStreamObject#writeBody(com.inet.report.util.MemoryStream)
     */
    @Override
    protected final void writeBody(MemoryStream out) {
        out.write( PdfConstants.pageTypeBytes );
        out.write( pageTree.getReferenceBytes() );

        if( pattern != null ) {
            out.write( PdfConstants.contentsKeyBytes );
            out.write( pattern.getReferenceBytes() );
        }

        if( resources != null ) {
            out.write( PdfConstants.resourcesKeyBytes );
            resources.writeTo( out );
        }

        if( !annotations.isEmpty() ) {
            out.writeASCII( "/Annots [" );
            for( PdfAnnotation a : annotations ) {
                a.writeReference( out );
            }
            out.writeASCII( "]\n" );
        }
        // The group is written only when this page drew with transparency (a graphics state was
        // requested or an image carried a soft mask) and the document settings allow transparency.
        if( !getDocument().getSettings().isTransparencyDisabled() && transparencyUsed ) {
            // page level transparency group
            out.writeASCII( "/Group << /Type /Group " );
            out.writeASCII( " /S /Transparency " );
            out.writeASCII( " /CS /DeviceRGB " );
            out.writeASCII( " >>\n" );
        }
        // When the setting is on, every page carries its own MediaBox and the page tree omits its
        // shared one. The int cast drops any fraction of a point here, while the tree writes
        // floats.
        if( getDocument().getSettings().isMediaBoxPerPage() ) {
            out.write( PdfConstants.mediaBoxBytes );
            out.writeIntAsString( (int)TwipsConverter.toPointsFromTwips( pageTree.getPageWidth() ) );
            out.write( ' ' );
            out.writeIntAsString( (int)TwipsConverter.toPointsFromTwips( pageTree.getPageHeight() ) );
            out.write( ']' );
        }
        // -1 is the "never assigned" marker, so the entry is left out until setStructParents is
        // called.
        if( structParents != -1 ) {
            out.writeASCII( "/StructParents " );
            out.writeIntAsString( structParents );
        }
        if( tabsEnabled ) {
            out.writeASCII( "/Tabs/S " );
        }
    }

    /**
     * @param pattern the pattern to set
     */
    public void setPattern( ContentStream pattern ) {
        this.pattern = pattern;
    }

    /**
     * @return pattern
     */
    public ContentStream getPattern() {
        return pattern;
    }

    /**
     * @return the resources
     */
    public PdfDictionary getResources() {
        initResources();
        return resources;
    }

    /**
     * Creates the resource dictionary with an empty font dictionary on first use.
     */
    private void initResources() {
        if( resources == null ) {
            resources = getDocument().getObjectFactory().createDictionary( true );
            // The resource dictionary always starts with a Font entry, even when the page uses no
            // font.
            resources.put( "Font", getDocument().getObjectFactory().createDictionary( true ) );
        }
    }

    /**
     * @return PdfExtGState the extends state handler
     */
    public PdfExtGState getGraphicsStates() {
        if( graphicsStates == null ) {
            // Every call marks the page as using transparency, even when the state object already
            // existed.
            getResources().put( "ExtGState", graphicsStates = new PdfExtGState( getDocument() ) );
        }

        // This is set even if the caller never applies an alpha value.
        transparencyUsed = true;
        return graphicsStates;
    }

    /**
     * @param imageXObject the image instance to add
     */
    public void addImage( ImageXObject imageXObject ) {
        if( xObjects == null ) {
            getResources().put( "XObject", xObjects = getDocument().getObjectFactory().createDictionary( true ) );
        }
        xObjects.put( imageXObject.getKey(), imageXObject );

        // The or-assignment keeps an earlier true; an image without a soft mask never clears the
        // flag.
        transparencyUsed |= imageXObject.hasSMask(); // set only transparencyUsed, if a SMask is involved
    }

    /**
     * add a pattern to the page.
     * 
     * @param pattern the pattern to add
     * @return the key under which the pattern was added
     */
    public String addPattern( PdfObject pattern ) {
        if( patterns == null ) {
            getResources().put( "Pattern", patterns = new PdfDictionary( getDocument(), WriteMode.DIRECT ) );
        }
        // Keys run p1, p2, p3 in call order and are unique only within this page's Pattern
        // dictionary.
        String key = "p" + patternCounter++;
        patterns.put( key, pattern );
        return key;
    }

    /**
     * add an annotation to this page
     * 
     * @param annotation
     */
    public void addAnnotation( PdfAnnotation annotation ) {
        annotations.add( annotation );
    }

    /**
     * the number of this page
     * 
     * @return the page number
     */
    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * set the page number. The first page must be 1, the other pages follow from that
     * 
     * @param pageNumber the number to set
     */
    public void setPageNumber( int pageNumber ) {
        this.pageNumber = pageNumber;
    }

    /**
     * @return the xObjects
     */
    public PdfDictionary getXObjects() {
        if( xObjects == null ) {
            getResources().put( "XObject", xObjects = getDocument().getObjectFactory().createDictionary( true ) );
        }
        return xObjects;
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfObject#collectReferences(java.util.Set)
     */
    @Override
    public void collectReferences(Set<PdfObject> referenceList) {
        // The objects a page owns are collected here; annotations are passed on as a whole list.
        super.collectReferences( referenceList );
        collectReference( referenceList, pattern );
        collectReference( referenceList, resources );
        collectReference( referenceList, xObjects );
        collectReference( referenceList, patterns );
        collectReference( referenceList, graphicsStates );
        collectReferences( referenceList, annotations );
    }

    /**
     * delete all references
     */
    public void dispose() {
        // After dispose the page must not be written or collected again, because annotations
        // becomes null and writeBody dereferences it.
        pattern = null;
        resources = null;
        xObjects = null;
        patterns = null;
        graphicsStates = null;
        annotations = null;
    }

    /**
     * Used for Tagged PDF
     * 
     * @param id
     */
    public void setStructParents(int id) {
        this.structParents = id;
    }

    /**
     * Used for Tagged PDF
     */
    public void enableTabs() {
        tabsEnabled = true;
    }
}
