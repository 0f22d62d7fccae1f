package com.inet.report;

import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.JFreeChartBuilder;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.ContinuousAreaStyle;
import com.inet.report.chart.plot.ContinuousBarStyle;
import com.inet.report.chart.plot.ContinuousLineStyle;

import java.awt.Color;
import java.awt.Paint;
import java.util.ResourceBundle;

/**
 * Utility methods for charts.
 */
public class DChartUtilities
{

    /**
     * Gets the error message for the given summary field and operation.
     *
     * @param field the field to get the message for
     * @param operation the summary operation
     * @param isFirstField whether the field is the first field of the summary
     * @param chart the chart
     * @param isDate whether the field is checked as a date field
     * @return the message
     */
    public static String createErrorMessageForCheckSummaryField( Field field, int operation, boolean isFirstField,
                                                                 Chart2 chart, boolean isDate )
    {
        if( isDate )
        {
            return TableOperation.checkDateFieldError( field, operation, chart );
        }
        else
        {
            return TableOperation.checkSummaryFieldError( field, operation, isFirstField, chart );
        }
    }

    /**
     * Returns if the second field is required
     *
     * @param operation the operation
     * @return <code>true</code> if it is
     */
    public static boolean isSecondFieldRequired( int operation )
    {
        // True only for operations 10, 11 and 12.
        if( operation == 10 || operation == 11 || operation == 12 )
        {
            return true;
        }
        return false;
    }

    /**
     * Returns if the nth parameter is required
     *
     * @param operation the operation
     * @return <code>true</code> if it is
     */
    public static boolean isNthRequired( int operation )
    {
        if( operation == 15 || operation == 16 || operation == 18 || operation == 14 )
        {
            return true;
        }
        return false;
    }

    /**
     * Generates a dynamic localized name for the summary field in a chart context. Optionally an index is
     * appended to the name.
     *
     * @param chart2 the chart that is used for getting the localization resources and summary operation strings
     * @param field the field which is to be summarized
     * @param operation the summary operation
     * @param nth the n for operations which require it, else the parameter is ignored
     * @param fieldIndex the index of a duplicate field; use 0 if there is no duplicate
     * @param isPercentOfGroup true in case of a summary in relation to a group
     * @return the summary field name
     */
    public static String generateLocalizedSummaryFieldName( Chart2 chart2, Field field, int operation, int nth,
                                                            int fieldIndex, boolean isPercentOfGroup )
    {
        StringBuilder sb = new StringBuilder();
        // Operation 20 gets no operation label or separator, only the field name. For example,
        // label "Sum", field "Amount" and fieldIndex 2 give "Sum <separator> Amount #2".
        if( operation != 20 )
        {
            sb.append( buildOperationLabel( chart2, operation, nth, isPercentOfGroup ) );
            sb.append( " " )
              .append( TableOperation.getMsg( "Sum_Separator", chart2.getLocalizationResources() ) )
              .append( " " );
        }
        sb.append( getFieldName( field ) );
        // Index 0 adds no suffix, so the first of several duplicate fields keeps the plain name.
        if( fieldIndex != 0 )
        {
            sb.append( " #" ).append( fieldIndex );
        }
        return sb.toString();
    }

    /**
     * Helper method which determines the name of the field.
     *
     * @param field the field
     * @return the name of the field
     */
    public static String getFieldName( Field field )
    {
        // Database fields use their column label and all other fields use their ref name. A null
        // field throws NullPointerException.
        if( field instanceof DatabaseField )
        {
            return ((DatabaseField) field).getColumnLabel();
        }
        else
        {
            return field.getRefName();
        }
    }

    /*
     * Returns the localized summary operation name without the field name.
     *
     * @param chart2 the chart that is used for getting the localization resources and summary operation strings
     * @param operation The summary operation.
     * @return the name
     */
    public static String getLocalizedSumName( Chart2 chart2, int operation )
    {
        return buildOperationLabel( chart2, operation, -1, false );
    }

