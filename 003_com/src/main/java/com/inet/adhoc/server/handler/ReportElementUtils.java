/*
 * Static helpers the page handlers use to build and format report elements. They cover default
 * sizes, finding the text part that labels a field, creating sections on demand, filtering field
 * elements by field type, and setting number and date formats from a format code. applyFormat is
 * the formatting entry point: it picks the number or date branch through FormattedFieldVO. For
 * format -1 it also copies the font, line, colour and paragraph properties listed in
 * formatPropertyNames from a template element through FormatFactory.
 */
package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.FormattedFieldVO;
import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseField;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.Paragraph;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Text;
import com.inet.report.TextPart;
import com.inet.report.util.FormatFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Helper class to create basic report elements
 */
public class ReportElementUtils
{
    /**
     * Default section width
     */
    public static final int SECTION_WIDTH = 10000;

    /**
     * Default short width
     */
    public static final int SHORT_WIDTH = 1200;

    /**
     * Default width
     */
    public static final int LONG_WIDTH = 1575;

    /**
     * Default height
     */
    public static final int HEIGHT = 255;

    /**
     * Default horizontal margin
     */
    public static final int X_MARGIN = 50;

    /**
     * Default horizontal indent
     */
    public static final int X_INDENT = 100;

    /**
     * Default vertical margin
     */
    public static final int Y_MARGIN = 50;

    /**
     * Width of the record number textpart
     */
    public static final int RECORD_NUMBER_WIDTH = 600;

    /**
     * This set holds the property getter names that applyFormat hands to
     * FormatFactory.applyPropertiesToElement when it copies from a template element.
     */
    private static final HashSet<String> formatPropertyNames = new HashSet<String>();
    static
    {
        formatPropertyNames.add( "getFontColor" );
        formatPropertyNames.add( "getFontName" );
        formatPropertyNames.add( "getBold" );
        formatPropertyNames.add( "getItalic" );
        formatPropertyNames.add( "getUnderline" );
        formatPropertyNames.add( "getStrikeout" );
        formatPropertyNames.add( "getFontSize" );
        formatPropertyNames.add( "getFontStyle" );
        formatPropertyNames.add( "getFontSizeTwips" );
        formatPropertyNames.add( "getFontSizeFormula" );
        formatPropertyNames.add( "getFontNameFormula" );
        formatPropertyNames.add( "getFontStyleFormula" );
        formatPropertyNames.add( "getItalic" );
        formatPropertyNames.add( "getUnderlineFormula" );
        formatPropertyNames.add( "getStrikeout" );
        formatPropertyNames.add( "getStrikeoutFormula" );
        formatPropertyNames.add( "getBold" );
        formatPropertyNames.add( "getFontColorFormula" );
        formatPropertyNames.add( "getDropShadow" );
        formatPropertyNames.add( "isDropShadow" );
        formatPropertyNames.add( "getForeColor" );
        formatPropertyNames.add( "getLeftLineStyle" );
        formatPropertyNames.add( "getTopLineStyle" );
        formatPropertyNames.add( "getForeColorFormula" );
        formatPropertyNames.add( "getBottomLineStyle" );
        formatPropertyNames.add( "getBottomLineStyleFormula" );
        formatPropertyNames.add( "getTopLineStyleFormula" );
        formatPropertyNames.add( "getLeftLineStyleFormula" );
        formatPropertyNames.add( "getRightLineStyle" );
        formatPropertyNames.add( "getRightLineStyleFormula" );
        formatPropertyNames.add( "getDropShadowFormula" );
        formatPropertyNames.add( "getBackColor" );
        formatPropertyNames.add( "getBackColorFormula" );
        formatPropertyNames.add( "getFirstLineIndent()" );
        formatPropertyNames.add( "getFirstLineIndentFormula()" );
        formatPropertyNames.add( "getLeftIndent()" );
        formatPropertyNames.add( "getLeftIndentFormula()" );
        formatPropertyNames.add( "getLineSpacing()" );
        formatPropertyNames.add( "getLineSpacingAbsolute()" );
        formatPropertyNames.add( "getLineSpacingAbsoluteFormula()" );
        formatPropertyNames.add( "getLineSpacingRelative()" );
        formatPropertyNames.add( "getLineSpacingRelativeFormula()" );
        formatPropertyNames.add( "getLineSpacingType()" );
        formatPropertyNames.add( "getRightIndent()" );
        formatPropertyNames.add( "getRightIndentFormula()" );

    }

    /**
     * Finds a Text element whose first text part equals the field key. Group headers are searched
     * first, from the highest group index down to 1, then area 1. A null or blank key throws
     * IllegalArgumentException. No match, or an error on area 1, gives null.
     */
    static TextPart findFieldTextPart( Engine engine, Field field )
    {
        String fieldname = getFieldKey( field );
        if( fieldname == null || fieldname.trim().length() == 0 )
        {
            throw new IllegalArgumentException( "The field name is empty or null" );
        }

        try
        {
            for( int i = engine.getGroupCount(); i > 0; i-- )
            {
                TextPart result = findTextPartInArea( engine.getGroup( i ).getHeader(), fieldname );
                if( result != null )
                {
                    return result;
                }
            }
        }
        catch( ReportException e )
        {
            // An error while scanning the groups is not rethrown, and the search still goes on to
            // area 1.
            if( BaseUtils.ht() )
            {
                BaseUtils.c( e );
            }
        }

        try
        {
            return findTextPartInArea( engine.getArea( 1 ), fieldname );
        }
        catch( ReportException e )
        {
            // no text part found
        }
        return null;
    }

