/*
 * Applies one property change from the ad hoc designer either to report components or to the
 * report document as a whole. An event is built with ids by the component constructor, without ids
 * by the document constructor, or filled from JSON through the private no-arg constructor. execute
 * then either hands off to changeDocumentValue or resolves each id through the tracker and widens
 * it into targets with expandElement. Each target then goes to changeValue or, for names ending in
 * "Formula", to changeFormulaValue. The property string is the key for every switch, so one name
 * must read the same in the expansion lists and in both setter switches.
 */
package com.inet.report.adhoc.designer.events;

import com.inet.annotations.JsonData;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BorderProperties;
import com.inet.report.Engine;
import com.inet.report.FontProperties;
import com.inet.report.FormulaField;
import com.inet.report.GeneralProperties;
import com.inet.report.Paragraph;
import com.inet.report.ParagraphProperties;
import com.inet.report.PictureProperties;
import com.inet.report.Region;
import com.inet.report.ReportComponent;
import com.inet.report.ReportException;
import com.inet.report.ReportProperties;
import com.inet.report.Section;
import com.inet.report.SummaryInfo;
import com.inet.report.Text;
import com.inet.report.TextInterpretationProperties;
import com.inet.report.TextProperties;
import com.inet.report.ValueProperties;
import com.inet.report.adhoc.designer.DesignElementTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Change a property, either directly or by {@link FormulaField}, on a Set of {@link ReportComponent} or on the report document
 */
@JsonData
public class PropertyChangeEvent implements DesignEvent
{

    /**
     * Empty when the event targets the document instead of components.
     */
    private Set<@Nonnull String> ids;

    /**
     * Key that picks the setter in every switch. A trailing "Formula" sends the change down the
     * formula path, and the rest of the name must then match a case in changeFormulaValue.
     */
    private String property;

    /**
     * Loosely typed JSON value. Its runtime type must fit what the chosen case casts to: String,
     * Boolean or Number. On the formula path its toString() becomes the formula text.
     */
    private Object value;

    /**
     * Set only by the document constructor; when true the ids are never read.
     */
    private boolean document;

    /**
     * Only for deserialization of the JSON payload.
     */
    private PropertyChangeEvent()
    {
    }

    /**
     * Component form, where document stays false so execute walks the ids. The set is stored by
     * reference, so a caller that changes it before execute changes which ids are visited.
     */
    public PropertyChangeEvent( Set<@Nonnull String> ids, String property, Object value )
    {
        this.ids = ids;
        this.property = property;
        this.value = value;
    }