    /**
     * Helper method which creates the label for the summary operation.
     *
     * @param chart2 the chart that is used for getting the localization resources and summary operation strings
     * @param operation the summary operation
     * @param nth the n for operations which require it, a negative value shows a placeholder
     * @param isPercentOfGroup true in case of a summary in relation to a group
     * @return the translated localized operation string
     */
    private static String buildOperationLabel( Chart2 chart2, int operation, int nth, boolean isPercentOfGroup )
    {
        StringBuilder sb = new StringBuilder();

        // The percent prefix comes before the operation text, for example "<PercentOf>
        // <operation>".
        if( isPercentOfGroup )
        {
            sb.append( TableOperation.getMsg( "PercentOf", chart2.getLocalizationResources() ) ).append( ' ' );
        }

        String operationName = SummaryField.getOperationName( operation );
        // Only the four operations accepted by isNthRequired get a message with an argument. All
        // others are looked up as plain keys.
        if( isNthRequired( operation ) )
        {
            // A negative nth puts the literal "x" in the message, which getLocalizedSumName relies
            // on by passing -1.
            if( nth < 0 )
            {
                sb.append( TableOperation.getMessageWithArg( operationName, "x", chart2.getLocalizationResources() ) );
            }
            else
            {
                sb.append(
                    TableOperation.getMessageWithArg( operationName, nth, chart2.getLocalizationResources() ) );
            }
        }
        else
        {
            sb.append( TableOperation.getMsg( operationName, chart2.getLocalizationResources() ) );
        }
        return sb.toString();
    }

    /**
     * Creates an error message if the given field can't be used as group field of the chart.
     *
     * @param groupField the group field
     * @param style the chart style
     * @param chart2 the chart
     * @param groupIndex the index of the group
     * @return the message, or an empty string if no message is needed
     */
    public static String createErrorMessageForCheckGroup( Field groupField, ChartStyle style, Chart2 chart2,
                                                          int groupIndex )
    {
        // summary, special and group fields are never supported as group fields
        if( groupField instanceof SummaryField || groupField instanceof SpecialField
            || groupField instanceof GroupField )
        {
            return TableOperation.getMsg( "NotSupportedGroupFieldType", chart2.getLocalizationResources() );
        }

        // The instance checks above run first, so summary, special and group fields get their own
        // message even when their value type is -1.
        int valueType = groupField.getValueType();

        if( valueType == -1 )
        {
            return TableOperation.getMessageWithArg( "UnknownFieldType", groupField.getRefName(),
                    chart2.getLocalizationResources() );
        }

        // continuous charts, first group of the chart, only allows date/number fields in the group
        if( groupIndex == 0 )
        {
            // Only group index 0 is checked against the style, so groups after the first are never
            // restricted. For the date styles only value types 9, 10 and 15 pass; for the number
            // styles only 6 and 7 pass.
            if( style.equals( ContinuousAreaStyle.AREA_DATE ) || style.equals( ContinuousBarStyle.BAR_DATE )
                || style.equals( ContinuousLineStyle.LINE_DATE ) )
            {
                if( !( valueType == 9 || valueType == 10 || valueType == 15 ) )
                {
                    return TableOperation.getMsg( "ChartSupportsDateOnly", chart2.getLocalizationResources() );
                }
            }
            else if( style.equals( ContinuousAreaStyle.AREA_NUMBER ) || style.equals( ContinuousBarStyle.BAR_NUMBER )
                     || style.equals( ContinuousLineStyle.LINE_NUMBER ) )
            {
                if( !( valueType == 6 || valueType == 7 ) )
                {
                    return TableOperation.getMsg( "ChartSupportsNumberOnly", chart2.getLocalizationResources() );
                }
            }
        }

        // all other cases, no restrictions
        return "";

    }

    /**
     * Returns the AbstractPlot array itself, not a copy made here, so writing into it changes that
     * shared field for every caller.
     */
    public static final Paint[] getDefaultColorSequence()
    {
        return AbstractPlot.DEFAULT_COLOR_SEQUENCE;
    }

    public static final Paint[] getDefaultBlackAndWhiteColorSequence()
    {
        Color[] defaultBlackAndWhiteColorSequence = {new Color( 10, 10, 10 ), Color.lightGray, Color.gray,
            new Color( 220, 220, 220 ), Color.darkGray, new Color( 150, 150, 150 ),
            new Color( 75, 75, 75 ), new Color( 125, 125, 125 ), new Color( 195, 195, 195 ),
            Color.white};
        // The runtime type stays Color[]; storing a Paint that is not a Color into the returned
        // array throws ArrayStoreException. Each call builds a new array of ten grays that are not
        // sorted by brightness.
        return (Paint[]) defaultBlackAndWhiteColorSequence;
    }

