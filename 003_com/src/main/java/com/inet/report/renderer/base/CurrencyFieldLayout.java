package com.inet.report.renderer.base;

import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.FormulaEvaluator;
import com.inet.report.FormulaField;
import com.inet.report.LayoutFactory;
import com.inet.report.ReportException;
import com.inet.report.Text;
import com.inet.report.TextPart;
import com.inet.report.layout.LayoutFont;
import com.inet.report.renderer.FontRenderer;
import com.inet.report.renderer.ValueRenderer;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * The layout implementation has two modes. It can render the currency field as a normal field or
 * sets all the element properties to show the value when the document is processed.<br/>
 * <br/>
 * All elements are re-layouted when they are used in this special mode.<br/>
 */
class CurrencyFieldLayout {

    private final static String MINUS_SYMBOL = "-";

    private final FieldElement fieldElement;

    private final Text valueText;

    private final Text symbolText;

    private final Text fallbackText;

    private final LayoutFactory layoutFactory;

    private final CurrencyFormulas formulas;

    /**
     * Original geometry, captured once, so every layout() call starts from it even after an
     * earlier call moved or narrowed fieldElement.
     */
    private final Rectangle bounds;

    /**
     * This part lives in symbolText. applyCurrencyFormat may replace its "-" with a bracket.
     */
    private TextPart minusPart;

    /**
     * Constructs a new instance of <code>CurrencyFieldLayout</code>.
     *
     * @param layoutFactory measures string lengths
     * @param fieldElement the original field element (still at the Section)
     * @param valueText the value
     * @param symbolText the symbol draw at the needed place
     * @param fallbackText a text to adapt to the necessary layout for the text elements
     * @param formulas all formula references for each fake property
     */
    public CurrencyFieldLayout( LayoutFactory layoutFactory, FieldElement fieldElement, Text valueText,
            Text symbolText, Text fallbackText, CurrencyFormulas formulas ) {
        this.layoutFactory = layoutFactory;
        this.fieldElement = fieldElement;

        this.bounds = new Rectangle(
                                     this.fieldElement.getX(),
                                     this.fieldElement.getY(),
                                     this.fieldElement.getWidth(),
                                     this.fieldElement.getHeight() );

        this.valueText = valueText;
        this.symbolText = symbolText;
        this.fallbackText = fallbackText;
        this.formulas = formulas;
        // The part is added only once, here. Later layout() calls change only its text and
        // formatting.
        this.minusPart = this.symbolText.addParagraph().addTextPart( "-" );
    }

