/*
 * Turns a currency FieldElement into a group of overlaid Text elements plus helper formula fields,
 * so that CurrencyFieldLayout can later place the currency symbol and negative sign itself.
 * createLayout adds three texts with the element's bounds to its section and moves the element's
 * box style onto the fallback text. It then reads each currency setting off the element and clears
 * it, bundles those values with new formula fields into a CurrencyFormulas, and hands everything
 * to a new CurrencyFieldLayout. Each call adds new texts to the section and new formula fields to
 * the shared Fields.
 */
package com.inet.report.renderer.base;

import com.inet.report.FieldElement;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.LayoutFactory;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Text;

/**
 * A factory for currency element elements at a {@link Section} and
 * adjustment of the settings of the main {@link FieldElement}
 */
public class CurrencyFieldFactory {
    /**
     * Becomes the suppress formula of the symbol text in CurrencyFieldLayout.applySuppression, so
     * the minus or bracket text is hidden for null and non-negative values.
     */
    private final static String SUPPRESS_IF_NULL_OR_POSITIVE = "isnull(currentfieldvalue) or currentfieldvalue >= 0";

    /**
     * Set by CurrencyFieldLayout.applyCurrencyFormat as the element's currency symbol type
     * formula, so the element shows its sign-like symbol only for negative values.
     */
    private final static String NO_SYMBOL_IF_POSITIVE = "if (isnull(currentfieldvalue) or currentfieldvalue >= 0) then noCurrencySymbol"
                                                        + " else floatingCurrencySymbol";

    /**
     * Shared by the value and fallback texts, and also used as the value text's suppress formula
     * in CurrencyFieldLayout.applySuppressFormula.
     */
    private final static String SUPPRESS_IF_NULL = "isnull(currentfieldvalue)";

    /**
     * Formula text reused for all six font attribute formulas that
     * CurrencyFieldLayout.applyFontFormatting puts on the generated text parts.
     */
    private final static String DEFAULT_ATTRIBUTE = "defaultAttribute";

    private final static String MINUS_SYMBOL = "-";

    private final LayoutFactory layoutFactory;

    /**
     * Receives every helper formula created here; nothing in this class removes them again.
     */
    private final Fields fields;

    /**
     * Constructs a new instance of <code>CurrencyFieldFactory</code>.
     * 
     * @param layoutFactory the engine to use for text measuring
     * @param fields the {@link Fields} instance used by the engine
     */
    public CurrencyFieldFactory( LayoutFactory layoutFactory, Fields fields ) {
        this.layoutFactory = layoutFactory;
        this.fields = fields;
    }

