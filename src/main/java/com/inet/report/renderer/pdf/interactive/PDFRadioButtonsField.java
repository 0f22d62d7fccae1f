package com.inet.report.renderer.pdf.interactive;

import com.inet.report.layout.FontContext;
import com.inet.report.layout.FontLayout;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.interactive.painters.RadioButtonPainter;
import com.inet.report.renderer.pdf.model.PDFAnnotation;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFForm;
import com.inet.report.util.MemoryStream;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Radiobuttons.
 *
 */
public class PDFRadioButtonsField extends PDFGroupField
{
    /**
     * One appearance state for on and one for off.
     */
    private static final int STATE_COUNT =  2; //on, off

    /** Diameter of the rb buttons on page (in points) */
    static final int RADIO_BTN_DIAM_PT = 12;

    /**
     * The name counter is static and shared by all groups, so generated names stay unique.
     */
    private static int count;

    private PDFFormCache formCache = new PDFFormCache();

    /**
     * Create a new radio button field.
     * TODO: provide ability to create a selected index instead of always 0.
     * @param context the context
     * @param values the values
     * @param parent the parent
     * @param name the name
     */
    public PDFRadioButtonsField(PDFContext context, String[] values, PDFGroupField parent, String name)
    {
        super(context, values, FieldType.RADIOBUTTONS, name != null ? name : FieldType.RADIOBUTTONS.getFieldName() + count++, PDFFieldPropertiesValue.getDefaultFlags(FieldType.RADIOBUTTONS), parent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attachAnnotations( double left, double top, double width, double height, Adornment adornment, FontContext context )
    {

        //amount of entries
        List fields = getFields();
        int entries = fields != null ? fields.size() : 0;
        // Returning here avoids a division by zero when computing the per-entry height.
        if( entries == 0 )
        {
            return;
        }

        // The cast binds before the multiplication, so the height is truncated to whole points
        // first. For example, 30.9 pt gives 600 twips, not 618.
        int height_twip = (int)height * 20;
        int possibleEntries = getCountOfEntriesThatSlotIntoForm( height_twip, context );

        //TODO: implementation of scrolling for radio buttons
        //there are no scrollbars if required, so the entries that do not fit are dropped.
        if( possibleEntries < entries )
        {
            // The list returned by getFields is live, so entries that do not fit are removed from
            // the child fields themselves.
            fields.subList( possibleEntries, entries ).clear();
            entries = possibleEntries;

            //sanity check
            if( fields.size() != entries )
            {
                throw new IllegalStateException( "--->size<---" );
            }
        }
        //assume equal spread
        double singleFieldHeight = height / entries;
        double bBoxHeight = RADIO_BTN_DIAM_PT;
        double bBoxWidth = RADIO_BTN_DIAM_PT;
        for( int i = 0; i < entries; i++ )
        {
            // The button sits one diameter in from the left edge of the field.
            PDFAnnotation annot = getContext().getObjectFactory().getWidgetAnnot( left + RADIO_BTN_DIAM_PT, top - i*singleFieldHeight - singleFieldHeight/2 - bBoxHeight/2, bBoxWidth, bBoxHeight, adornment, context );
            // Values are indexed in the same order as the child fields. A values array shorter
            // than the child list throws an exception.
            String entryText = getValues()[i];
            PDFAPObject ap = getContext().getObjectFactory().getAPObject( entryText, STATE_COUNT, "N" );
            PDFForm formOn = formCache.getOnForm();
            if( formOn == null )
            {
                formOn = getContext().getObjectFactory().createXForm( "On", bBoxWidth, bBoxHeight, adornment, context );
                formCache.setOnForm( formOn );
            }
            // A new painter is assigned on every iteration, including for the cached form.
            formOn.setPainter( new RadioButtonPainter() );
            PDFForm formOff = formCache.getOffForm();
            if( formOff == null )
            {
                formOff = getContext().getObjectFactory().createXForm( "Off", bBoxWidth, bBoxHeight, adornment, context );
                formCache.setOffForm( formOff );
            }
            formOff.setPainter( new RadioButtonPainter() );

            ap.addForm( formOn );
            ap.addForm( formOff );
            annot.addAppearenceObj( ap );

            // area of the entry text right of the button
            Rectangle2D tt = new Rectangle2D.Double( left + RADIO_BTN_DIAM_PT + RADIO_BTN_DIAM_PT*2, top - i*singleFieldHeight, width - (RADIO_BTN_DIAM_PT*4), singleFieldHeight );
            annot.setCaptionRect( tt );
            ((PDFField)fields.get( i )).setAnnot( annot );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeInternal0( MemoryStream dictStream )
    {
        super.writeInternal0( dictStream );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getArrayNotation()
    {
        // Radio buttons are the kids of this field, so the array is written as /Kids rather than
        // /Fields.
        return CHILDREN_NOTATION_KIDS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean mustDrawBackBox()
    {
        return true;
    }

    /**
     * Get the height of the radiobuttons in twip
     * @param entries the number of entries
     * @param context the context
     * @return the height
     */
    public static int getEntriesHeightTwips(int entries, FontContext context)
    {
        return entries * getButtonHeightTwips(context);
    }

    /**
     * Get the number of entries that fit into the height
     * @param heightTwips the height in twip
     * @param context the context
     * @return the number of entries
     */
    private static int getCountOfEntriesThatSlotIntoForm( int heightTwips, FontContext context )
    {
        // Integer division rounds down, so only entries that fit completely are counted. For
        // example, 700 / 240 gives 2.
        return heightTwips / getButtonHeightTwips( context );
    }

    /**
     * Get the button/entry heigth.
     * @param context the context
     * @return entry height
     */
    private static int getButtonHeightTwips( FontContext context )
    {
        FontLayout l = context.getFontLayout();
        //if the height of the font is less than 12 points, the button is 12 points high.
        return Math.max( l.getAscent() + l.getDescent() + l.getLeading(), RADIO_BTN_DIAM_PT*20 );
    }
}