    /**
     * Do the necessary layout at the fake Text elements.
     */
    void layout() {
        // All four values are evaluated against the field on each call and then used as constants
        // for this layout.
        final int symbolType = FormulaEvaluator.evaluateInt(
                                                             formulas.symbolTypeFormula,
                                                             formulas.symbolType,
                                                             fieldElement.getField() );

        final String symbol = FormulaEvaluator.evaluateString(
                                                               formulas.symbolFormula,
                                                               formulas.symbol,
                                                               fieldElement.getField() );

        final int negativeType = FormulaEvaluator.evaluateInt(
                                                               formulas.negativeFormula,
                                                               formulas.negativeType,
                                                               fieldElement.getField() );

        final int position = FormulaEvaluator.evaluateInt(
                                                           formulas.positionFormula,
                                                           formulas.position,
                                                           fieldElement.getField() );

        // Symbol type 1 splits the field into separate text elements when the font can be
        // measured. Any other case leaves the currency formatting to fieldElement itself.
        final LayoutFont layout = symbolType == 1 ? createMetrics( fieldElement, "-" + symbol + "()" ) : null;
        if( layout != null ) {
            // the currency symbol is rendered by the fake text elements

            // symbolWidth measures the whole symbol and minusWidth one minus char. The same
            // minusWidth is also reserved for a bracket.
            final int symbolWidth = layout.stringWidth( symbol );

            final int minusWidth = layout.charWidth( '-' );

            // change the alignment of the fake text elements
            symbolText.setHorAlign( 2 );
            valueText.setHorAlign( 2 );

            // The one-symbol-per-page setting moves to valueText as suppress-if-duplicated, so
            // fieldElement must not apply it as well.
            fieldElement.setUseOneCurrencySymbolPerPageFormula( null );
            valueText.setSuppress( false );

            valueText.setSuppressIfDuplicated( FormulaEvaluator.evaluateBoolean(
                                                                                 formulas.oneSymbolFormula,
                                                                                 formulas.oneSymbolPerPage,
                                                                                 fieldElement.getField() ) );

            // all fake text elements needs to have the formatting from the FieldElement
            applyFontFormatting( setValueText( symbol ) );
            applyFontFormatting( minusPart );
            applyCurrencyFormat( negativeType, position, fieldElement );
            // valueText is hidden only for null values. symbolText may also be hidden for
            // non-negative values; see applySuppression.
            applySuppressFormula( negativeType, position, valueText );
            applySuppression( negativeType, position, symbolText );

            // horizontal order of the elements
            Element[] elements = orderElements( negativeType, position, fieldElement, symbolText,
                    valueText );

            // calculate the needed space:
            int neededSpace = 0;
            // Only the text elements take fixed widths: valueText holds the symbol and symbolText
            // the minus or bracket. fieldElement gets whatever width remains.
            for( Element element : elements ) {
                if( element == valueText ) {
                    neededSpace += symbolWidth;
                } else if( element == symbolText ) {
                    neededSpace += minusWidth;
                }
            }

            int alignmentCorrection = FormulaEvaluator.evaluateInt( fieldElement.getHorAlignFormula(),
                                                                          fieldElement.getHorAlign(),
                                                                          fieldElement.getField() );

            // reserve additional space depending on the alignment and the position
            boolean correctMinus = false;
            // Example: bounds 100 wide, symbolWidth 10, minusWidth 4, position 1, negative type 3,
            // alignment 1. The order is symbolText, valueText, fieldElement, and neededSpace is 4
            // + 10 + 4 = 18. fieldElement then starts 18 right of bounds.x and is 82 wide.
            if( alignmentCorrection == 1
                && (position == 0 || position == 1) ) {
                neededSpace += minusWidth;
                correctMinus = true;
            }

            boolean correctBracket = false;
            // This reserve lies to the right of fieldElement, and nothing is placed in it.
            if( (alignmentCorrection == 3 || alignmentCorrection == 0)
                && (position == 2 || position == 3) ) {
                neededSpace += minusWidth;
                correctBracket = true;
            }

            // place the elements from left to right
            int x = bounds.x;

            // Elements are placed side by side from bounds.x, and the reserved gaps are skipped
            // inside this loop. Widths plus gaps therefore add up to bounds.width.
            for( Element element : elements ) {
                element.setX( x );

                if( element == valueText ) {
                    element.setWidth( symbolWidth );
                    x += symbolWidth;

                    if( correctMinus ) {
                        // skip the space for the minus char
                        x += minusWidth;
                    }
                } else if( element == symbolText ) {
                    element.setWidth( minusWidth );
                    x += minusWidth;
                } else if( element == fieldElement ) {
                    final int realWidth = bounds.width - neededSpace;
                    element.setWidth( realWidth );
                    x += realWidth;

                    if( correctBracket ) {
                        // skip the space for the bracket char
                        x += minusWidth;
                    }
                }
            }

        } else {
            // we do not need the fake text elements and their formulas.
            valueText.setSuppress( true );
            // Back to single-element mode: the helper texts are hidden, and fieldElement returns
            // to its captured bounds because an earlier call may have moved it.
            valueText.setSuppressFormula( null );
            symbolText.setSuppress( true );
            symbolText.setSuppressFormula( null );

            // the original element needs to be in the original position (if it was moved at a
            // previous run)
            fieldElement.setX( bounds.x );
            fieldElement.setWidth( bounds.width );

            // The evaluated values are written back as constants. Only the one-symbol-per-page
            // formula is restored as a formula.
            fieldElement.setCurrencySymbolType( symbolType );
            fieldElement.setCurrencySymbol( symbol );
            fieldElement.setNegativeType( negativeType );
            fieldElement.setUseOneCurrencySymbolPerPage( formulas.oneSymbolPerPage );
            fieldElement.setUseOneCurrencySymbolPerPageFormula( formulas.oneSymbolFormula );
        }
    }