    /**
     * Creates a new layout item for a currency field within the end of a {@link Section}.<br/>
     * 
     * @param fieldElement the currency field element
     * @param section the section of the element
     * @return the new layout element
     */
    public CurrencyFieldLayout createLayout( FieldElement fieldElement, Section section ) {
        // All three texts start at exactly the element's bounds; CurrencyFieldLayout.layout later
        // changes the x position and width of the value and symbol texts.
        final int x = fieldElement.getX();
        final int y = fieldElement.getY();
        final int width = fieldElement.getWidth();
        final int height = fieldElement.getHeight();

        Text textCurrencyFallbackElement = section.addText( x, y, width, height );
        // Must run right after the fallback is added, because it moves the fallback to the first
        // position in the section and strips the element's background and borders.
        transferStyle( fieldElement, textCurrencyFallbackElement );

        Text textCurrencyElement = section.addText( x, y, width, height );
        Text textCurrencySymbolElement = section.addText( x, y, width, height );

        // The name gets a millisecond timestamp suffix; the other helper formulas below use
        // different prefixes, so their names differ even when created in the same millisecond.
        final FormulaField suppressIfNullFormula = fields.addFormulaField( "suppressIfNull"
                                                                           + System.currentTimeMillis(),
                                                                           SUPPRESS_IF_NULL,
                                                                           3 );

        // the value and the fallback element are hidden for null values
        textCurrencyElement.setSuppressFormula( suppressIfNullFormula );
        // One formula instance is shared, so both texts are hidden for exactly the same rows.
        textCurrencyFallbackElement.setSuppressFormula( suppressIfNullFormula );

        // 1) DB-Field part

        textCurrencySymbolElement.setField( fieldElement.getField() );
        // Binding all three texts to the element's field lets the currentfieldvalue formulas
        // evaluate the same value that the element shows.
        textCurrencyElement.setField( fieldElement.getField() );
        textCurrencyFallbackElement.setField( fieldElement.getField() );

        // 2) take over all formulas

        final FormulaField currencySymbolFormula = fieldElement.getCurrencySymbolFormula();
        // Each setting is read and then cleared, so the element stops drawing the currency part
        // itself; the else branch of CurrencyFieldLayout.layout writes symbol, type, negative type
        // and the one-symbol-per-page values back when the split layout is not used.
        fieldElement.setCurrencySymbolFormula( null );
        final String currencySymbol = fieldElement.getCurrencySymbol();
        fieldElement.setCurrencySymbol( null );

        final FormulaField currencySymbolTypeFormula = fieldElement.getCurrencySymbolTypeFormula();
        fieldElement.setCurrencySymbolTypeFormula( null );
        final int currencySymbolType = fieldElement.getCurrencySymbolType();
        fieldElement.setCurrencySymbolType( 0 );

        final FormulaField positionFormula = fieldElement.getCurrencyPositionFormula();
        fieldElement.setCurrencyPositionFormula( null );
        final int currencyPosition = fieldElement.getCurrencyPosition();
        fieldElement.setCurrencySymbolType( 0 );

        final FormulaField negativeTypeFormula = fieldElement.getNegativeTypeFormula();
        fieldElement.setNegativeTypeFormula( null );
        final int negativeType = fieldElement.getNegativeType();
        fieldElement.setNegativeType( 0 );

        final FormulaField useOneCurrencySymbolPerPageFormula = fieldElement.getUseOneCurrencySymbolPerPageFormula();
        fieldElement.setUseOneCurrencySymbolPerPageFormula( null );
        final boolean useOneCurrencySymbolPerPage = fieldElement.getUseOneCurrencySymbolPerPage();
        fieldElement.setUseOneCurrencySymbolPerPage( false );

        // Set for every converted element, regardless of the currency settings read above.
        fieldElement.setNumberFormatType( 2 );

        // 3) add all helper formulas

        final FormulaField suppressIfPositiveFormula = fields.addFormulaField( "suppressIfPositive"
                                                                               + System.currentTimeMillis(),
                                                                               SUPPRESS_IF_NULL_OR_POSITIVE,
                                                                               3 );

        final FormulaField negativeFormula = fields.addFormulaField( "noSymbolIfPositive"
                                                                     + System.currentTimeMillis(),
                                                                     NO_SYMBOL_IF_POSITIVE,
                                                                     3 );

        final FormulaField fontColorFormula = fields.addFormulaField( DEFAULT_ATTRIBUTE + "FontColor"
                                                                      + System.currentTimeMillis(),
                                                                      DEFAULT_ATTRIBUTE,
                                                                      3 );

        final FormulaField fontSizeFormula = fields.addFormulaField( DEFAULT_ATTRIBUTE + "FontSize"
                                                                     + System.currentTimeMillis(),
                                                                     DEFAULT_ATTRIBUTE,
                                                                     3 );

        final FormulaField fontNameFormula = fields.addFormulaField( DEFAULT_ATTRIBUTE + "FontName"
                                                                     + System.currentTimeMillis(),
                                                                     DEFAULT_ATTRIBUTE,
                                                                     3 );

        final FormulaField fontStyleFormula = fields.addFormulaField( DEFAULT_ATTRIBUTE
                                                                      + "FontStyle"
                                                                      + System.currentTimeMillis(),
                                                                      DEFAULT_ATTRIBUTE,
                                                                      3 );

        final FormulaField underlineFormula = fields.addFormulaField( DEFAULT_ATTRIBUTE
                                                                      + "Underline"
                                                                      + System.currentTimeMillis(),
                                                                      DEFAULT_ATTRIBUTE,
                                                                      3 );

        final FormulaField strikeoutFormula = fields.addFormulaField( DEFAULT_ATTRIBUTE
                                                                      + "Strikeout"
                                                                      + System.currentTimeMillis(),
                                                                      DEFAULT_ATTRIBUTE,
                                                                      3 );

        // Argument order matters: suppressIfPositive fills suppressFormula, suppressIfNull fills
        // negativeSuppressFormula and noSymbolIfPositive fills negativeSymbolFormula.
        final CurrencyFieldLayout.CurrencyFormulas formulas = new CurrencyFieldLayout.CurrencyFormulas( currencySymbolFormula, currencySymbol, currencySymbolTypeFormula,
                                                      currencySymbolType, positionFormula,
                                                      currencyPosition, negativeTypeFormula, negativeType,
                                                      useOneCurrencySymbolPerPageFormula, useOneCurrencySymbolPerPage,
                                                      suppressIfPositiveFormula, suppressIfNullFormula, negativeFormula,
                                                      fontColorFormula, fontNameFormula, fontSizeFormula, fontStyleFormula, strikeoutFormula, underlineFormula );

        // textCurrencyElement becomes the layout's value text, which holds the symbol string; the
        // constructor also adds a "-" paragraph to the symbol text.
        return new CurrencyFieldLayout( layoutFactory, fieldElement, textCurrencyElement, textCurrencySymbolElement, textCurrencyFallbackElement, formulas );
    }