    /**
     * Sections are scanned from last to first, so a match in a later section wins. Only Text
     * elements are checked, by exact string equality of their first part.
     */
    private static TextPart findTextPartInArea( Area area, String fieldname )
    {
        int count = area.getSectionCount();
        for( int i = count - 1; i >= 0; i-- )
        {
            Section section = area.getSection( i );
            for( Element element : section.getElements() )
            {
                if( element instanceof Text )
                {
                    TextPart firstTextPart = getFirstTextPart( (Text)element );
                    if( firstTextPart != null && fieldname.equals( firstTextPart.getText() ) )
                    {
                        return firstTextPart;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first part of the first paragraph only if it is a TextPart. Text with no
     * paragraphs, a null paragraph, an empty paragraph or a different part kind gives null.
     */
    static TextPart getFirstTextPart( Text text )
    {
        if( text.getParagraphCount() > 0 )
        {
            Paragraph paragraph = text.getParagraph( 0 );
            if( paragraph != null && paragraph.getPartCount() > 0 && paragraph.getPart( 0 ) instanceof TextPart )
            {
                TextPart textPart = (TextPart)paragraph.getPart( 0 );
                return textPart;
            }
        }

        return null;
    }

    /**
     * Codes 0 and 4 are remapped by value type: value types 6 and 7 give 3, every other value type
     * gives 1. Other codes pass through unchanged. Example: (4, 2) returns 1 and (0, 7) returns 3.
     */
    static int remapFormatType( int formatType, int valueType )
    {
        switch( formatType )
        {
            case 0:
            case 4:
                if( valueType != 6 && valueType != 7 )
                {
                    return 1;
                }
                return 3;
            default:
                return formatType;
        }
    }

    /**
     * A field of type 14 is cast to DatabaseField and keyed by getShortName(). Any other field is
     * keyed by getName().
     */
    static String getFieldKey( Field field )
    {
        if( field.getType() == 14 )
        {
            return ((DatabaseField)field).getShortName();
        }
        else
        {
            return field.getName();
        }
    }

    /**
     * Keeps, in input order, only FieldElements with a non-null field of the given type.
     */
    static List<FieldElement> filterFieldElements( List<Element> elements, int fieldType )
    {
        List<FieldElement> result = new ArrayList<FieldElement>();
        for( Element element : elements )
        {
            if( element instanceof FieldElement )
            {
                if( element.getField() != null && ((FieldElement)element).getField().getType() == fieldType )
                {
                    result.add( (FieldElement)element );
                }
            }
        }
        return result;
    }

    /**
     * Adds sections until index sectionIdx exists, then returns that section. Example: with 1
     * section and sectionIdx 2, two sections are added. A negative index adds nothing and goes
     * straight to getSection.
     */
    static Section ensureSection( Area area, int sectionIdx )
    {
        while( sectionIdx >= area.getSectionCount() )
        {
            area.addSection();
        }
        return area.getSection( sectionIdx );
    }

    /**
     * Apply the given format for the given field element. <br>
     * If the format is -1, the format properties are copied from the given format element.
     *
     * @param element the format target
     * @param format the format to apply on the target
     * @param formatElement the element properties to copy
     */
    public static void applyFormat( FieldElement element, int format, Element formatElement )
    {
        // The template copy below runs after and separately from the number or date branch, and
        // only for format -1 with a non-null template.
        if( FormattedFieldVO.isNumberFormat( format ) )
        {
            applyNumberFormat( element, format );
        }
        else if( FormattedFieldVO.isDateTimeFormat( format ) )
        {
            applyDateFormat( element, format );
        }

        if( format == -1 && formatElement != null )
        {
            FormatFactory.applyPropertiesToElement( formatElement, element, formatPropertyNames );
        }
    }

    private static void applyDateFormat( FieldElement element, int format )
    {
        // formats 10 to 12 set date and time, formats 13 to 15 the date only
        switch( format )
        {
            // Codes 10/13, 11/14 and 12/15 share date format types 0, 3 and 1. The date-and-time
            // codes also set the same time type and order 0, while the date-only codes use order
            // 2. Any other code leaves the element unchanged.
            case 10:
                element.setDateFormatType( 0 );
                element.setTimeFormatType( 0 );
                element.setDateTimeOrder( 0 );
                break;
            case 11:
                element.setDateFormatType( 3 );
                element.setTimeFormatType( 3 );
                element.setDateTimeOrder( 0 );
                break;
            case 12:
                element.setDateFormatType( 1 );
                element.setTimeFormatType( 1 );
                element.setDateTimeOrder( 0 );
                break;
            case 13:
                element.setDateFormatType( 0 );
                element.setDateTimeOrder( 2 );
                break;
            case 14:
                element.setDateFormatType( 3 );
                element.setDateTimeOrder( 2 );
                break;
            case 15:
                element.setDateFormatType( 1 );
                element.setDateTimeOrder( 2 );
                break;
            default:
                break;
        }
    }

    private static void applyNumberFormat( FieldElement element, int format )
    {
        // Codes 2 and 4 also force zero decimal places. Codes 3 and 5 use the same format types (6
        // and 5) but keep the element's current decimal places. Codes outside 0 to 5 change
        // nothing.
        switch( format )
        {
            case 0:
                element.setNumberFormatType( 3 );
                break;
            case 1:
                element.setNumberFormatType( 4 );
                break;
            case 2:
                element.setNumberFormatType( 6 );
                element.setNDecimalPlaces( 0 );
                break;
            case 3:
                element.setNumberFormatType( 6 );
                break;
            case 4:
                element.setNumberFormatType( 5 );
                element.setNDecimalPlaces( 0 );
                break;
            case 5:
                element.setNumberFormatType( 5 );
                break;
            default:
                break;
        }
    }
}
