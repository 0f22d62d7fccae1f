package com.inet.report;

import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.ContinuousAreaStyle;
import com.inet.report.chart.plot.ContinuousBarStyle;
import com.inet.report.chart.plot.ContinuousLineStyle;

import java.awt.Color;
import java.awt.Paint;
import java.util.ResourceBundle;

/**
 * Utility methods for charts: field checks, localized names, titles and color sequences.
 */
public class DChartUtilities {

    /**
     * Validate the given field for content of the input chart.
     * <p>
     *
     * @param field         The <CODE>Field</CODE> for validation process.
     * @param operationType The operation, which is used by the <CODE>Field</CODE>.<br>
     *                      e.g. sum, count, avg, ... as well as moving sum, moving avg, ...
     * @param attribute     An additional flag passed on to the summary field check.
     * @param chart         The <CODE>Chart2</CODE> to check.
     * @param checkDateOnly If an Date check need to be done; in this case the result description is a date-description.
     * @return If the input <CODE>Field</CODE> is useable with the <CODE>Chart2</CODE>, an empty <CODE>String</CODE>
     * is returned;<br>
     * otherwise an error-descriptions as <CODE>String</CODE> is returned.
     */
    public static String createErrorMessageForCheckSummaryField( Field field, int operationType, boolean attribute,
                                                                 Chart2 chart, boolean checkDateOnly ) {
        // A date check returns the date-specific message, and the summary validation is not run at
        // all.
        if( checkDateOnly ) {
            return ChartMessages.validateDateField( field, operationType, chart );
        }
        return ChartMessages.validateSummaryField( field, operationType, attribute, chart );
    }

    /**
     * If the input operation type requires a second field as additional parameter
     * <p>
     *
     * @param operationType The operation type. See SummaryField details
     * @return If the input type require a second field for this operation.
     */
    public static boolean isSecondFieldRequired( int operationType ) {
        return switch( operationType ) {
            case 10, 11, 12 -> true;
            default -> false;
        };
    }

    /**
     * If the input operation type requires an additional third parameter
     * <p>
     *
     * @param operationType The operation type. See SummaryField details
     * @return If the input type require a third input for this operation.
     */
    public static boolean isNthRequired( int operationType ) {
        return switch( operationType ) {
            case 15, 16, 18, 14 -> true;
            default -> false;
        };
    }

    /**
     * Create the name, which is used inside the chart headers
     * <p>
     *
     * @param chart          The <CODE>Chart2</CODE> as context.
     * @param field          The <CODE>Field</CODE>
     * @param operationType  The operation type (Sum, count, ...) as int; for 20 no operation text is added.
     * @param operationType2 The operand (n) of operations which require one.
     * @param attribute      A number appended as " #" suffix if it is not 0.
     * @param percentOf      If it is a percentage of sum/... or just a (moving-) sum/...
     * @return The Name as <CODE>String</CODE>.
     */
    public static String generateLocalizedSummaryFieldName( Chart2 chart, Field field, int operationType,
                                                            int operationType2, int attribute, boolean percentOf ) {
        StringBuffer result = new StringBuffer();
        // With type 20 the result is the bare field name, without operation text or separator.
        if( operationType!=20 ) {
            result.append( getSummaryOperationText( chart, operationType, operationType2, percentOf ) );
            result.append( ChartMessages.getMessage( "Sum_Separator", chart.getLocalizationResources() ) );
        }
        result.append( getFieldName( field ) );
        // For example, attribute 2 appends " #2". An attribute of 0 adds nothing.
        if( attribute!=0 ) {
            result.append( " #" );
            result.append( attribute );
        }
        return result.toString();
    }

    /**
     * Return the name of the input Field (e.g. @Field1)
     * <p>
     *
     * @param field The <CODE>Field</CODE> to use.
     * @return The Name as <CODE>String</CODE> .
     */
    public static String getFieldName( Field field ) {
        if( field instanceof DatabaseField ) {
            String name = field.getRefName();
            // Only the text after the first dot is kept for database fields. For example,
            // "Customers.Name" gives "Name" and "a.b.c" gives "b.c". A name without a dot is
            // unchanged.
            if( name.indexOf( "." )>-1 ) {
                name = name.substring( name.indexOf( "." )+1 );
            }
            return name;
        }
        return field.getRefName();
    }

