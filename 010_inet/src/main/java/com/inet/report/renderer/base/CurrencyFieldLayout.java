/*
 * Splits a currency field into up to three side-by-side elements: an optional sign or parenthesis
 * text, a text holding the currency symbol, and the field itself, which takes the width that is
 * left. The constructor records the field's original bounds and creates the single sign part. Each
 * layoutCurrency call evaluates the symbol type, symbol, negative type and position against the
 * field, measures the font, and then either orders and places the pieces or folds every setting
 * back into the field. All three elements are changed in place, and each call starts again from
 * the stored bounds, so the method can run repeatedly. CurrencyFormulas holds the constant and
 * formula pairs that are evaluated or copied onto the pieces.
 */
package com.inet.report.renderer.base;

import com.inet.font.layout.LayoutFont;
import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.FormulaEvaluator;
import com.inet.report.FormulaField;
import com.inet.report.LayoutProvider;
import com.inet.report.Paragraph;
import com.inet.report.ReportException;
import com.inet.report.Text;
import com.inet.report.TextPart;
import com.inet.report.renderer.ElementTextStyles;
import com.inet.report.renderer.ValueRenderUtils;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to layout a field with a currency formula outside the text.
 */
class CurrencyFieldLayout
{

    /**
     * Its x, width, currency symbol settings, negative type and some formulas are overwritten by
     * every layout pass.
     */
    private final FieldElement element;

    /**
     * Receives the currency symbol string through setNumberText and is sized to the symbol's
     * measured width.
     */
    private final Text numberText;

    /**
     * Carries only signPart, whose text is set to "-", "(" or ")" on each pass.
     */
    private final Text negativeSignText;

    private final Text spacerText;

    private final CurrencyFormulas formulas;

    private final LayoutProvider fontEngine;

    /**
     * Geometry captured once at construction; every pass rebuilds x and width from it, so repeated
     * passes do not keep shrinking the field.
     */
    private final Rectangle bounds;

    private TextPart signPart;

    /**
     * Build a new currency field.
     *
     * @param fontEngine the engine to calculate the with of the string
     * @param element the field element
     * @param numberText calculated text for number
     * @param negativeSignText calculated text for negative sign
     * @param spacerText calculated text for space
     * @param format current currency state
     */
    public CurrencyFieldLayout( LayoutProvider fontEngine, FieldElement element, Text numberText, Text negativeSignText,
                                Text spacerText, CurrencyFormulas format )
    {
        this.fontEngine = fontEngine;
        this.element = element;
        this.bounds = new Rectangle( this.element.getX(), this.element.getY(), this.element.getWidth(),
            this.element.getHeight() );
        this.numberText = numberText;
        this.negativeSignText = negativeSignText;
        this.spacerText = spacerText;
        this.formulas = format;

        // Each construction appends one paragraph to the sign text; later passes change only this
        // part's text and font and never add another.
        Paragraph paragraph = this.negativeSignText.addParagraph();
        signPart = paragraph.addTextPart( "-" );
    }

