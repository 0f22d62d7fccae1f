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
 * <p>
 * Create a list of labels.
 */
public class MailingLabelLayout
{
    /**
     * The smallest cell width left after subtracting the template's x offset.
     */
    private static final int MIN_WIDTH = 100;

    private HashMap<String, Element> formatProperties;

    /**
     * Creates the layout.
     *
     * @param formatProperties The elements holding the format properties of the mailing labels, by field name.
     */
    public MailingLabelLayout( HashMap<String, Element> formatProperties )
    {
        if( formatProperties == null )
        {
            throw new IllegalArgumentException( "Parameter 'formatProperties' is null." );
        }
        this.formatProperties = formatProperties;

    }

    /**
     * Layout mailing labels from a given set of {@link FieldElement} objects.
     * <p>
     *
     * @param selectedFields The field to write
     * @param labelElements The {@link FieldElement} objects on which the user settings will be based
     * @throws ReportException Thrown if one or more of the {@link FieldElement} objects in the labelCells parameter has
     *             a width or height of zero or if the height of the mailing label is zero. Also thrown is the width of
     *             the mailing label minus the width of the cells is less than {@value #MIN_WIDTH} since the cells
     *             cannot be less than 100 wide.
     */
    public void layoutLabels( List<FormattedFieldVO> selectedFields, List<FieldElement> labelElements )
            throws ReportException
    {
        // The first element is the template; an empty list throws IndexOutOfBoundsException.
        FieldElement labelCell = labelElements.get( 0 );

        Engine engine = labelCell.getEngine();
        if( labelCell.getWidth() == 0 || labelCell.getHeight() == 0 )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.mailingLabelsZeroWidthHeight, labelCell.paramString() );
        }

        ReportProperties reportProperties = engine.getReportProperties();
        if( reportProperties.getLabelHeight() <= 0 )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.mailingLabelsZeroMailingLabelHeight );
        }

        // We hold a "copy" template, copy for each element later
        Object copySource = labelCell.copy();

        Section section = (Section)labelCell.getParent();
        int labelLocationHeight = labelCell.getY() + labelCell.getHeight();

        // The ratio of label height to the height all fields need stacked in one column. Below 1
        // they don't fit, so the number of columns is the field count divided by the rows that
        // fit, rounded up. E.g. label height 1000, cell bottom 250, 6 fields: 4 rows fit, so 2
        // columns.
        double needLeftLen = reportProperties.getLabelHeight() / ((double)selectedFields.size() * labelLocationHeight);
        int max_elementsCount;
        if( needLeftLen < 1.0 )
        {
            max_elementsCount = ( reportProperties.getLabelHeight() / labelLocationHeight );
            needLeftLen = (int)Math.ceil( (double)selectedFields.size() / max_elementsCount );
        }
        else
        {
            needLeftLen = 1;
        }

        // Each column gets an equal share of the label width minus the left offset, e.g. width
        // 3000, 2 columns, x 50 gives 1450.
        int labelWidth = ( reportProperties.getLabelWidth() / (int)needLeftLen ) - labelCell.getX();
        // Zero columns happens when not even one row fits.
        if( needLeftLen == 0 || labelWidth < MIN_WIDTH )
        {
            throw ReportExceptionFactory
                    .createReportException( ErrorCode.mailingLabelsSmallMailingLabelWidthHeight );
        }

        int currentRow = -1;
        int currentCol = -1;
        for( int i = 0; i < selectedFields.size(); i++ )
        {
            if( i == 0 )
            {
                if( needLeftLen == 1 )
                {
                    currentCol = 0;
                    currentRow++;
                }
                else
                {
                    currentCol++;
                    currentRow = 0;
                }
            }
            else
            {
                // Fields fill row by row across the columns: with 2 columns, fields 0 and 1 share
                // row 0 and field 2 starts row 1.
                if( i % needLeftLen == 0 )
                {
                    currentCol = 0;
                    currentRow++;
                }
                else
                {
                    currentCol++;
                }
            }
            FieldVO fieldVO = selectedFields.get( i ).getField();
            Element element = null;
            Field field = PageHandlerUtilities.getField( engine, fieldVO );
            // Fields of value type 7 get a database picture element instead of a copy of the
            // template, so no format is applied.
            if( fieldVO.getValueType() == 7 )
            {
                // picture fields get a new database picture element,
                // bounds and height are set afterwards
                element = section.addDatabasePicture( field, 0, 0, 100, 100 );
                element.setHeight( labelCell.getHeight() );
            }
            else
            {
                element = section.pasteElement( copySource );
                element.setField( field );
                // set the format
                ReportElementUtils.applyFormat( (FieldElement)element, selectedFields.get( i ).getFormat(),
                                                formatProperties.get( field.getName() ) );
            }

            element.setWidth( labelWidth );
            // Columns repeat every x+width, so the left offset also serves as the gap between
            // columns.
            element.setX( ( currentCol * ( labelCell.getX() + labelWidth ) ) + labelCell.getX() );
            element.setY( ( currentRow * labelLocationHeight ) + labelCell.getY() );
        }

        // delete the template element
        ((Section)labelCell.getParent()).remove( labelCell );
    }
}
