package com.inet.report.renderer.pdf.model;

import com.inet.report.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.PDFPaintedLayout;
import com.inet.report.renderer.pdf.interactive.PDFField;
import com.inet.report.renderer.pdf.interactive.PDFInterActiveUtils;
import com.inet.report.renderer.pdf.interactive.painters.IPainter;
import com.inet.report.util.MemoryStream;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents PDF Forms (PDF in PDF) . A PDF file can contain a Form which in
 * turn has a content stream. This has a lot of similarities to a PDF page class
 * but is structured differently and has less functionality. Currently the
 * minimum of functionality is implemented to get Forms to work.
 * <p>
 * PDF forms are a part of the AcroForms spec as defined in the PDF
 * specification.
 *
 * @see PDFPage
 */

public class PDFForm extends PDFPage {

    /**
     * Form state for group checkboxes and radiobuttons
     * In this state a checkbox is checked ...
     */
    public static final String STATE_ON = "On";

    /**
     * Form state for group checkboxes and radiobuttons
     * In this state a checkbox is not checked...
     */
    public static final String STATE_OFF = "Off";

    /**
     * Form state for group checkboxes and radiobuttons and single checkboxes
     * In this state a single checkbox has no value ...
     */
    public static final String STATE_SINGLE = "";

    /**
     * Creates a new PDFForm
     *
     * @param context
     *            the associated PDF context.
     * @param formName
     *            the unique name inside of the document. Will user for the
     *            widget-Record
     * @param widthInPdfPoints
     *            accepts a real number
     * @param heightInPdfPoints
     *            accepts a real number
     * @param adornment
     */
    public PDFForm( PDFContext context, String formName, double widthInPdfPoints, double heightInPdfPoints, Adornment adornment, FontContext fontContext ) {
        // A form has no parent page, so null is passed where PDFPage expects one.
        super( context, null );
        this.widthd = widthInPdfPoints;
        this.heightd = heightInPdfPoints;
        this.stateName = formName;
        this.adornment = adornment;
        this.fontContext = fontContext;
        // 20 twips per point
        widthTwips = (int)( widthInPdfPoints * 20.0 );
        heightTwips = (int)( heightInPdfPoints * 20.0 );
    }

    @Override
    protected void writeInternal( MemoryStream ms ) {
        // write the header
        ms.writeASCII( "<</Type/XObject/Subtype/Form/FormType 1\n" );

        // write the Boundary Box (above the content stream)
        ms.writeASCII( "/BBox[" );
        // The bounding box starts at the origin and ends at the width and height in points,
        // written with 2 fixed decimals.
        ms.writeIntAsString( 0 );
        ms.write( ' ' );
        ms.writeIntAsString( 0 );
        ms.write( ' ' );
        ms.writeDoubleAsString( widthd, DECIMAL_COUNT, IS_NUMBER_OF_DEC_POINTS_FIXED );
        ms.write( ' ' );
        ms.writeDoubleAsString( heightd, DECIMAL_COUNT, IS_NUMBER_OF_DEC_POINTS_FIXED );
        ms.write( ' ' );

        ms.write( ']' );

        // getResources creates the dictionary when it is missing, so in this class this branch is
        // always taken.
        if( getResources() != null ) {
            ms.write( Constants.PAGE_RESOURCES );
            getResources().writeInternal( ms );
        }

        // When there is content, the helper completes the dictionary and appends the stream, and
        // the dictionary end is written only in the other branch. Writing DICT_END here as well
        // would close the dictionary twice.
        if( getContents() != null ) {
            PDFInterActiveUtils.completeDictAndWriteStream( ms, getContents().getInternalData().toByteArray(), getContext().getConfig().isCompression(), getContext().getEncrypter(), getObjectIDInt() );
        } else {
            ms.write( Constants.DICT_END );
        }
    }

    /**
     * Registers an image stream which is referenced within the Form stream.
     * <p>
     * IMPORTANT NOTE: inside the Form stream the Image is referenced by a
     * unique String only. In this Implementation the key which is returned by
     * Image.getKey() is used.
     *
     * @param pdfImage
     *
     */
    @Override
    public void registerImage( PDFImage pdfImage ) {
        // the PDFImage is inserted into the XObject section.
        getXObjectResources().put( pdfImage.getKey(), pdfImage );
    }

    /**
     * Registers an form stream which is referenced within the Form stream.
     * <p>
     * IMPORTANT NOTE: inside the Form stream the sub form is referenced by a
     * unique String only. In this Implementation the name which is returned by
     * getFormName() is used.
     *
     * @param pdfForm
     *            the Form to be added
     */
    public void registerForm( PDFForm pdfForm ) {
        // the PDFForm is inserted into the XObject section.
        getXObjectResources().put( pdfForm.getFormName(), pdfForm );
        // The sub-form is both registered as a named resource and tracked in the list, so callers
        // can visit nested forms through getSubForms.
        subForms.add( pdfForm );
    }

    /**
     * Returns the associated PageParams.
     *
     * @return PageParams associated with this page
     * @see PDFPaintedLayout.PageParams
     */
    public PDFPaintedLayout.PageParams getPageParams() {
        return params;
    }

    /**
     * Set the paramters for this page.
     *
     * @param pageParams
     *            the PageParams
     */
    public void setPageParams( PDFPaintedLayout.PageParams pageParams ) {
        params = pageParams;
    }

    /**
     * Returns the Unique Formname within the Document.
     *
     * @return The unique name of the Form
     */
    public String getFormName() {
        return stateName;
    }

    /**
     * The int value in Twips of the Height of the Form.
     *
     * @return The Height of the Form in Twips
     */
    public int getHeightTwips() {
        return heightTwips;
    }

    /**
     * Draw the AppearanceState of this form at the appopriate position in the
     * content stream of the parent page.
     *
     * @param target
     *            the target layout
     * @param widget
     */
    public void draw( PDFPaintedLayout target, PDFField widget ) {

        // the crop box is the form rectangle
        Rectangle targetCrop = new Rectangle( 0, 0, widthTwips, heightTwips );

        // These are reference comparisons. Only the exact STATE_ON or STATE_OFF constants switch
        // the painter; an equal string built elsewhere leaves the painter state unchanged.
        if( stateName == STATE_ON ) {
            painter.setState( true );
        } else if( stateName == STATE_OFF ) {
            painter.setState( false );
        }

        // setPainter must have been called before draw, because the painter is used here without
        // any check.
        painter.paint( target, targetCrop, adornment, widget, fontContext );

    }

    public void setPainter( IPainter painter ) {
        this.painter = painter;

    }

    @Override
    public PDFDefautDictionary getResources() {
        if( resources == null ) {
            // Resources are created lazily on first access, with an empty Font dictionary, so
            // fonts can be added before anything else is written.
            resources = new PDFDefautDictionary( getContext(), Type.DIRECT );
            // establish dictionary when used as page. sub-groups may have different
            // layout and use may differs.
            resources.put( "Font", getContext().getObjectFactory().createDictionary( true ) );
        }
        return resources;
    }

    public List<PDFForm> getSubForms() {
        return subForms;
    }

    private int widthTwips;

    private int heightTwips;

    private PDFDefautDictionary resources;

    private double widthd;

    private double heightd;

    private static final int DECIMAL_COUNT = 2;

    private static final boolean IS_NUMBER_OF_DEC_POINTS_FIXED = true;

    private PDFPaintedLayout.PageParams params;

    private String stateName;

    private Adornment adornment;

    private List<PDFForm> subForms = new ArrayList<PDFForm>();

    private IPainter painter;

    private FontContext fontContext;
}