    public static final Paint[] getOldChartColorSequence()
    {
        Color[] oldChartColorSequence = {Color.blue, Color.red, Color.yellow, Color.green, Color.cyan,
            Color.magenta, new Color( 128, 64, 0 ), Color.lightGray, new Color( 10, 200, 10 ),
            Color.orange, new Color( 170, 80, 180 ), new Color( 180, 180, 80 ),
            new Color( 64, 128, 128 ), new Color( 220, 40, 90 ), new Color( 10, 10, 10 ),
            Color.pink, new Color( 128, 0, 128 ), new Color( 50, 190, 200 ), Color.gray,
            Color.white, new Color( 105, 150, 100 ), new Color( 10, 10, 200 ),
            new Color( 220, 220, 30 ), new Color( 240, 15, 160 ), new Color( 0, 170, 255 ),
            new Color( 250, 160, 10 ), new Color( 255, 100, 0 ), new Color( 10, 250, 160 ),
            new Color( 100, 170, 170 ), new Color( 180, 90, 80 )};
        return (Paint[]) oldChartColorSequence;
    }

    public static final Paint[] getDefaultRedGradientColorSequence()
    {
        // Twenty entries step from (179,58,58) up to (255,85,85), with about 4 added to the red
        // channel each time. The green and blue sequences mirror this on their own channel.
        Color[] redGradientSequence = {new Color( 179, 58, 58 ), new Color( 183, 59, 59 ),
            new Color( 187, 60, 60 ), new Color( 191, 62, 62 ), new Color( 195, 63, 63 ),
            new Color( 199, 65, 65 ), new Color( 203, 66, 66 ), new Color( 207, 67, 67 ),
            new Color( 211, 69, 69 ), new Color( 215, 70, 70 ), new Color( 219, 72, 72 ),
            new Color( 223, 73, 73 ), new Color( 227, 75, 75 ), new Color( 231, 76, 76 ),
            new Color( 235, 77, 77 ), new Color( 239, 79, 79 ), new Color( 243, 80, 80 ),
            new Color( 247, 82, 82 ), new Color( 251, 83, 83 ), new Color( 255, 85, 85 )};
        return (Paint[]) redGradientSequence;
    }

    public static final Paint[] getDefaultGreenGradientColorSequence()
    {
        Color[] greenGradientSequence = {new Color( 58, 179, 58 ), new Color( 59, 183, 59 ), new Color( 60, 187, 60 ),
            new Color( 62, 191, 62 ), new Color( 63, 195, 63 ), new Color( 65, 199, 65 ), new Color( 66, 203, 66 ),
            new Color( 67, 207, 67 ), new Color( 69, 211, 69 ), new Color( 70, 215, 70 ), new Color( 72, 219, 72 ),
            new Color( 73, 223, 73 ), new Color( 75, 227, 75 ), new Color( 76, 231, 76 ), new Color( 77, 235, 77 ),
            new Color( 79, 239, 79 ), new Color( 80, 243, 80 ), new Color( 82, 247, 82 ), new Color( 83, 251, 83 ),
            new Color( 85, 255, 85 )};
        return (Paint[]) greenGradientSequence;
    }

    public static final Paint[] getDefaultBlueGradientColorSequence()
    {
        Color[] blueGradientColorSequence = {new Color( 58, 58, 179 ), new Color( 59, 59, 183 ),
            new Color( 60, 60, 187 ), new Color( 62, 62, 191 ), new Color( 63, 63, 195 ),
            new Color( 65, 65, 199 ), new Color( 66, 66, 203 ), new Color( 67, 67, 207 ),
            new Color( 69, 69, 211 ), new Color( 70, 70, 215 ), new Color( 72, 72, 219 ),
            new Color( 73, 73, 223 ), new Color( 75, 75, 227 ), new Color( 76, 76, 231 ),
            new Color( 77, 77, 235 ), new Color( 79, 79, 239 ), new Color( 80, 80, 243 ),
            new Color( 82, 82, 247 ), new Color( 83, 83, 251 ), new Color( 85, 85, 255 )};
        return (Paint[]) blueGradientColorSequence;
    }

    public static final Paint[] getDefaultRBGGradientColorSequence()
    {
        // Fifteen entries move in steps of about 24 from red to blue, then to green, and back
        // toward red, so the last entry sits next to the first.
        Color[] rbgGradientSequence = {new Color( 179, 58, 58 ), new Color( 154, 58, 82 ), new Color( 130, 58, 106 ),
            new Color( 106, 58, 130 ), new Color( 82, 58, 154 ), new Color( 58, 58, 179 ), new Color( 58, 82, 154 ),
            new Color( 58, 106, 130 ), new Color( 58, 130, 106 ), new Color( 58, 154, 82 ), new Color( 58, 179, 58 ),
            new Color( 82, 154, 58 ), new Color( 106, 130, 58 ), new Color( 130, 106, 58 ),
            new Color( 154, 82, 58 )};
        return (Paint[]) rbgGradientSequence;
    }