    /**
     * Return the localized name of the summary operation.
     * <p>
     *
     * @param chart         The <CODE>Chart2</CODE> to use.
     * @param operationType The operation type (Sum, count, ...) as int.
     * @return The localized name as <CODE>String</CODE>.
     */
    public static String getLocalizedSumName( Chart2 chart, int operationType ) {
        return getSummaryOperationText( chart, operationType, -1, false );
    }

    /**
     * Get the text for the summary operation
     * <p>
     *
     * @param chart         Chart to get the localization resources from
     * @param operationType summary operation
     * @param operandCount  an additional operand for the summary operation, negative if not known
     * @param percentOf     percentage of?
     * @return Text for the operation
     */
    private static String getSummaryOperationText( Chart2 chart, int operationType, int operandCount, boolean percentOf ) {
        StringBuilder result = new StringBuilder();
        if( percentOf ) {
            result.append( ChartMessages.getMessage( "PercentOf",
                    chart.getLocalizationResources() ) ).append( ' ' );
        }
        String operationName = SummaryField.getOperationName( operationType );
        if( isNthRequired( operationType ) ) {
            // A negative operand, as passed by getLocalizedSumName, shows the placeholder "x"
            // instead of a number.
            if( operandCount<0 ) {
                result.append( ChartMessages.getMessageWithArg( operationName, "x",
                        chart.getLocalizationResources() ) );
            } else {
                result.append( ChartMessages.getMessageWithArg( operationName, Integer.valueOf( operandCount ),
                        chart.getLocalizationResources() ) );
            }
        } else {
            result.append( ChartMessages.getMessage( operationName, chart.getLocalizationResources() ) );
        }
        return result.toString();
    }

    /**
     * Check content of the given group-field
     * <p>
     *
     * @param field     The <CODE>Field</CODE> with the content, which should be
     *                  used for the Group.
     * @param chartType The <CODE>ChartStyle</CODE> of the input chart
     * @param chart     The <CODE>Chart2</CODE> object linked to this check
     * @param sortOrder The sort order of the group; the value type is only checked for 0.
     * @return If the input <CODE>Field</CODE> is uses able with the <CODE>Chart2</CODE>,
     * an empty (lenght=0) <CODE>String</CODE> is returned;
     */
    public static String createErrorMessageForCheckGroup( Field field, ChartStyle chartType, Chart2 chart,
                                                          int sortOrder ) {
        // Field kinds are rejected before the value type is read, so these kinds never reach
        // getValueType.
        if( field instanceof SummaryField || field instanceof SpecialField || field instanceof GroupField ) {
            return ChartMessages.getMessage( "NotSupportedGroupFieldType", chart.getLocalizationResources() );
        }
        int contentType = -1;
        try {
            contentType = field.getValueType();
        } catch( ReportException re ) {
            // handled below as unknown type
        }
        // -1 covers both a failed lookup and a value type reported as -1. Either one yields the
        // unknown-type message.
        if( contentType==-1 ) {
            return ChartMessages.getMessageWithArg( "UnknownFieldType", field.getRefName(),
                    chart.getLocalizationResources() );
        }
        // A sort order other than 0 skips the chart-style type restriction entirely.
        if( sortOrder==0 ) {
            // With sort order 0, date-style continuous charts accept only value types 9, 10 and
            // 15, and number-style ones only 6 and 7. Other styles accept any known type.
            if( chartType.equals( ContinuousAreaStyle.AREA_DATE )
                    || chartType.equals( ContinuousBarStyle.BAR_DATE )
                    || chartType.equals( ContinuousLineStyle.LINE_DATE ) ) {
                if( contentType!=9&&contentType!=10&&contentType!=15 ) {
                    return ChartMessages.getMessage( "ChartSupportsDateOnly", chart.getLocalizationResources() );
                }
            } else if( (chartType.equals( ContinuousAreaStyle.AREA_NUMBER )
                    || chartType.equals( ContinuousBarStyle.BAR_NUMBER )
                    || chartType.equals( ContinuousLineStyle.LINE_NUMBER ))
                    && contentType!=6&&contentType!=7 ) {
                return ChartMessages.getMessage( "ChartSupportsNumberOnly", chart.getLocalizationResources() );
            }
        }
        // An empty string means the field is accepted.
        return "";
    }

