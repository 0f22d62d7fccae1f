package com.inet.report;

import java.awt.Color;
import java.awt.Paint;

/**
 * Label and palette helpers for charts.
 */
public class ChartLabelUtils
{
    /**
     * Engine mode uses the engine label, which takes no withFormula flag, so that argument only
     * counts when enginemode is false.
     */
    public static String getFieldLabel( Field field, int summaryOperation, boolean withFormula,
                                        Chart2 chart, boolean enginemode )
    {
        if( enginemode )
        {
            return ChartUtils.getEngineFieldLabel( field, summaryOperation, chart );
        }
        else
        {
            return ChartUtils.getFieldLabel( field, summaryOperation, withFormula, chart );
        }
    }

    public static boolean isPercentOperation( int operation )
    {
        // Operations 10, 11 and 12 are the ones treated as percentage operations.
        return operation == 10 || operation == 11 || operation == 12;
    }

    public static boolean needsOperationParameter( int operation )
    {
        // For these operations the label formats in a parameter; see getOperationLabel.
        return operation == 15 || operation == 16 || operation == 18
                || operation == 14;
    }

    /**
     * Returns the summary field label for the chart
     *
     * @param chart the chart
     * @param field the summary field
     * @param operation the summary operation of the field
     * @param secondarySummaryOperation the second operand of the summary operation for field
     * @param duplicateSummaryCount number appended to the label if not 0
     * @param withpercentOf adds the operation on a operation if the summary field has set s valid percent of operation
     *
     * @return the label
     */
    public static String getSummaryFieldLabel( Chart2 chart, Field field, int operation, int secondarySummaryOperation, int duplicateSummaryCount,
                                        boolean withpercentOf )
    {
        StringBuilder b = new StringBuilder();
        // For operation 20 no operation prefix or separator is written, only the field name.
        if( operation != 20 )
        {
            b.append( getOperationLabel( chart, operation, secondarySummaryOperation, withpercentOf ) );
            b.append( " " ).append( ChartUtils.getLocalizedText( "Sum_Separator", chart.getLocalizationResources() ) ).append( " " );
        }
        b.append( getFieldDisplayName( field ) );
        // Keeps labels apart when the same summary occurs more than once; for example a count of 2
        // gives "... #2", while 0 adds nothing.
        if( duplicateSummaryCount != 0 )
        {
            b.append( " #" );
            b.append( duplicateSummaryCount );
        }
        return b.toString();
    }

    public static String getFieldDisplayName( Field field )
    {
        // Database fields show their column label; any other field shows its reference name.
        if( field instanceof DatabaseField )
        {
            return ( ( DatabaseField )field ).getColumnLabel();
        }
        else
        {
            return field.getRefName();
        }
    }

    private static String getOperationLabel( Chart2 chart, int operation, int secondarySummaryOperation, boolean withpercentOf )
    {
        StringBuilder b = new StringBuilder();

        if( withpercentOf )
        {
            b.append( ChartUtils.getLocalizedText( "PercentOf", chart.getLocalizationResources() ) ).append( ' ' );
        }
        String opR = SummaryField.getOperationName( operation );
        if( needsOperationParameter( operation ) )
        {
            // A negative parameter is shown as the placeholder "x" instead of a number.
            if( secondarySummaryOperation < 0 )
            {
                b.append( ChartUtils.formatLocalizedText( opR, "x", chart.getLocalizationResources() ) );
            }
            else
            {
                b.append( ChartUtils.formatLocalizedText( opR, Integer.valueOf( secondarySummaryOperation ), chart.getLocalizationResources() ) );
            }
        }
        else
        {
            b.append( ChartUtils.getLocalizedText( opR, chart.getLocalizationResources() ) );
        }

        return b.toString();
    }

    public static final Paint[] getChartPalette()
    {
        // A fresh array is built on each call, so callers may change it without touching other
        // callers.
        return new Color[] { new Color( 10, 10, 10 ), //Black
                             Color.lightGray,
                             Color.gray,
                             new Color( 220, 220, 220 ), //Off White
                             Color.darkGray,
                             new Color( 150, 150, 150 ), //Flat Light
                             new Color( 75, 75, 75 ), //Flat Dark
                             new Color( 125, 125, 125 ), //Flat Mid
                             new Color( 195, 195, 195 ), //Light
                             Color.white };
    }

    /**
     * Returns the current group's group text
     *
     * @param chart to get area from
     * @param fieldLabel true to return a reference to the group field instead of the evaluated group name
     * @return chart group name by a field reference (if using a field)
     */
    public static String getGroupValueText( Chart2 chart, boolean fieldLabel )
    {
        // Assumes the chart sits in a Section whose parent is an Area; any other parent makes the
        // cast throw ClassCastException.
        Area area = ( Area )( ( Section )chart.getParent() ).getParent();
        Group group = area.getGroup();
        Object groupName = "";
        Engine engine = chart.getEngine();
        // A text is built only for grouping type 30 with a field set; otherwise the result is the
        // empty string.
        if( group.getGroupingType() == 30 && group.getField() != null )
        {
            if( fieldLabel )
            {
                if( group.getField() instanceof DatabaseField )
                {
                    // Database fields get an "@" prefix in front of the field name.
                    groupName = "@"; //$NON-NLS-1$
                }
                groupName = groupName + getFieldDisplayName( group.getField() );
            }
            else
            {
                try
                {
                    // If evaluation fails, the name stays "" and the error is printed only in
                    // debug mode.
                    groupName = engine.controller.getEvaluator().evaluate( false, group.getGroupNameField() );
                }
                catch( ReportException e )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.printStackTrace( e );
                    }
                }
            }
        }
        // The evaluator may return null, which is turned into the empty string.
        if( groupName == null )
        {
            return ""; //$NON-NLS-1$
        }
        return groupName.toString();
    }

    /**
     * @param chart
     * @return true, if the chart has been found in a section of type 5 or 6 (group header or footer)
     */
    public static boolean isGroupSection( Chart2 chart )
    {
        int sectionType = ( ( Section )chart.getParent() ).getType();
        // Section types 5 and 6 are the group header and group footer.
        return sectionType == 5 || sectionType == 6;
    }
}