    /**
     * Document form: the immutable empty set keeps ids non-null even though this path never
     * iterates it.
     */
    public PropertyChangeEvent( String property, Object value )
    {
        ids = Set.of();
        this.property = property;
        this.value = value;
        document = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute( @Nonnull Engine engine, @Nonnull DesignElementTracker designElementTracker ) throws ReportException
    {
        // Document properties are applied once, independent of any element ids.
        if( document )
        {
            // The document path returns right away, so a document event never reaches the id
            // lookup or the formula suffix check below.
            changeDocumentValue( engine );
            return;
        }

        // Ids are handled in the set's iteration order and no rollback happens here. An exception
        // on one target leaves the changes already made to earlier ids and targets in place.
        for( String id : this.ids )
        {
            // Ids are resolved through the tracker at execution time, so an id whose element has
            // since been removed yields null.
            ReportComponent el = designElementTracker.getElement( id );
            if( el == null )
            {
                // Unknown ids are skipped so one stale id does not stop the rest of the set.
                continue;
            }

            // Checked inside the loop, so a null property with no resolvable ids passes without
            // error.
            if( property == null )
            {
                // Thrown without a message, unlike the unknown-key cases, which carry the property
                // name.
                throw new UnsupportedOperationException();
            }

            // A name ending in "Formula" sets a formula for the base property instead of a direct
            // value, e.g. "font sizeFormula" targets "font size".
            boolean formula = property.endsWith( "Formula" );
            // The same expansion is used for values and formulas so both reach the same
            // sub-elements of a text.
            List<ReportComponent> targets = expandElement( el, formula );
            // Every target gets the same value. For a font property on a Text, each part of each
            // paragraph is changed separately.
            for( ReportComponent target : targets )
            {
                if( formula )
                {
                    // A new formula field is created per target, so a Text with four parts ends up
                    // with four separate fields for one event.
                    changeFormulaValue( engine, target );
                }
                else
                {
                    // The plain value path needs no engine, because it only calls setters on the
                    // component.
                    changeValue( target );
                }
            }
        }
    }

    private void changeDocumentValue( @Nonnull Engine engine ) throws ReportException
    {
        // Both holders are fetched up front although each case uses only one of them. The title,
        // author, subject, keywords, comments and template keys go to SummaryInfo, and the rest go
        // to ReportProperties.
        SummaryInfo si = engine.getSummaryInfo();
        ReportProperties rp = engine.getReportProperties();
        // Casts assume the JSON value type matching each key: strings, booleans or numbers; a
        // mismatch throws ClassCastException.
        switch( this.property )
        {
            // Keys match exactly and are case-sensitive. A null property makes the String switch
            // throw NullPointerException before any case is tried.
            case "report title":
                si.setReportTitle( (String)this.value );
                return;
            case "report author":
                si.setAuthor( (String)this.value );
                return;
            case "report subject":
                si.setSubject( (String)this.value );
                return;
            case "report keywords":
                si.setKeywords( (String)this.value );
                return;
            case "report comments":
                si.setComments( (String)this.value );
                return;
            case "report template":
                si.setTemplate( (String)this.value );
                return;
            case "convert null values to default":
                rp.setConvertNullValuesToDefault( (Boolean)this.value );
                return;
            case "suppress if no rows":
                rp.setSuppressIfNoRows( (Boolean)this.value );
                return;
            case "distinct":
                rp.setDistinct( (Boolean)this.value );
                return;
            case "show suppressed nodes":
                rp.setShowSuppressedGroupTreeNodes( (Boolean)this.value );
                return;
            case "hide PageFooter inside ReportHeader":
                rp.setHidePageFooterInsideReportHeader( (Boolean)this.value );
                return;
            case "ignore filtering":
                rp.setIgnoreFiltering( (Boolean)this.value );
                return;
            case "ignore sorting":
                rp.setIgnoreSorting( (Boolean)this.value );
                return;
            case "rowbuffer":
                // Any Number is accepted and truncated, so a JSON 100.0 becomes 100 and 99.9
                // becomes 99.
                rp.setRowBufferSize( ((Number)this.value).intValue() );
                return;
            case "report locale":
                // A null value clears the report locale; otherwise the string is read as a
                // language tag such as "de-DE".
                rp.setReportLocale( this.value == null ? null : Locale.forLanguageTag( (String)this.value ) );
                return;
            default:
                // Component-level keys such as "width" are not valid here and end in this
                // exception when sent as a document event.
                throw new UnsupportedOperationException( this.property );
        }
    }

    /**
     * Font properties of a Text are applied to every part of every paragraph, paragraph properties
     * to each paragraph; all other properties and non-Text elements stay single.
     */
    private List<ReportComponent> expandElement( ReportComponent el, boolean formula )
    {
        // Only a Text is widened, so a font property sent to a non-Text component is applied to
        // that component itself.
        if( !( el instanceof Text ) )
        {
            // only Text is not a single component
            return List.of( el );
        }

        // Strips the "Formula" suffix so formula names match the same lists as plain names.
        String propName = formula ? this.property.substring( 0, this.property.length() - "Formula".length() ) : this.property;
        // The cast is safe here because the instanceof check above returned for every non-Text
        // element.
        Text text = (Text)el;
        // Example: a Text with two paragraphs holding three parts and one part yields four
        // targets, and each of them receives the font change.
        if( isFontProperty( propName ) )
        {
            List<ReportComponent> list = new ArrayList<>();
            for( int i = 0; i < text.getParagraphCount(); i++ )
            {
                Paragraph p = text.getParagraph( i );
                for( int j = 0; j < p.getPartCount(); j++ )
                {
                    list.add( p.getPart( j ) );
                }
            }
            // A text with no parts gives an empty list, so the change is then applied to nothing.
            return list;
        }
        // Example: the same two-paragraph Text yields two targets for "left indent", and the Text
        // itself is not changed.
        if( isParagraphProperty( propName ) )
        {
            List<ReportComponent> list = new ArrayList<>();
            for( int i = 0; i < text.getParagraphCount(); i++ )
            {
                list.add( text.getParagraph( i ) );
            }
            return list;
        }
        // Every other property, such as "background color" or "suppress", applies to the Text
        // element as a whole.
        return List.of( el );
    }

    /**
     * Names here must equal the case labels in changeValue and changeFormulaValue. A font property
     * missing from this list would be set on the Text itself instead of on its parts.
     */
    private static boolean isFontProperty( String propName )
    {
        return switch( propName )
        {
            case "font name", "font style", "font size", "font color", "underline", "strikeout" -> true;
            default -> false;
        };
    }

    /**
     * Same rule as the font list: the names must equal the paragraph case labels, or the change
     * lands on the Text itself instead of its paragraphs.
     */
    private static boolean isParagraphProperty( String propName )
    {
        return switch( propName )
        {
            case "indent first line",
                "left indent",
                "right indent",
                "line spacing relative",
                "line spacing absolute" -> true;
            default -> false;
        };
    }

    /**
     * Each case casts the component to the interface that owns the property; a component lacking
     * it throws ClassCastException.
     */
    private void changeValue( @Nonnull ReportComponent el )
    {
        // The property is used whole here, since this method is only reached when it does not end
        // in "Formula".
        switch( this.property )
        {
            case "suppress":
                // suppress, keep together, background color and the position and size keys are set
                // on ReportComponent directly, so they need no cast.
                el.setSuppress( (Boolean)this.value );
                break;
            case "suppress if duplicated":
                ( (GeneralProperties)el ).setSuppressIfDuplicated( (Boolean)this.value );
                break;
            case "keep together":
                el.setKeepTogether( (Boolean)this.value );
                break;
            case "can grow":
                ( (GeneralProperties)el ).setCanGrow( (Boolean)this.value );
                break;
            case "can grow count":
                ( (GeneralProperties)el ).setCanGrowCount( ((Number)this.value).intValue() );
                break;
            case "quick info text":
                ( (GeneralProperties)el ).setToolTipsText( (String)this.value );
                break;
            case "drill down":
                ( (Region)(Object)el ).setSuppressOnDrillDown( (Boolean)this.value );
                break;
            case "print at bottom of page":
                ( (Region)(Object)el ).setAtBottomOfPage( (Boolean)this.value );
                break;
            case "new page before":
                ( (Region)(Object)el ).setNewPageBefore( (Boolean)this.value );
                break;
            case "new page after":
                ( (Region)(Object)el ).setNewPageAfter( (Boolean)this.value );
                break;
            case "reset pagenumber after":
                ( (Region)(Object)el ).setResetPageNumber( (Boolean)this.value );
                break;
            case "suppress empty section":
                ( (Section)el ).setSuppressIfBlank( (Boolean)this.value );
                break;
            case "underlay following section":
                ( (Section)el ).setUnderlayFollow( (Boolean)this.value );
                break;
            case "font name":
                ( (FontProperties)el ).setFontName( (String)this.value );
                break;
            case "font style":
                // The style arrives as a numeric string holding a bit mask: bit 1 is bold, bit 2
                // italic, e.g. "3" sets both.
                int style = Integer.parseInt( (String)this.value );
                ( (FontProperties)el ).setBold( ( style & 1 ) != 0 );
                ( (FontProperties)el ).setItalic( ( style & 2 ) != 0 );
                // Both flags are always written, so a value of "0" or "4" clears bold and italic
                // alike. A non-numeric string throws NumberFormatException.
                break;
            case "font size":
                ( (FontProperties)el ).setFontSizeTwips( ((Number)this.value).intValue() );
                break;
            case "font color":
                ( (FontProperties)el ).setFontColor( ColorUtils.convertHtmlColorToAbgr( this.value.toString() ) );
                break;
            case "underline":
                ( (FontProperties)el ).setUnderline( (Boolean)this.value );
                break;
            case "strikeout":
                ( (FontProperties)el ).setStrikeout( (Boolean)this.value );
                break;
            case "text interpretation":
                ( (TextInterpretationProperties)el ).setTextInterpretation( Integer.parseInt( (String)this.value ) );
                break;
            case "base url":
                ( (TextInterpretationProperties)el ).setBaseUrl( (String)this.value );
                break;
            case "numeral language":
                ( (ValueProperties)el ).setNumeralLanguage( ( (Number)this.value ).intValue() );
                break;
            case "horizontal align":
                ( (GeneralProperties)el ).setHorAlign( Integer.parseInt( (String)this.value ) );
                break;
            case "vertical align":
                ( (PictureProperties)el ).setVerAlign( Integer.parseInt( (String)this.value ) );
                break;
            case "glyph orientation":
                ( (TextProperties)el ).setGlyphOrientation( Integer.parseInt( (String)this.value ) );
                break;
            case "text rotation":
                ( (TextProperties)el ).setTextRotation( Integer.parseInt( (String)this.value ) );
                break;
            case "indent first line":
                ( (ParagraphProperties)el ).setFirstLineIndent( ((Number)this.value).intValue() );
                break;
            case "left indent":
                ( (ParagraphProperties)el ).setLeftIndent( ((Number)this.value).intValue() );
                break;
            case "right indent":
                ( (ParagraphProperties)el ).setRightIndent( ((Number)this.value).intValue() );
                break;
            case "line spacing relative":
                ( (ParagraphProperties)el ).setLineSpacingRelative( ((Number)this.value).doubleValue() );
                break;
            case "line spacing absolute":
                ( (ParagraphProperties)el ).setLineSpacingAbsolute( ((Number)this.value).intValue() );
                break;
            case "left border":
                ( (BorderProperties)el ).setLeftLineStyle( Integer.parseInt( (String)this.value ) );
                break;
            case "right border":
                ( (BorderProperties)el ).setRightLineStyle( Integer.parseInt( (String)this.value ) );
                break;
            case "top border":
                ( (BorderProperties)el ).setTopLineStyle( Integer.parseInt( (String)this.value ) );
                break;
            case "bottom border":
                ( (BorderProperties)el ).setBottomLineStyle( Integer.parseInt( (String)this.value ) );
                break;
            case "border color":
                ( (BorderProperties)el ).setForeColor( ColorUtils.convertHtmlColorToAbgr( this.value.toString() ) );
                break;
            case "background color":
                // Set on ReportComponent without a cast, unlike the border color above, which
                // needs BorderProperties.
                el.setBackColor( ColorUtils.convertHtmlColorToAbgr( this.value.toString() ) );
                break;
            case "drop shadow":
                ( (BorderProperties)el ).setDropShadow( (Boolean)this.value );
                break;
            case "close border on page break":
                ( (BorderProperties)el ).setCloseBorderOnPageBreak( (Boolean)this.value );
                break;
            case "eng horizontal":
                ( (BorderProperties)el ).setTightHorizontal( (Boolean)this.value );
                break;
            case "x_position":
                // Coordinates and sizes are any Number truncated to an int, e.g. 120.7 becomes
                // 120.
                el.setX( ((Number)this.value).intValue() );
                break;
            case "y_position":
                el.setY( ((Number)this.value).intValue() );
                break;
            case "width":
                el.setWidth( ((Number)this.value).intValue() );
                break;
            case "height":
                el.setHeight( ((Number)this.value).intValue() );
                break;
            default:
                // The exception carries the full property name, which lets the caller report which
                // key was not handled.
                throw new UnsupportedOperationException( this.property );
        }
    }

    /**
     * Always creates a new formula field, even when the same property already had one.
     */
    private void changeFormulaValue( @Nonnull Engine engine, ReportComponent el ) throws ReportException
    {
        // Safe because this method is only called when the name ends in "Formula". For example,
        // "left indentFormula" gives "left indent".
        String propName = this.property.substring( 0, this.property.length() - "Formula".length() );
        // A null value passes null to the setter, which removes the formula; the formula name is
        // the base property name.
        FormulaField field = this.value == null ? null : engine.getFields().addFormulaField( propName, this.value.toString(), 3 );
        // Switches on the base name, so these labels mirror changeValue except for "manual format"
        // and the numeric position and size keys, which appear in only one of the two switches.
        switch( propName )
        {
            case "suppress":
                // A null field reaches every setter in the same way, so each case can remove its
                // formula as well as set one.
                el.setSuppressFormula( field );
                break;
            case "suppress if duplicated":
                ( (GeneralProperties)el ).setSuppressIfDuplicatedFormula( field );
                break;
            case "keep together":
                el.setKeepTogetherFormula( field );
                break;
            case "can grow":
                ( (GeneralProperties)el ).setCanGrowFormula( field );
                break;
            case "quick info text":
                ( (GeneralProperties)el ).setToolTipsTextFormula( field );
                break;
            case "drill down":
                ( (Region)(Object)el ).setSuppressOnDrillDownFormula( field );
                break;
            case "print at bottom of page":
                ( (Region)(Object)el ).setAtBottomOfPageFormula( field );
                break;
            case "new page before":
                ( (Region)(Object)el ).setNewPageBeforeFormula( field );
                break;
            case "new page after":
                ( (Region)(Object)el ).setNewPageAfterFormula( field );
                break;
            case "reset pagenumber after":
                ( (Region)(Object)el ).setResetPageNumberFormula( field );
                break;
            case "suppress empty section":
                ( (Section)el ).setSuppressIfBlankFormula( field );
                break;
            case "underlay following section":
                ( (Section)el ).setUnderlayFollowFormula( field );
                break;
            case "font name":
                ( (FontProperties)el ).setFontNameFormula( field );
                break;
            case "font style":
                ( (FontProperties)el ).setFontStyleFormula( field );
                break;
            case "font size":
                ( (FontProperties)el ).setFontSizeFormula( field );
                break;
            case "font color":
                ( (FontProperties)el ).setFontColorFormula( field );
                break;
            case "underline":
                ( (FontProperties)el ).setUnderlineFormula( field );
                break;
            case "strikeout":
                ( (FontProperties)el ).setStrikeoutFormula( field );
                break;
            case "text interpretation":
                ( (TextInterpretationProperties)el ).setTextInterpretationFormula( field );
                break;
            case "base url":
                ( (TextInterpretationProperties)el ).setBaseUrlFormula( field );
                break;
            // Only settable as formula; the plain value path has no "manual format" case.
            case "manual format":
                ( (ValueProperties)el ).setManualFormatFormula( field );
                break;
            case "horizontal align":
                ( (GeneralProperties)el ).setHorAlignFormula( field );
                break;
            case "vertical align":
                ( (PictureProperties)el ).setVerAlignFormula( field );
                break;
            case "glyph orientation":
                ( (TextProperties)el ).setGlyphOrientationFormula( field );
                break;
            case "text rotation":
                ( (TextProperties)el ).setTextRotationFormula( field );
                break;
            case "indent first line":
                ( (ParagraphProperties)el ).setFirstLineIndentFormula( field );
                break;
            case "left indent":
                ( (ParagraphProperties)el ).setLeftIndentFormula( field );
                break;
            case "right indent":
                ( (ParagraphProperties)el ).setRightIndentFormula( field );
                break;
            case "line spacing relative":
                ( (ParagraphProperties)el ).setLineSpacingRelativeFormula( field );
                break;
            case "line spacing absolute":
                ( (ParagraphProperties)el ).setLineSpacingAbsoluteFormula( field );
                break;
            case "left border":
                ( (BorderProperties)el ).setLeftLineStyleFormula( field );
                break;
            case "right border":
                ( (BorderProperties)el ).setRightLineStyleFormula( field );
                break;
            case "top border":
                ( (BorderProperties)el ).setTopLineStyleFormula( field );
                break;
            case "bottom border":
                ( (BorderProperties)el ).setBottomLineStyleFormula( field );
                break;
            case "border color":
                ( (BorderProperties)el ).setForeColorFormula( field );
                break;
            case "background color":
                // Set on ReportComponent without a cast, like the plain background color value.
                el.setBackColorFormula( field );
                break;
            case "drop shadow":
                ( (BorderProperties)el ).setDropShadowFormula( field );
                break;
            case "close border on page break":
                ( (BorderProperties)el ).setCloseBorderOnPageBreakFormula( field );
                break;
            case "eng horizontal":
                ( (BorderProperties)el ).setTightHorizontalFormula( field );
                break;
            default:
                // For a non-null value, addFormulaField has already run before this point, so an
                // unknown name throws after the field was added to the engine's fields.
                throw new UnsupportedOperationException( this.property );
        }
    }
}