    /**
     * Order the elements assigned to the current layout in their horizontal order.
     *
     * @param negativeType the negative type
     * @param position the currency position
     * @param fieldElement the original field element
     * @param symbolText the symbol text element
     * @param valueText the value text element
     * @return an array with the sorted Elements
     */
    private Element[] orderElements( int negativeType, int position, Element fieldElement,
            Element symbolText, Element valueText ) {

        List<Element> result = new ArrayList<>();

        // Any position other than 0 to 3 yields an empty array, so no element is moved or resized.
        if( position == 3 ) {
            result.add( fieldElement );
            result.add( valueText );

            // At position 3, symbolText follows valueText except for negative types 0 and 1. At
            // position 1, it precedes valueText except for 0 and 2. Positions 0 and 2 never
            // include it.
            if( negativeType != 1
                && negativeType != 0 ) {
                result.add( symbolText );
            }

        } else if( position == 2 ) {
            result.add( fieldElement );
            result.add( valueText );
        } else if( position == 1 ) {
            if( negativeType != 2
                && negativeType != 0 ) {
                result.add( symbolText );
            }

            result.add( valueText );
            result.add( fieldElement );
        } else if( position == 0 ) {
            result.add( valueText );
            result.add( fieldElement );
        }
        return result.toArray( new Element[0] );
    }

    /**
     * Applies the currency symbol and negative type settings to the original field element.
     *
     * @param negativeType the negative type
     * @param position the currency position
     * @param element the original field element
     * @return the original element
     */
    private Element applyCurrencyFormat( int negativeType, int position, FieldElement element ) {
        // Negative type 3 at position 3 or 1 splits the brackets. fieldElement shows one bracket
        // as its currency symbol with no separator, and minusPart holds the other. The symbol type
        // formula shows no symbol for null or non-negative values.
        minusPart.setText( MINUS_SYMBOL );
        if( negativeType == 3
            && (position == 3 || position == 1) ) {
            element.setCurrencySymbolType( 2 );
            if( position == 3 ) {
                element.setCurrencySymbolTypeFormula( formulas.negativeSymbolFormula );
                element.setCurrencySymbol( "(" );
                element.setCurrencySeparator( "" );
                element.setCurrencyPosition( 1 );
                minusPart.setText( ")" );
            } else {
                element.setCurrencySymbolTypeFormula( formulas.negativeSymbolFormula );
                element.setCurrencySymbol( ")" );
                element.setCurrencySeparator( "" );
                element.setCurrencyPosition( 3 );
                minusPart.setText( "(" );
            }
        } else if( negativeType == 2
                   && position != 3 ) {
            // Below position 3, negative type 2 shows "-" as the symbol of fieldElement, again
            // only for negative values through the same formula.
            element.setCurrencySymbolTypeFormula( formulas.negativeSymbolFormula );
            element.setCurrencyPosition( 3 );
            element.setCurrencySymbol( "-" );
        } else {
            // All other combinations drop the currency symbol from fieldElement, and valueText
            // shows it instead.
            element.setCurrencySymbolTypeFormula( null );
            element.setCurrencySymbolType( 0 );
        }

        // keep the negative type at the original element for some combinations
        if( negativeType == 1
            && position != 1 ) {
            element.setNegativeType( negativeType );
        } else if( negativeType == 3
                   && (position == 2 || position == 0) ) {
            element.setNegativeType( negativeType );
        } else {
            // Otherwise the sign is left to symbolText or to the bracket symbols, so fieldElement
            // gets negative type 0.
            element.setNegativeType( 0 );
        }

        return element;
    }

    /**
     * Sets the suppress formula of the value text.
     *
     * @param negativeType the negative type
     * @param position the currency position
     * @param element the element to change
     */
    private void applySuppressFormula( int negativeType, int position, Element element ) {
        // This is always the suppress-if-null formula from the factory; the type and position do
        // not matter.
        element.setSuppressFormula( formulas.negativeSuppressFormula );
    }