    /**
     * Layout the currency symbol.
     */
    void layoutCurrency()
    {
        // Each setting is taken from its formula when one is set and from the stored constant
        // otherwise, evaluated against the field; the four results drive every branch below.
        int symbolType = FormulaEvaluator.evaluateInt( formulas.currencySymbolTypeFormula, formulas.currencySymbolType,
            element.getField() );
        String symbol = FormulaEvaluator.evaluateString( formulas.currencySymbolFormula, formulas.currencySymbol,
            element.getField() );
        int negativeType =
            FormulaEvaluator.evaluateInt( formulas.negativeTypeFormula, formulas.negativeType, element.getField() );
        int currencyPosition = FormulaEvaluator.evaluateInt( formulas.currencyPositionFormula, formulas.currencyPosition,
            element.getField() );
        // symbol type 1: the symbol is placed in its own text element, when the font can be measured.
        // One measurement covers sign, symbol and parentheses. Its metrics give the widths of
        // the outside pieces.
        LayoutFont metrics = symbolType == 1 ? measureText( element, "-" + symbol + "()" ) : null;
        if( metrics != null )
        {
            // Both widths come from one layout, so the symbol and sign widths use the same font
            // that the field renders with.
            int symbolWidth = metrics.stringWidth( symbol );
            int negativeSignWidth = metrics.charWidth( '-' );

            negativeSignText.setHorAlign( 2 );
            numberText.setHorAlign( 2 );

            // The per-page flag is evaluated once and moved to the symbol text as
            // suppress-if-duplicated, so the field's own formula is cleared here.
            element.setUseOneCurrencySymbolPerPageFormula( null );
            numberText.setSuppress( false );
            numberText.setSuppressIfDuplicated( FormulaEvaluator.evaluateBoolean( formulas.useOneCurrencySymbolPerPageFormula, formulas.useOneCurrencySymbolPerPage, element.getField() ) );

            // The order matters: font and currency settings are applied before the elements are
            // ordered and placed.
            TextPart numberPart = setNumberText( symbol );
            applyFontFormulas( numberPart );
            applyFontFormulas( signPart );
            applyCurrencyFormat( negativeType, currencyPosition, element );
            applySuppressFormula( negativeType, currencyPosition, numberText );
            applySuppression( negativeType, currencyPosition, negativeSignText );
            // Only the pieces in this list are positioned; with a position outside 0 to 3 the list
            // is empty and nothing is moved.
            Element[] list = orderElements( negativeType, currencyPosition, element, negativeSignText, numberText );
            // Sums the widths of the outside pieces so the field can take the rest. Example:
            // symbol 120 and sign 40 at position 1 with negative type 1 gives 160, or 200 with the
            // extra space added below.
            int totalWidth = 0;
            for( Element e : list )
            {
                if( e == numberText )
                {
                    totalWidth += symbolWidth;
                }
                else if( e == negativeSignText )
                {
                    totalWidth += negativeSignWidth;
                }
            }

            int horAlign = FormulaEvaluator.evaluateInt( element.getHorAlignFormula(), element.getHorAlign(),
                element.getField() );
            boolean addLeadingSpace = false;
            if( horAlign == 1 && ( currencyPosition == 0 || currencyPosition == 1 ) )
            {
                // reserve some space behind a leading symbol
                addLeadingSpace = true;
                totalWidth += negativeSignWidth;
            }

            boolean addTrailingSpace = false;
            if( ( horAlign == 3 || horAlign == 0 ) && ( currencyPosition == 2 || currencyPosition == 3 ) )
            {
                // reserve some space behind the value before a trailing symbol
                addTrailingSpace = true;
                totalWidth += negativeSignWidth;
            }

            // Places the pieces left to right from the original x. Example: x 100, width 1000, the
            // widths above with horizontal alignment 1: sign 100 to 140, symbol 140 to 260, a gap
            // to 300, field 300 with width 800, ending at 1100.
            int posX = bounds.x;
            for( Element e : list )
            {
                e.setX( posX );
                if( e == numberText )
                {
                    e.setWidth( symbolWidth );
                    posX += symbolWidth;
                    if( addLeadingSpace )
                    {
                        posX += negativeSignWidth;
                    }
                }
                else if( e == negativeSignText )
                {
                    e.setWidth( negativeSignWidth );
                    posX += negativeSignWidth;
                }
                else if( e == element )
                {
                    // Uses the total including any reserved gap, so the gap skipped after the
                    // symbol or the field is taken out of the field's width and the row still ends
                    // at bounds.x plus bounds.width.
                    int width = bounds.width - totalWidth;
                    e.setWidth( width );
                    posX += width;
                    if( addTrailingSpace )
                    {
                        posX += negativeSignWidth;
                    }
                }
            }
        }

        else
        {
            // remove additional elements if symbol is not outside
            numberText.setSuppress( true );
            // This branch is taken when the symbol type is not 1 or when measureText returned
            // null; both extra texts are hidden and the field gets back its full original bounds.
            numberText.setSuppressFormula( null );
            negativeSignText.setSuppress( true );
            negativeSignText.setSuppressFormula( null );
            element.setX( bounds.x );
            element.setWidth( bounds.width );

            // Writes the evaluated values back as constants so the field draws its own symbol; the
            // per-page formula cleared in the other branch is restored here.
            element.setCurrencySymbolType( symbolType );
            element.setCurrencySymbol( symbol );
            element.setNegativeType( negativeType );
            element.setUseOneCurrencySymbolPerPage( this.formulas.useOneCurrencySymbolPerPage );
            element.setUseOneCurrencySymbolPerPageFormula( this.formulas.useOneCurrencySymbolPerPageFormula );
        }
    }

