package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.FormattedFieldVO;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportProperties;
import com.inet.report.Section;
import com.inet.report.i18n.ErrorCode;

import java.util.HashMap;
import java.util.List;

/**
 * A LabelElementBuilder creates and arranges the label elements based on an element as a template.
 */
public class LabelElementBuilder
{
    private HashMap<String, Element> formatProperties;

    /**
     * Creates a LabelElementBuilder.
     * It needs the properties that are necessary to format the elements after a copy of a template element.
     * 
     * @param formatProperties the format properties needed to format the particular element
     */
    public LabelElementBuilder( HashMap<String, Element> formatProperties )
    {
        if( formatProperties == null )
        {
            throw new IllegalArgumentException( "Parameter 'formatProperties' is null." );
        }
        this.formatProperties = formatProperties;
    }

    /**
     * Adds elements on base of a template that is given as the specified {@link FieldElement}.
     * 
     * @param formattedFields elements that will be added to a copy of the template element.
     * @param tmplField the template element for the new elements.
     * @throws ReportException exception
     */
    public void layoutLabels( List<FormattedFieldVO> formattedFields, List<FieldElement> tmplField )
            throws ReportException
    {
        // Only the first template element is used; an empty list throws IndexOutOfBoundsException
        // before any check runs.
        FieldElement tmplElement = tmplField.get( 0 );
        Engine engine = tmplElement.getEngine();

        //check whether the template elements contains a suitable with and height
        if( tmplElement.getWidth() == 0 || tmplElement.getHeight() == 0 )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.mailingLabelsZeroWidthHeight,
                                                                tmplElement.paramString() );
        }

        //check whether the label height is suitable
        ReportProperties props = engine.getReportProperties();
        if( props.getLabelHeight() <= 0 )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.mailingLabelsZeroMailingLabelHeight );
        }

        //do some calculation to get the correct position and counts to fill a mailing label line
        Object copiedElement = tmplElement.copy();
        Section section = (Section)tmplElement.getParent();
        // The vertical step per field includes the template's top offset, so a template at y=60
        // with height 240 advances 300 per row.
        int labelHeight = tmplElement.getY() + tmplElement.getHeight();
        int repeats = 1;
        // Repeating in columns is needed only when all fields stacked vertically do not fit into
        // the label height, e.g. 4 fields × 300 = 1200 against a label height of 1000.
        if( ( props.getLabelHeight() / ( (double)formattedFields.size() * labelHeight ) ) < 1 )
        {
            // Rows that fit into one label; integer division, so 1000 / 300 gives 3.
            int perPage = props.getLabelHeight() / labelHeight;
            // Columns needed to place every field, e.g. ceil(4 / 3) = 2; if perPage is 0 this
            // divides by zero as a double and the cast yields Integer.MAX_VALUE.
            repeats = (int)Math.ceil( (double)formattedFields.size() / (double)perPage );
        }
        // The label width is split evenly between the columns, less the template's left offset,
        // e.g. 4000 / 2 - 100 = 1900.
        int labelWidth = props.getLabelWidth() / repeats - tmplElement.getX();
        // Fields narrower than 100 cannot be laid out, so the whole operation is rejected before
        // any element is added.
        if( repeats == 0 || labelWidth < 100 )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.mailingLabelsSmallMailingLabelWidthHeight );
        }
        int i = -1;
        int j = -1;
        for( int count = 0; count < formattedFields.size(); count++ )
        {
            // i is the column and j is the row; with one column the fields go down the rows,
            // otherwise the first field starts column 0 of row 0.
            if( count == 0 )
            {
                if( repeats == 1 )
                {
                    i = 0;
                    j++;
                }
                else
                {
                    i++;
                    j = 0;
                }
            }
            else if( count % repeats == 0 )
            {
                i = 0;
                j++;
            }
            else
            {
                i++;
            }
            FieldVO fieldVO = formattedFields.get( count ).getField();
            Element el = null;
            Field field = PageHandlerUtilities.getField( engine, fieldVO );
            // Value type 7 gets a database picture instead of a pasted copy of the template, so
            // the template's formatting is not applied to it.
            if( fieldVO.getValueType() == 7 )
            {
                el = section.addDatabasePicture( field, 0, 0, 100, 100 );
                el.setHeight( tmplElement.getHeight() );
            }
            else
            {
                el = section.pasteElement( copiedElement );
                el.setField( field );
                FormatHelper.applyFormat( el, formattedFields.get( count ).getFormat(),
                                          formatProperties.get( field.getName() ) );
            }

            el.setWidth( labelWidth );
            // Each column is shifted by the column width plus the left offset, so the gap between
            // columns equals the template's X.
            el.setX( i * ( tmplElement.getX() + labelWidth ) + tmplElement.getX() );
            el.setY( j * labelHeight + tmplElement.getY() );
        }
        //remove the template element
        ( (Section)tmplElement.getParent() ).remove( tmplElement );
    }
}