    /**
     * Suppresses the symbol element if it is not needed for the negative type and position.
     *
     * @param negativeType the negative type
     * @param position the currency position
     * @param element the element to change
     */
    private void applySuppression( int negativeType, int position, Element element ) {
        // For negative types 0 to 3, symbolText stays visible exactly where orderElements places
        // it. While visible, it is hidden for null or non-negative values.
        if( negativeType == 2
            && position != 3 ) {
            element.setSuppress( true );
        } else if( negativeType == 1
                   && position != 1 ) {
            element.setSuppress( true );
        } else if( negativeType == 3
                   && (position == 2 || position == 0) ) {
            element.setSuppress( true );
        } else if( negativeType == 0 ) {
            element.setSuppress( true );
        } else {
            element.setSuppress( false );
            element.setSuppressFormula( formulas.suppressFormula );
        }
    }

    /**
     * @param text the text to set
     * @return the first text part of the value text
     */
    protected TextPart setValueText( String text ) {
        TextPart part;
        // The first call creates the paragraph. Later calls reuse part 0 of paragraph 0, so
        // repeated layouts add no parts. This relies on that part being a TextPart.
        if( valueText.getParagraphCount() == 0 ) {
            part = valueText.addParagraph().addTextPart( text );
        } else {
            part = (TextPart)valueText.getParagraph( 0 ).getPart( 0 );
            part.setText( text );
        }

        return part;
    }

    /**
     * @param textPart the part to format like the field element
     */
    private void applyFontFormatting( TextPart textPart ) {
        // Each attribute is evaluated once against the field and stored as a constant. The
        // default-attribute formulas set below come from the factory.
        textPart.setFontName( ValueRenderer.evaluateValue( fieldElement.getFontNameFormula(),
                                                           fieldElement.getFontName(),
                                                           fieldElement.getField() ) );

        textPart.setFontColor( ValueRenderer.evaluateValue( fieldElement.getFontColorFormula(),
                                                            fieldElement.getFontColor(),
                                                            fieldElement.getField() ) );

        textPart.setFontStyle( ValueRenderer.evaluateValue( fieldElement.getFontStyleFormula(),
                                                            fieldElement.getFontStyle(),
                                                            fieldElement.getField() ) );

        textPart.setUnderline( ValueRenderer.evaluateValue( fieldElement.getUnderlineFormula(),
                                                            fieldElement.isUnderline(),
                                                            fieldElement.getField() ) );

        textPart.setStrikeout( ValueRenderer.evaluateValue( fieldElement.getStrikeoutFormula(),
                                                            fieldElement.isStrikeout(),
                                                            fieldElement.getField() ) );

        // The font size is evaluated in points and stored in twips, at 20 per point. The cast
        // truncates, so 10.49 pt gives 209.8, stored as 209 twips.
        final double fontSize = ValueRenderer.evaluateValue( fieldElement.getFontSizeFormula(),
                                                             fieldElement.getFontSizeTwips() / 20.0,
                                                             fieldElement.getField() );

        textPart.setFontSizeTwips( (int)(fontSize * 20.0) );

        // set the default attribute formulas at the fake text part
        textPart.setFontColorFormula( formulas.fontColorFormula );
        textPart.setFontSizeFormula( formulas.fontSizeFormula );
        textPart.setFontNameFormula( formulas.fontNameFormula );
        textPart.setFontStyleFormula( formulas.fontStyleFormula );
        textPart.setUnderlineFormula( formulas.underlineFormula );
        textPart.setStrikeoutFormula( formulas.strikeoutFormula );
    }