    /**
     * Order the parts depending on currency position and negative type.
     */
    private Element[] orderElements( int negativeType, int position, Element element, Element negativeSign, Element numberPart )
    {
        // Positions 0 and 1 put the symbol before the field and positions 2 and 3 put it after.
        // The sign is added only at position 3 unless the negative type is 0 or 1, and only at
        // position 1 unless it is 0 or 2.
        List<Element> list = new ArrayList<Element>();
        if( position == 3 )
        {
            list.add( element );
            list.add( numberPart );
            if( negativeType != 1 && negativeType != 0 )
            {
                list.add( negativeSign );
            }
        }

        else if( position == 2 )
        {
            list.add( element );
            list.add( numberPart );
        }

        else if( position == 1 )
        {
            if( negativeType != 2 && negativeType != 0 )
            {
                list.add( negativeSign );
            }
            list.add( numberPart );
            list.add( element );
        }
        else if( position == 0 )
        {
            list.add( numberPart );
            list.add( element );
        }

        return list.toArray( new Element[0] );
    }

    /**
     * Apply the currency symbol and negative type settings to the field element. For parenthesis the sign text is also
     * modified.
     *
     * @return the field element
     */
    private Element applyCurrencyFormat( int negativeType, int position, FieldElement numberText )
    {

        // Resets the sign to "-" first, because an earlier pass may have left a parenthesis in it.
        signPart.setText( "-" );
        // For negative type 3 the parentheses are split: the field gets one as its own currency
        // symbol with no separator, and the sign text gets the other, so a pair still surrounds
        // value and symbol.
        if( negativeType == 3 && ( position == 3 || position == 1 ) )
        {
            // as the sign will be a new component we need to set some extra values
            numberText.setCurrencySymbolType( 2 );
            if( position == 3 )
            {
                numberText.setCurrencySymbolTypeFormula( formulas.currencyFormulaForNegative );
                numberText.setCurrencySymbol( "(" );
                numberText.setCurrencySeparator( "" );
                numberText.setCurrencyPosition( 1 );
                // replace sign text

                signPart.setText( ")" );

            }
            else
            {
                numberText.setCurrencySymbolTypeFormula( formulas.currencyFormulaForNegative );
                numberText.setCurrencySymbol( ")" );
                numberText.setCurrencySeparator( "" );
                numberText.setCurrencyPosition( 3 );
                // replace sign text

                signPart.setText( "(" );

            }
        }

        else if( negativeType == 2 && position != 3 )
        {
            numberText.setCurrencySymbolTypeFormula( formulas.currencyFormulaForNegative );
            numberText.setCurrencyPosition( 3 );
            numberText.setCurrencySymbol( "-" );

        }
        else
        {
            numberText.setCurrencySymbolTypeFormula( null );
            numberText.setCurrencySymbolType( 0 );
        }

        // The field keeps its negative type only in the cases where applySuppression hides the
        // sign text; otherwise 0 is set, so the field draws no sign of its own.
        if( negativeType == 1 && position != 1 )
        {
            numberText.setNegativeType( negativeType );
        }
        else if( negativeType == 3 && ( position == 2 || position == 0 ) )
        {
            numberText.setNegativeType( negativeType );
        }
        else
        {
            numberText.setNegativeType( 0 );
        }
        return numberText;

    }