    /**
     * Transfer all style property values between both elements.
     * 
     * @param fieldElement the source element, its style is reset
     * @param text the target text element
     */
    private void transferStyle( FieldElement fieldElement, Text text ) {

        // move the text to the first position of its section
        try {
            // If the move fails, the text keeps the position it was added at and the style
            // transfer still goes ahead.
            text.setIndex( 0 );
        } catch( ReportException e ) {
            // keep the current position
        }

        // copy and reset border and box style
        text.setBackColor( fieldElement.getBackColor() );
        // Each value and formula is copied before the element is reset below; reversing the order
        // would copy the cleared values.
        text.setBackColorFormula( fieldElement.getBackColorFormula() );

        text.setTopLineStyle( fieldElement.getTopLineStyle() );
        text.setTopLineStyleFormula( fieldElement.getTopLineStyleFormula() );

        text.setBottomLineStyle( fieldElement.getBottomLineStyle() );
        text.setBottomLineStyleFormula( fieldElement.getBottomLineStyleFormula() );

        text.setLeftLineStyle( fieldElement.getLeftLineStyle() );
        text.setLeftLineStyleFormula( fieldElement.getLeftLineStyleFormula() );

        text.setRightLineStyle( fieldElement.getRightLineStyle() );
        text.setRightLineStyleFormula( fieldElement.getRightLineStyleFormula() );

        // With the reset below, the background and the four borders appear only on the fallback
        // text and are no longer drawn on the narrower element.
        fieldElement.setBackColor( -1 );

        fieldElement.setLeftLineStyle( 0 );
        fieldElement.setRightLineStyle( 0 );
        fieldElement.setTopLineStyle( 0 );
        fieldElement.setBottomLineStyle( 0 );

        // Formulas are cleared as well, since a remaining formula could otherwise bring a border
        // back on the element.
        fieldElement.setLeftLineStyleFormula( null );
        fieldElement.setRightLineStyleFormula( null );
        fieldElement.setTopLineStyleFormula( null );
        fieldElement.setBottomLineStyleFormula( null );

        fieldElement.setBackColorFormula( null );
    }

}
