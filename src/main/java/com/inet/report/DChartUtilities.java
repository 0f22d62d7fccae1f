package com.inet.report;

import com.inet.http.servlet.ClientLocale;
import com.inet.report.chart.ChartRenderer;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.ContinuousAreaStyle;
import com.inet.report.chart.plot.ContinuousBarStyle;
import com.inet.report.chart.plot.ContinuousLineStyle;

import java.awt.Color;
import java.awt.Paint;
import java.util.ListResourceBundle;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Utilities and helper methods for charts.
 */
public class DChartUtilities {

    /**
     * Checks the value type and operation of a summary field.
     * 
     * @param theField1 the first field to be checked
     * @param operation the operation to be checked
     * @param ignoreFilteringForFirstField passed to the check for a number axis
     * @param chart the chart
     * @param dateAxis true to check for a date axis, false to check for a number axis
     * @return the error message of the check
     */
    public static String createErrorMessageForCheckSummaryField( Field theField1, int operation, boolean ignoreFilteringForFirstField, Chart2 chart, boolean dateAxis ) {
        // Date axes and number axes use different checks. The number axis check alone receives the
        // filtering flag.
        Field field1 = theField1;
        if( dateAxis ) {
            return ChartUtils.checkSummaryFieldValueTypeAndOperationForDateAxis( field1, operation, chart );
        }
        return ChartUtils.checkSummaryFieldValueTypeAndOperationForNumberAxis( field1, operation,
                ignoreFilteringForFirstField, chart );
    }