    /**
     * Set the suppress formula of the element.
     *
     * @param element the element
     */
    private void applySuppressFormula( int negativeType, int position, Element element )
    {
        // The alternate suppress formula goes to the symbol text; the negative type and position
        // are not read.
        FormulaField suppressAtRenderTime = formulas.suppressFormulaAlt;

        element.setSuppressFormula( suppressAtRenderTime );
    }

    /**
     * Apply suppression for elements from outside.
     *
     * @param element the element
     */
    private void applySuppression( int negativeType, int position, Element element )
    {

        // These branches match those of applyCurrencyFormat: the sign text is hidden whenever the
        // field draws the sign or there is none, and is shown only with the sign suppress formula.
        if( negativeType == 2 && position != 3 )
        {
            element.setSuppress( true );
        }
        else if( negativeType == 1 && position != 1 )
        {
            element.setSuppress( true );
        }
        else if( negativeType == 3 && ( position == 2 || position == 0 ) )
        {
            element.setSuppress( true );
        }
        else if( negativeType == 0 )
        {
            element.setSuppress( true );
        }
        else
        {
            element.setSuppress( false );
            FormulaField filter = formulas.suppressFormula;
            element.setSuppressFormula( filter );

        }

    }

    /**
     * Set the text for the number text.
     *
     * @param text number text to be set
     */
    protected TextPart setNumberText( String text )
    {

        TextPart part;
        // The first call creates the paragraph and part; later calls reuse part 0, which must be a
        // TextPart, so repeated passes do not stack text.
        if( numberText.getParagraphCount() == 0 )
        {
            Paragraph paragraph = numberText.addParagraph();
            part = paragraph.addTextPart( text );

        }
        else
        {
            Paragraph numberParagraph = numberText.getParagraph( 0 );
            part = (TextPart)numberParagraph.getPart( 0 );
            part.setText( text );
        }
        return part;

    }

    /**
     * Modify the font to the values of the field value.
     *
     * @param part text part to be changed
     */
    private void applyFontFormulas( TextPart part )
    {
        // Copies the field's evaluated font onto the part as constants.
        part.setFontName( ValueRenderUtils.evaluateString( element.getFontNameFormula(), element.getFontName(), element.getField() ) );
        part.setFontColor( ValueRenderUtils.evaluateInt( element.getFontColorFormula(), element.getFontColor(), element.getField() ) );
        part.setFontStyle( ValueRenderUtils.evaluateInt( element.getFontStyleFormula(), element.getFontStyle(), element.getField() ) );
        part.setUnderline( ValueRenderUtils.evaluateBoolean( element.getUnderlineFormula(), element.isUnderline(), element.getField() ) );
        part.setStrikeout( ValueRenderUtils.evaluateBoolean( element.getStrikeoutFormula(), element.isStrikeout(), element.getField() ) );
        // The stored size in twips is divided by 20 for the formula default and multiplied back.
        // Example: 210 twips evaluates to 10.5 and is set as 210; fractional twips are truncated
        // by the cast.
        part.setFontSizeTwips( (int)( ValueRenderUtils.evaluateDouble( element.getFontSizeFormula(), element.getFontSizeTwips() / 20.0, element.getField() ) * 20 ) );

        // do not use the field value any more
        part.setFontColorFormula( formulas.fontColorFormula );
        part.setFontSizeFormula( formulas.fontSizeFormula );
        part.setFontNameFormula( formulas.fontNameFormula );
        part.setFontStyleFormula( formulas.fontStyleFormula );
        part.setUnderlineFormula( formulas.underlineFormula );
        part.setStrikeoutFormula( formulas.strikeoutFormula );
    }