    /**
     * Get the default color sequence for chart series
     * <p>
     *
     * @return the default color sequence for chart series
     */
    public static final Paint[] getDefaultColorSequence() {
        // The array held by AbstractPlot is returned directly. This method makes no copy, so
        // changes to it affect that shared field.
        return AbstractPlot.DEFAULT_COLOR_SEQUENCE;
    }

    /**
     * Get the default black and white color sequence for chart
     * <p>
     *
     * @return the default color sequence for chart
     */
    public static final Paint[] getDefaultBlackAndWhiteColorSequence() {
        // Every call builds a new array, so callers may change the result without affecting other
        // callers. This holds for all sequences below.
        Color[] defaultColorSequence = new Color[]{
                new Color( 10, 10, 10 ), Color.lightGray, Color.gray, new Color( 220, 220, 220 ), Color.darkGray,
                new Color( 150, 150, 150 ), new Color( 75, 75, 75 ), new Color( 125, 125, 125 ), new Color( 195, 195, 195 ),
                Color.white
        };
        return defaultColorSequence;
    }

    /**
     * Get the old default color sequence for chart series
     * <p>
     *
     * @return the default color sequence for chart series
     */
    public static final Paint[] getOldChartColorSequence() {
        Color[] defaultColorSequence = new Color[]{
                Color.blue, Color.red, Color.yellow, Color.green, Color.cyan, Color.magenta,
                new Color( 128, 64, 0 ), Color.lightGray, new Color( 10, 200, 10 ), Color.orange,
                new Color( 170, 80, 180 ), new Color( 180, 180, 80 ), new Color( 64, 128, 128 ), new Color( 220, 40, 90 ),
                new Color( 10, 10, 10 ), Color.pink, new Color( 128, 0, 128 ), new Color( 50, 190, 200 ),
                Color.gray, Color.white, new Color( 105, 150, 100 ), new Color( 10, 10, 200 ), new Color( 220, 220, 30 ),
                new Color( 240, 15, 160 ), new Color( 0, 170, 255 ), new Color( 250, 160, 10 ), new Color( 255, 100, 0 ),
                new Color( 10, 250, 160 ), new Color( 100, 170, 170 ), new Color( 180, 90, 80 )
        };
        return defaultColorSequence;
    }

    /**
     * Default gradient color sequence with red only colors
     * <p>
     */
    public static final Paint[] getDefaultRedGradientColorSequence() {
        // There are 20 steps. Red rises from 179 to 255 by about 4 per step, while green and blue
        // rise from 58 to 85.
        Color[] defaultSequence = new Color[]{
                new Color( 179, 58, 58 ), new Color( 183, 59, 59 ), new Color( 187, 60, 60 ),
                new Color( 191, 62, 62 ), new Color( 195, 63, 63 ), new Color( 199, 65, 65 ), new Color( 203, 66, 66 ),
                new Color( 207, 67, 67 ), new Color( 211, 69, 69 ), new Color( 215, 70, 70 ), new Color( 219, 72, 72 ),
                new Color( 223, 73, 73 ), new Color( 227, 75, 75 ), new Color( 231, 76, 76 ), new Color( 235, 77, 77 ),
                new Color( 239, 79, 79 ), new Color( 243, 80, 80 ), new Color( 247, 82, 82 ), new Color( 251, 83, 83 ),
                new Color( 255, 85, 85 )
        };
        return defaultSequence;
    }