    public static final Paint[] getDefaultFireGradientColorSequence()
    {
        // Thirty entries run from black through red and yellow to white. The red channel rises by
        // 22 per step at first.
        Color[] fireColorSequence = {new Color( 0, 0, 0 ), new Color( 22, 0, 0 ), new Color( 44, 0, 0 ),
            new Color( 66, 0, 0 ), new Color( 88, 0, 0 ), new Color( 110, 0, 0 ), new Color( 132, 0, 0 ),
            new Color( 154, 0, 0 ), new Color( 180, 0, 0 ), new Color( 190, 8, 0 ), new Color( 200, 16, 0 ),
            new Color( 210, 24, 0 ), new Color( 220, 32, 0 ), new Color( 230, 40, 0 ), new Color( 240, 48, 0 ),
            new Color( 255, 60, 0 ), new Color( 255, 87, 0 ), new Color( 255, 114, 0 ), new Color( 255, 141, 0 ),
            new Color( 255, 168, 0 ), new Color( 255, 195, 0 ), new Color( 255, 222, 0 ), new Color( 255, 255, 0 ),
            new Color( 255, 255, 36 ), new Color( 255, 255, 72 ), new Color( 255, 255, 108 ),
            new Color( 255, 255, 144 ), new Color( 255, 255, 180 ), new Color( 255, 255, 216 ),
            new Color( 255, 255, 255 )};

        return (Paint[]) fireColorSequence;
    }

    public static final Paint[] getDefaultInetColorSequence()
    {
        // A new array of four colors is built on each call.
        return new Color[]{new Color( 120, 141, 190 ), new Color( 230, 183, 94 ), new Color( 160, 175, 220 ),
            new Color( 247, 211, 146 )};
    }

    public static String getMsg( String errorkey, ResourceBundle resBundle )
    {
        return TableOperation.getMsg( errorkey, resBundle );
    }


    public static void setAutoTitle( ChartTitle chartTitle, String text )
    {
        JFreeChartBuilder.setAutoTitle( chartTitle, text );
    }


    public static String getTitle( ChartTitle chartTitle )
    {
        return JFreeChartBuilder.getTitle( chartTitle );
    }


    public static com.inet.report.Field getCurrentField( Chart2 chart2 )
    {
        com.inet.report.PromptField field = null;
        // Exceptions are swallowed. If the constructor throws, null is returned; otherwise the
        // field comes back set up only as far as the failing step.
        try
        {
            field = new com.inet.report.PromptField( chart2.getEngine().renderer );
            field.setPromptType( 6 );
            field.setAllowMultipleValues( false );
            field.setDiscreteOrRangeType( 0 );
            Double dblHelp = new Double( -1 );
            field.setPromptValue( dblHelp );
        }
        catch( Exception ex )
        {
            // ignored, the field is returned as far as it was set up
        }
        return field;
    }

    public static String getGroupNameSubtitle( Chart2 chart2, boolean isSample )
    {
        // This assumes the chart sits in a Section whose parent is an Area; any other parent
        // throws ClassCastException.
        Group group = ( (Area) ( (Section) chart2.getParent() ).getParent() ).getGroup();
        Object groupName = "";
        Engine en = chart2.getEngine();
        if( group.getPairType() == 30 && group.getField() != null )
        {
            if( isSample )
            {
                if( ( group.getField() instanceof DatabaseField ) )
                {
                    // In sample mode a database field is shown as "@" plus its column label, while
                    // other fields show only their ref name.
                    groupName = "@";
                }
                groupName = groupName + getFieldName( group.getField() );
            }
            else
            {
                try
                {
                    // A resolve failure leaves groupName as "" and is printed only in debug mode,
                    // so the subtitle silently becomes empty.
                    groupName = en.renderer.getValueResolver().resolve( false, group.getGroupNameField() );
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
        // A resolver may return null, which becomes "". Groups that fail the pair type 30 and
        // non-null field test also return "".
        return groupName == null ? "" : groupName.toString();
    }

    public static boolean isInGroupHeaderFooter( Chart2 chart2 )
    {
        int sectionType = ((Section) chart2.getParent()).getType();
        // True only for section types 5 and 6.
        return sectionType == 5 || sectionType == 6;
    }
}