    private LayoutFont measureText( FieldElement field, String text )
    {
        // Points are multiplied by 20 to give the twips the layout call expects.
        int fontSizeTwips = ElementTextStyles.getFontSizePoints( field ) * 20; // points to twips
        String fontName = ElementTextStyles.getFontName( field );
        int style = ElementTextStyles.getFontStyleFlags( field );

        try
        {
            // A ReportException leads to null below, which makes layoutCurrency keep the symbol
            // inside the field.
            return fontEngine.createLayout( fontName, style, fontSizeTwips, text );
        }
        catch( ReportException e )
        {

        }
        return null;
    }

    /**
     * Get the currency field.
     *
     * @return the currency field
     */
    FieldElement getElement()
    {
        return element;
    }

    /**
     * Stores all individual formulas for currency elements.
     */
    static class CurrencyFormulas
    {

        private final FormulaField currencySymbolFormula;

        private final String currencySymbol;

        private final FormulaField currencySymbolTypeFormula;

        private final int currencySymbolType;

        private final FormulaField currencyPositionFormula;

        private final int currencyPosition;

        private final FormulaField negativeTypeFormula;

        private final int negativeType;

        private final FormulaField useOneCurrencySymbolPerPageFormula;

        private final boolean useOneCurrencySymbolPerPage;

        /**
         * Given to the sign text when it is shown; suppressFormulaAlt is always given to the
         * symbol text.
         */
        private final FormulaField suppressFormula;

        private final FormulaField suppressFormulaAlt;

        /**
         * Set as the field's currency symbol type formula whenever the field takes over a
         * parenthesis or the "-".
         */
        private final FormulaField currencyFormulaForNegative;

        /**
         * These six replace the formulas on the symbol and sign parts after their fonts are copied
         * from the field.
         */
        private final FormulaField fontColorFormula;

        private final FormulaField fontNameFormula;

        private final FormulaField fontSizeFormula;

        private final FormulaField fontStyleFormula;

        private final FormulaField strikeoutFormula;

        private final FormulaField underlineFormula;

        /**
         * Create new formula states.
         */
        CurrencyFormulas( FormulaField currencySymbolFormula, String currencySymbol, FormulaField currencySymbolTypeFormula, int currencySymbolType, FormulaField currencyPositionFormula, int currencyPosition, FormulaField negativeTypeFormula, int negativeType, FormulaField useOneCurrencySymbolPerPageFormula, boolean useOneCurrencySymbolPerPage, FormulaField suppressFormula, FormulaField suppressFormulaAlt, FormulaField currencyFormulaForNegative, FormulaField fontColorFormula, FormulaField fontNameFormula, FormulaField fontSizeFormula, FormulaField fontStyleFormula, FormulaField strikeoutFormula, FormulaField underlineFormula )
        {
            this.currencySymbolFormula = currencySymbolFormula;
            this.currencySymbol = currencySymbol;
            this.currencySymbolTypeFormula = currencySymbolTypeFormula;
            this.currencySymbolType = currencySymbolType;
            this.currencyPositionFormula = currencyPositionFormula;
            this.currencyPosition = currencyPosition;
            this.negativeTypeFormula = negativeTypeFormula;
            this.negativeType = negativeType;
            this.useOneCurrencySymbolPerPageFormula = useOneCurrencySymbolPerPageFormula;
            this.useOneCurrencySymbolPerPage = useOneCurrencySymbolPerPage;
            this.suppressFormula = suppressFormula;
            this.suppressFormulaAlt = suppressFormulaAlt;
            this.currencyFormulaForNegative = currencyFormulaForNegative;
            this.fontColorFormula = fontColorFormula;
            this.fontNameFormula = fontNameFormula;
            this.fontSizeFormula = fontSizeFormula;
            this.fontStyleFormula = fontStyleFormula;
            this.strikeoutFormula = strikeoutFormula;
            this.underlineFormula = underlineFormula;
        }
    }

}