    /**
     * Default gradient color sequence with green only colors
     * <p>
     */
    public static final Paint[] getDefaultGreenGradientColorSequence() {
        Color[] defaultSequence = new Color[]{
                new Color( 58, 179, 58 ), new Color( 59, 183, 59 ), new Color( 60, 187, 60 ),
                new Color( 62, 191, 62 ), new Color( 63, 195, 63 ), new Color( 65, 199, 65 ), new Color( 66, 203, 66 ),
                new Color( 67, 207, 67 ), new Color( 69, 211, 69 ), new Color( 70, 215, 70 ), new Color( 72, 219, 72 ),
                new Color( 73, 223, 73 ), new Color( 75, 227, 75 ), new Color( 76, 231, 76 ), new Color( 77, 235, 77 ),
                new Color( 79, 239, 79 ), new Color( 80, 243, 80 ), new Color( 82, 247, 82 ), new Color( 83, 251, 83 ),
                new Color( 85, 255, 85 )
        };
        return defaultSequence;
    }

    /**
     * Default gradient color sequence with blue only colors
     * <p>
     */
    public static final Paint[] getDefaultBlueGradientColorSequence() {
        Color[] defaultSequence = new Color[]{
                new Color( 58, 58, 179 ), new Color( 59, 59, 183 ), new Color( 60, 60, 187 ),
                new Color( 62, 62, 191 ), new Color( 63, 63, 195 ), new Color( 65, 65, 199 ), new Color( 66, 66, 203 ),
                new Color( 67, 67, 207 ), new Color( 69, 69, 211 ), new Color( 70, 70, 215 ), new Color( 72, 72, 219 ),
                new Color( 73, 73, 223 ), new Color( 75, 75, 227 ), new Color( 76, 76, 231 ), new Color( 77, 77, 235 ),
                new Color( 79, 79, 239 ), new Color( 80, 80, 243 ), new Color( 82, 82, 247 ), new Color( 83, 83, 251 ),
                new Color( 85, 85, 255 )
        };
        return defaultSequence;
    }

    /**
     * Default gradient color sequence from red over blue and green back towards red
     * <p>
     */
    public static final Paint[] getDefaultRBGGradientColorSequence() {
        // There are 15 entries moving about 24 per step. Red falls to blue by index 5, blue turns
        // to green by index 10, and then the sequence heads back toward red without repeating the
        // first color.
        Color[] defaultSequence = new Color[]{
                new Color( 179, 58, 58 ), new Color( 154, 58, 82 ), new Color( 130, 58, 106 ),
                new Color( 106, 58, 130 ), new Color( 82, 58, 154 ), new Color( 58, 58, 179 ), new Color( 58, 82, 154 ),
                new Color( 58, 106, 130 ), new Color( 58, 130, 106 ), new Color( 58, 154, 82 ), new Color( 58, 179, 58 ),
                new Color( 82, 154, 58 ), new Color( 106, 130, 58 ), new Color( 130, 106, 58 ), new Color( 154, 82, 58 )
        };
        return defaultSequence;
    }

    /**
     * Default fire gradient color sequence from black over red and yellow to white
     * <p>
     */
    public static final Paint[] getDefaultFireGradientColorSequence() {
        // There are 30 entries. Red rises first, reaching 180 at index 8, then green up to 255 at
        // index 22, then blue up to white at index 29.
        Color[] defaultSequence = new Color[]{
                new Color( 0, 0, 0 ), new Color( 22, 0, 0 ), new Color( 44, 0, 0 ), new Color( 66, 0, 0 ),
                new Color( 88, 0, 0 ), new Color( 110, 0, 0 ), new Color( 132, 0, 0 ), new Color( 154, 0, 0 ),
                new Color( 180, 0, 0 ), new Color( 190, 8, 0 ), new Color( 200, 16, 0 ), new Color( 210, 24, 0 ),
                new Color( 220, 32, 0 ), new Color( 230, 40, 0 ), new Color( 240, 48, 0 ), new Color( 255, 60, 0 ),
                new Color( 255, 87, 0 ), new Color( 255, 114, 0 ), new Color( 255, 141, 0 ), new Color( 255, 168, 0 ),
                new Color( 255, 195, 0 ), new Color( 255, 222, 0 ), new Color( 255, 255, 0 ), new Color( 255, 255, 36 ),
                new Color( 255, 255, 72 ), new Color( 255, 255, 108 ), new Color( 255, 255, 144 ), new Color( 255, 255, 180 ),
                new Color( 255, 255, 216 ), new Color( 255, 255, 255 )
        };
        return defaultSequence;
    }