    /**
     * Checks whether the operation needs a second field.
     * 
     * @param operation the operation
     * @return true if a second field is required, false otherwise
     */
    public static boolean isSecondFieldRequired( int operation ) {
        // Only operations 10, 11 and 12 need a second field.
        if( operation != 10 && operation != 11 && operation != 12 ) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether the operation needs an N.
     * 
     * @param operation the operation
     * @return true if an N is required, false otherwise
     */
    public static boolean isNthRequired( int operation ) {
        // Only operations 14, 15, 16 and 18 take an N; getLocalizedSumName uses this to choose the
        // message form.
        if( operation != 15 && operation != 16 && operation != 18 && operation != 14 ) {
            return false;
        }
        return true;
    }

    /**
     * Generates a localized name of a summary field.
     * 
     * @param chart the chart for which to create the name
     * @param field the field for which to create the name
     * @param operation the operation to be used in the name.
     * @param n only used for operations that require an n
     * @param index the summary field index with the same property
     * @param percent (% of ...) summary (e.g. Avg over x)
     * @return the name
     */
    public static String generateLocalizedSummaryFieldName( Chart2 chart, Field field, int operation, int n, int index, boolean percent ) {
        // Operation 20 gets no operation prefix or separator, only the field name.
        StringBuilder builder = new StringBuilder();
        if( operation != 20 ) {
            builder.append( getLocalizedSumName( chart.getLocalizationResources(), operation, n, percent ) );
            builder.append( " " ).append( ChartUtils.getMsg( "Sum_Separator", chart.getLocalizationResources() ) ).append(
                " " );
        }
        builder.append( getFieldName( field ) );
        // Index 0 adds no suffix. For example, index 2 on field Sales gives "... Sales #2".
        if( index != 0 ) {
            builder.append( " #" );
            builder.append( index );
        }
        return builder.toString();
    }

    /**
     * Generates a localized name of a summary over a column without a chart, in the language of the current client.
     *
     * @param columnName the name of the column
     * @param operation the operation to be used in the name.
     * @param n only used for operations that require an n
     * @param index the summary field index with the same property
     * @param percent (% of ...) summary (e.g. Avg over x)
     * @return the name
     */
    public static String generateLocalizedSummaryFieldName( String columnName, int operation, int n, int index, boolean percent ) {
        ResourceBundle rb;
        try {
            rb = ResourceBundle.getBundle( "com.inet.report.chart.LanguageResources", ClientLocale.getThreadLocale() );
        } catch( MissingResourceException e ) {
            // no chart texts: an empty bundle, so ChartUtils.getMsg shows $key$ as for a chart
            rb = new ListResourceBundle() {
                @Override
                protected Object[][] getContents() {
                    return new Object[0][];
                }
            };
        }
        StringBuilder builder = new StringBuilder();
        if( operation != 20 ) {
            builder.append( getLocalizedSumName( rb, operation, n, percent ) );
            builder.append( " " ).append( ChartUtils.getMsg( "Sum_Separator", rb ) ).append( " " );
        }
        builder.append( columnName );
        if( index != 0 ) {
            builder.append( " #" ).append( index );
        }
        return builder.toString();
    }

    /**
     * Database fields are named by column label, all other fields by reference name.
     */
    public static String getFieldName( Field field ) {
        if( field instanceof DatabaseField ) {
            return ( (DatabaseField)field ).getColumnLabel();
        }
        return field.getRefName();
    }

    /**
     * Internal method to resolve the sum name
     *
     * @param chart a chart
     * @param summaryFieldOperation a ReportConstants value
     * @return the name
     */
    public static String getLocalizedSumName( Chart2 chart, int summaryFieldOperation ) {
        // Passes n = -1 so that N-based operations show the placeholder "x" instead of a number.
        return getLocalizedSumName( chart.getLocalizationResources(), summaryFieldOperation, -1, false );
    }

    /**
     * Internal method to resolve the sum name
     *
     * @param rb the chart texts
     * @param operation a ReportConstants value
     * @param n an integer for the n-th operations, negative for a placeholder
     * @param percent is this a "% Of ..." summary operation or not
     * @return the name
     */
    private static String getLocalizedSumName( ResourceBundle rb, int operation, int n, boolean percent ) {
        StringBuilder builder = new StringBuilder();
        // The "% of" prefix comes before the operation name and is followed by one space.
        if( percent ) {
            builder.append( ChartUtils.getMsg( "PercentOf", rb ) ).append( ' ' );
        }
        String sumOperationToken = SummaryField.getOperationName( operation );
        if( isNthRequired( operation ) ) {
            // A negative n fills the message argument with "x". Otherwise the number is passed as
            // the argument.
            if( n < 0 ) {
                builder.append( ChartUtils.getMsg( sumOperationToken, "x", rb ) );
            } else {
                builder.append( ChartUtils.getMsg( sumOperationToken, Integer.valueOf( n ), rb ) );
            }
        } else {
            builder.append( ChartUtils.getMsg( sumOperationToken, rb ) );
        }
        return builder.toString();
    }

    /**
     * Checks whether the field can be used as group of the chart.
     * 
     * @param field the field to check for
     * @param chartStyle the chart style
     * @param chart the chart
     * @param axisType the axis type, the style is only checked for 0
     * @return an empty string if the conditions are met otherwise an error message
     */
    public static String createErrorMessageForCheckGroup( Field field, ChartStyle chartStyle, Chart2 chart, int axisType ) {
        Field theField = field;
        // Summary, special and group fields are rejected before the value type is read.
        if( ( theField instanceof SummaryField ) || ( theField instanceof SpecialField )
            || ( theField instanceof GroupField ) ) {
            return ChartUtils.getMsg( "NotSupportedGroupFieldType", chart.getLocalizationResources() );
        }
        int valueType = theField.getValueType();
        // A value type of -1 gives an unknown-type message naming the field.
        if( valueType == -1 ) {
            return ChartUtils.getMsg( "UnknownFieldType", field.getRefName(), chart.getLocalizationResources() );
        }
        // The style is only checked for axis type 0. Other axis types pass once the field type
        // checks succeed.
        if( axisType == 0 ) {
            if( chartStyle.equals( ContinuousAreaStyle.AREA_DATE ) || chartStyle.equals( ContinuousBarStyle.BAR_DATE )
                || chartStyle.equals( ContinuousLineStyle.LINE_DATE ) ) {
                // Date styles accept only value types 9, 10 and 15.
                if( ( valueType != 9 ) && ( valueType != 10 ) && ( valueType != 15 ) ) {
                    return ChartUtils.getMsg( "ChartSupportsDateOnly", chart.getLocalizationResources() );
                }
            } else if( ( chartStyle.equals( ContinuousAreaStyle.AREA_NUMBER )
                || chartStyle.equals( ContinuousBarStyle.BAR_NUMBER )
                || chartStyle.equals( ContinuousLineStyle.LINE_NUMBER ) )
                && ( valueType != 6 ) && ( valueType != 7 ) ) {
                return ChartUtils.getMsg( "ChartSupportsNumberOnly", chart.getLocalizationResources() );
            }
        }
        // An empty string signals success; callers test for it rather than for null.
        return "";
    }

    /**
     * The default AbstractPlot color sequence.
     * 
     * @return The default AbstractPlot color sequence
     */
    public static final Paint[] getDefaultColorSequence() {
        // Returns the shared array itself, so changes to it affect every user. The other sequences
        // return a new array on each call.
        return AbstractPlot.DEFAULT_COLOR_SEQUENCE;
    }

    /**
     * 
     * @return The Crystal greys color sequence
     */
    public static final Paint[] getDefaultBlackAndWhiteColorSequence() {
        return new Color[] { new Color( 10, 10, 10 ), Color.lightGray, Color.gray, new Color( 220, 220, 220 ),
                Color.darkGray, new Color( 150, 150, 150 ), new Color( 75, 75, 75 ), new Color( 125, 125, 125 ),
                new Color( 195, 195, 195 ), Color.white };
    }

    /**
     * 
     * @return The old AbstractPlot color sequence
     */
    public static final Paint[] getOldChartColorSequence() {
        return new Color[] { Color.blue, Color.red, Color.yellow, Color.green, Color.cyan, Color.magenta,
                new Color( 128, 64, 0 ), Color.lightGray, new Color( 10, 200, 10 ), Color.orange,
                new Color( 170, 80, 180 ), new Color( 180, 180, 80 ), new Color( 64, 128, 128 ),
                new Color( 220, 40, 90 ), new Color( 10, 10, 10 ), Color.pink, new Color( 128, 0, 128 ),
                new Color( 50, 190, 200 ), Color.gray, Color.white, new Color( 105, 150, 100 ),
                new Color( 10, 10, 200 ), new Color( 220, 220, 30 ), new Color( 240, 15, 160 ),
                new Color( 0, 170, 255 ), new Color( 250, 160, 10 ), new Color( 255, 100, 0 ),
                new Color( 10, 250, 160 ), new Color( 100, 170, 170 ), new Color( 180, 90, 80 ) };
    }

    /**
     * 
     * @return The Crystal red gradient color sequence
     */
    public static final Paint[] getDefaultRedGradientColorSequence() {
        return new Color[] { new Color( 179, 58, 58 ), new Color( 183, 59, 59 ), new Color( 187, 60, 60 ),
                new Color( 191, 62, 62 ), new Color( 195, 63, 63 ), new Color( 199, 65, 65 ), new Color( 203, 66, 66 ),
                new Color( 207, 67, 67 ), new Color( 211, 69, 69 ), new Color( 215, 70, 70 ), new Color( 219, 72, 72 ),
                new Color( 223, 73, 73 ), new Color( 227, 75, 75 ), new Color( 231, 76, 76 ), new Color( 235, 77, 77 ),
                new Color( 239, 79, 79 ), new Color( 243, 80, 80 ), new Color( 247, 82, 82 ), new Color( 251, 83, 83 ),
                new Color( 255, 85, 85 ) };
    }

    /**
     * 
     * @return The Crystal green gradient color sequence
     */
    public static final Paint[] getDefaultGreenGradientColorSequence() {
        return new Color[] { new Color( 58, 179, 58 ), new Color( 59, 183, 59 ), new Color( 60, 187, 60 ),
                new Color( 62, 191, 62 ), new Color( 63, 195, 63 ), new Color( 65, 199, 65 ), new Color( 66, 203, 66 ),
                new Color( 67, 207, 67 ), new Color( 69, 211, 69 ), new Color( 70, 215, 70 ), new Color( 72, 219, 72 ),
                new Color( 73, 223, 73 ), new Color( 75, 227, 75 ), new Color( 76, 231, 76 ), new Color( 77, 235, 77 ),
                new Color( 79, 239, 79 ), new Color( 80, 243, 80 ), new Color( 82, 247, 82 ), new Color( 83, 251, 83 ),
                new Color( 85, 255, 85 ) };
    }

    /**
     * 
     * @return The Crystal blue gradient color sequence
     */
    public static final Paint[] getDefaultBlueGradientColorSequence() {
        return new Color[] { new Color( 58, 58, 179 ), new Color( 59, 59, 183 ), new Color( 60, 60, 187 ),
                new Color( 62, 62, 191 ), new Color( 63, 63, 195 ), new Color( 65, 65, 199 ), new Color( 66, 66, 203 ),
                new Color( 67, 67, 207 ), new Color( 69, 69, 211 ), new Color( 70, 70, 215 ), new Color( 72, 72, 219 ),
                new Color( 73, 73, 223 ), new Color( 75, 75, 227 ), new Color( 76, 76, 231 ), new Color( 77, 77, 235 ),
                new Color( 79, 79, 239 ), new Color( 80, 80, 243 ), new Color( 82, 82, 247 ), new Color( 83, 83, 251 ),
                new Color( 85, 85, 255 ) };
    }

    /**
     * 
     * @return The Crystal RBG gradient color sequence
     */
    public static final Paint[] getDefaultRBGGradientColorSequence() {
        return new Color[] { new Color( 179, 58, 58 ), new Color( 154, 58, 82 ), new Color( 130, 58, 106 ),
                new Color( 106, 58, 130 ), new Color( 82, 58, 154 ), new Color( 58, 58, 179 ), new Color( 58, 82, 154 ),
                new Color( 58, 106, 130 ), new Color( 58, 130, 106 ), new Color( 58, 154, 82 ),
                new Color( 58, 179, 58 ), new Color( 82, 154, 58 ), new Color( 106, 130, 58 ),
                new Color( 130, 106, 58 ), new Color( 154, 82, 58 ) };
    }

    /**
     * 
     * @return The Crystal fire gradient color sequence
     */
    public static final Paint[] getDefaultFireGradientColorSequence() {
        return new Color[] { new Color( 0, 0, 0 ), new Color( 22, 0, 0 ), new Color( 44, 0, 0 ), new Color( 66, 0, 0 ),
                new Color( 88, 0, 0 ), new Color( 110, 0, 0 ), new Color( 132, 0, 0 ), new Color( 154, 0, 0 ),
                new Color( 180, 0, 0 ), new Color( 190, 8, 0 ), new Color( 200, 16, 0 ), new Color( 210, 24, 0 ),
                new Color( 220, 32, 0 ), new Color( 230, 40, 0 ), new Color( 240, 48, 0 ), new Color( 255, 60, 0 ),
                new Color( 255, 87, 0 ), new Color( 255, 114, 0 ), new Color( 255, 141, 0 ), new Color( 255, 168, 0 ),
                new Color( 255, 195, 0 ), new Color( 255, 222, 0 ), new Color( 255, 255, 0 ),
                new Color( 255, 255, 36 ), new Color( 255, 255, 72 ), new Color( 255, 255, 108 ),
                new Color( 255, 255, 144 ), new Color( 255, 255, 180 ), new Color( 255, 255, 216 ),
                new Color( 255, 255, 255 ) };
    }

    /**
     * 
     * @return a four color sequence
     */
    public static final Paint[] getDefaultInetColorSequence() {
        return new Color[] { new Color( 120, 141, 190 ), new Color( 230, 183, 94 ), new Color( 160, 175, 220 ),
                new Color( 247, 211, 146 ) };
    }

    /**
     * Get a localized message.
     * 
     * @param aKey the property key for the message format.
     * @param resource the resource for the message
     * @return the formated message
     */
    public static String getMsg( String aKey, ResourceBundle resource ) {
        return ChartUtils.getMsg( aKey, resource );
    }

    /**
     * Sets the auto title, see ChartRenderer
     * 
     * @param title the title
     * @param name the chart name
     */
    public static void setAutoTitle( ChartTitle title, String name ) {
        ChartRenderer.setAutoTitle( title, name );
    }

    /**
     * Gets the title text, see ChartRenderer
     * 
     * @param title the title
     * @return the auto title
     */
    public static String getTitle( ChartTitle title ) {
        return ChartRenderer.getTitle( title );
    }

    /**
     * 
     * @param chart the chart
     * @return a field variable having the value of the current axis position
     */
    public static Field getCurrentField( Chart2 chart ) {
        // Builds a single-value prompt with a neutral dummy value of -1 as a placeholder for the
        // current axis position.
        PromptField field = null;
        try {
            field = new PromptField( chart.getEngine().renderer );
            field.setPromptType( 6 );
            field.setAllowMultipleValues( false );
            field.setDiscreteOrRangeType( 0 );
            field.setPromptValue( new Double( -1 ) ); //dummy prompt completely neutral
        } catch( Exception anyException ) {
            //any exceptions will be resolved using an empty prompt
        }
        // Returns null if constructing or configuring the prompt throws.
        return field;
    }

    /**
     * Get the name of the current group for AbstractPlot.setSubtitle(...)
     * 
     * @param chart a chart
     * @param retrieveFieldName true for the name of the group field, false for the current group value
     * @return The name of the current group for AbstractPlot.setSubtitle(...), never null
     **/
    public static String getGroupNameSubtitle( Chart2 chart, boolean retrieveFieldName ) {
        // Assumes the chart sits in a Section whose parent is an Area; otherwise the cast fails.
        Group group = ( (Area)( (Section)chart.getParent() ).getParent() ).getGroup();
        Object tmpValue = "";
        Engine engine = chart.getEngine();
        // Only area pair type 30 yields a subtitle. Other types return an empty string.
        if( group.getAreaPairType() == 30 ) {
            Field groupField = group.getField();
            if( groupField != null ) {
                if( retrieveFieldName ) {
                    // Database field names get an "@" prefix, for example "@" plus the column
                    // label.
                    if( groupField instanceof DatabaseField ) {
                        tmpValue = "@";
                    }
                    tmpValue = tmpValue + getFieldName( groupField );
                } else {
                    try {
                        tmpValue = engine.renderer.getDataProvider().getFieldValueByField( false,
                            group.getGroupNameField() );
                    } catch( ReportException reportException ) {
                        // A failing lookup leaves the empty default, so the subtitle is empty; the
                        // stack trace is printed only in debug mode.
                        if( BaseUtils.isDebug() ) {
                            BaseUtils.printStackTrace( reportException );
                        }
                    }
                }
            }
        }
        // A null group value also maps to an empty string, so the result is never null.
        if( tmpValue == null ) {
            return "";
        }
        return tmpValue.toString();
    }

    /**
     * Checks whether the chart is placed in a group header or group footer section.
     * 
     * @param chart a chart
     * @return true if the section of the chart is a group header or footer
     **/
    public static boolean isInGroupHeaderFooter( Chart2 chart ) {
        Section section = (Section)chart.getParent();
        int sectionType = section.getType();
        // Section types 5 and 6 are the ones treated as group header and footer.
        return ( sectionType == 5 || sectionType == 6 );
    }

}