    /**
     * Create an font metrics implementation for the right font.
     *
     * @param fieldElement the element with the font settings
     * @param text the text to measure
     * @return the new instance, or null on error
     */
    private LayoutFont createMetrics( FieldElement fieldElement, String text ) {
        // Point size times 20 gives twips, so 10 becomes 200. A ReportException makes this method
        // return null.
        int fontSizeTwips = FontRenderer.getFontSize( fieldElement ) * 20;
        String fontName = FontRenderer.getFontName( fieldElement );
        int fontStyle = FontRenderer.getFontStyle( fieldElement );
        try {
            return layoutFactory.createLayout( fontName, fontStyle, fontSizeTwips, text );
        } catch( ReportException e ) {
            return null;
        }
    }

    /**
     * @return the original {@link FieldElement}
     */
    FieldElement getFieldElement() {
        return fieldElement;
    }

    /**
     * @return the used value text {@link Text} element
     */
    public Text getValueText() {
        return valueText;
    }

    /**
     * @return the used dedicated symbol {@link Text} element
     */
    public Text getSymbolText() {
        return symbolText;
    }

    /**
     * @return the used fallback {@link Text} element
     */
    public Text getFallbackText() {
        return fallbackText;
    }

    /**
     * Settings taken from fieldElement by CurrencyFieldFactory, plus the helper formulas it
     * creates. Each stored value serves as the default for its formula.
     */
    static class CurrencyFormulas {
        final private FormulaField symbolFormula;

        final private String symbol;

        final private FormulaField symbolTypeFormula;

        final private int symbolType;

        final private FormulaField positionFormula;

        final private int position;

        final private FormulaField negativeFormula;

        final private int negativeType;

        final private FormulaField oneSymbolFormula;

        final private boolean oneSymbolPerPage;

        final private FormulaField suppressFormula;

        final private FormulaField negativeSuppressFormula;

        final private FormulaField negativeSymbolFormula;

        final private FormulaField fontColorFormula;

        final private FormulaField fontNameFormula;

        final private FormulaField fontSizeFormula;

        final private FormulaField fontStyleFormula;

        final private FormulaField strikeoutFormula;

        final private FormulaField underlineFormula;

        /**
         * Constructs a new instance of <code>CurrencyFormulas</code>.
         *
         * @param symbolFormula
         * @param symbol
         * @param symbolTypeFormula
         * @param symbolType
         * @param positionFormula
         * @param position
         * @param negativeFormula
         * @param negativeType
         * @param oneSymbolFormula
         * @param oneSymbolPerPage
         * @param suppressFormula
         * @param negativeSuppressFormula
         * @param negativeSymbolFormula
         * @param fontColorFormula
         * @param fontNameFormula
         * @param fontSizeFormula
         * @param fontStyleFormula
         * @param strikeoutFormula
         * @param underlineFormula
         */
        CurrencyFormulas( FormulaField symbolFormula, String symbol, FormulaField symbolTypeFormula,
                int symbolType, FormulaField positionFormula, int position,
                FormulaField negativeFormula, int negativeType, FormulaField oneSymbolFormula,
                boolean oneSymbolPerPage, FormulaField suppressFormula,
                FormulaField negativeSuppressFormula, FormulaField negativeSymbolFormula,
                FormulaField fontColorFormula, FormulaField fontNameFormula,
                FormulaField fontSizeFormula, FormulaField fontStyleFormula,
                FormulaField strikeoutFormula, FormulaField underlineFormula ) {
            this.symbolFormula = symbolFormula;
            this.symbol = symbol;
            this.symbolTypeFormula = symbolTypeFormula;
            this.symbolType = symbolType;
            this.positionFormula = positionFormula;
            this.position = position;
            this.negativeFormula = negativeFormula;
            this.negativeType = negativeType;
            this.oneSymbolFormula = oneSymbolFormula;
            this.oneSymbolPerPage = oneSymbolPerPage;
            this.suppressFormula = suppressFormula;
            this.negativeSuppressFormula = negativeSuppressFormula;
            this.negativeSymbolFormula = negativeSymbolFormula;
            this.fontColorFormula = fontColorFormula;
            this.fontNameFormula = fontNameFormula;
            this.fontSizeFormula = fontSizeFormula;
            this.fontStyleFormula = fontStyleFormula;
            this.strikeoutFormula = strikeoutFormula;
            this.underlineFormula = underlineFormula;
        }
    }

}