    /**
     * Default gradient color sequence with inet colors
     * <p>
     */
    public static final Paint[] getDefaultInetColorSequence() {
        Color[] defaultSequence = new Color[]{ new Color( 120, 141, 190 ), new Color( 230, 183, 94 ), new Color( 160, 175, 220 ), new Color( 247, 211, 146 ) };
        return defaultSequence;
    }

    /**
     * Get the message to the keys
     * <p>
     *
     * @param key     to get
     * @param bundles list of resource
     * @return A <CODE>String</CODE> message.
     */
    public static String getMsg( String key, ResourceBundle bundles ) {
        return ChartMessages.getMessage( key, bundles );
    }

    /**
     * set automatic title
     *
     * @param title the title to set
     * @param text  the automatic text to set
     */
    public static void setAutoTitle( ChartTitle title, String text ) {
        com.inet.report.chart.ChartBuilder.setTitleText( title, text );
    }

    /**
     * @return the automatic text of the title
     * @param title get a automatic text
     */
    public static String getTitle( ChartTitle title ) {
        return com.inet.report.chart.ChartBuilder.getTitleText( title );
    }

    /**
     * return field must be checked if you want to use a correct automatic title
     * <p>
     *
     * @param chart Chart2 to check
     * @return field must be checked if you want to use a correct automatic title, or null if it can not be created
     * @see #getGroupNameSubtitle
     */
    public static Field getCurrentField( Chart2 chart ) {
        PromptField pf = null;
        // If the constructor throws, null is returned. If a later setter throws, the field is
        // returned with only the settings applied before it.
        try {
            pf = new PromptField( chart.getEngine().engineState );
            pf.setPromptType( 6 );
            pf.setAllowMultipleValues( false );
            pf.setDiscreteOrRangeType( 0 );
            pf.setPromptValue( new Double( -1 ) );
        } catch( Exception e ) {
            // the field is not available
        }
        return pf;
    }

    /**
     * if the report has a group-header you can get the current group name
     * or a formula for diagram titles
     * <p>
     *
     * @param chart    Chart2 to use
     * @param asFormla used for diagram titles
     * @return the possibility to get the group name
     */
    public static String getGroupNameSubtitle( Chart2 chart, boolean asFormla ) {
        // This assumes the chart's parent is a Section whose parent is an Area. Any other parent
        // fails with a ClassCastException.
        Group group = ((Area)((Section)chart.getParent()).getParent()).getAreaGroup();
        Object result = "";
        Engine engine = chart.getEngine();
        // Only group type 30 with a field produces text. Every other group gives an empty string.
        if( group.getGroupType()==30&&group.getField()!=null ) {
            if( asFormla ) {
                // Only database fields get the "@" prefix, for example "@Name". Other fields use
                // their reference name as is.
                if( group.getField() instanceof DatabaseField ) {
                    result = "@";
                }
                result = result + getFieldName( group.getField() );
            } else {
                try {
                    // If reading the value fails, the result stays empty and the stack trace is
                    // printed only in debug mode.
                    result = engine.engineState.getFieldValue( false, group.getGroupNameField() );
                } catch( ReportException e ) {
                    if( BaseUtils.isDebugEnabled() ) {
                        BaseUtils.printStackTrace( e );
                    }
                }
            }
        }
        // A null field value is returned as an empty string instead of "null".
        if( result==null ) {
            return "";
        }
        return result.toString();
    }

    /**
     * Returns whether the chart is placed in a group header or group footer section.
     * <p>
     *
     * @param chart Chart2 to use
     * @return true if the section of the chart is a group header or footer
     */
    public static boolean isInGroupHeaderFooter( Chart2 chart ) {
        // This assumes the chart's parent is a Section. Only types 5 and 6 count.
        int type = ((Section)chart.getParent()).getType();
        return type==5||type==6;
    }


}
