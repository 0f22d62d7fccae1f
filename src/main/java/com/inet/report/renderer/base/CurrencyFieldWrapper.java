package com.inet.report.renderer.base;

import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.FontLayoutProvider;
import com.inet.report.FormulaField;
import com.inet.report.PropertiesUtils;
import com.inet.report.ReportException;
import com.inet.report.Text;
import com.inet.report.TextPart;
import com.inet.report.layout.FontLayout;
import com.inet.report.renderer.FontPropertiesUtils;
import com.inet.report.renderer.ValuePropertiesUtils;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Internal model object representing a special kind of {@code FieldElement}.
 * Currency fields are to be formatted with a special kind of layout, so it is split into serveral
 * subparts that are managed by an instance of this class
 * 
 */
class CurrencyFieldWrapper { 

    /**
     * String for minus signs. '-' by default.
     */
    private final static String MINUS_SYMBOL = "-";

    private final FieldElement element;

    private final Text currencyLabel;

    private final Text minusLabel;

    private final Text borderPlaceholder;

    private final FontLayoutProvider provider;

    private final Rectangle origDim;

    private final String origCurrencySeparator;

    private final SubFieldInfo symbolInfo;

    private TextPart minusTextPart;

    public CurrencyFieldWrapper( FontLayoutProvider provider, FieldElement element, Text currencyLabel,
            Text minusLabel, Text borderPlaceholder, SubFieldInfo symbolInfo ) {
        this.provider = provider;
        this.element = element;
        this.origDim = new Rectangle( this.element.getX(), this.element.getY(), this.element.getWidth(), //
          this.element.getHeight() );
        this.origCurrencySeparator = this.element.getCurrencySeparator();
        this.currencyLabel = currencyLabel;
        this.minusLabel = minusLabel;
        this.borderPlaceholder = borderPlaceholder;
        this.symbolInfo = symbolInfo;

        minusTextPart = this.minusLabel.addParagraph().addTextPart( MINUS_SYMBOL );
    }

    /**
     * Set up the positions of all parts of the currency field.
     * <p>
     * The possibilities to arrange the symbols next to each other are handled in
     * the methods {@link #layoutCurrencyLabelSubPartFor(int, int, Element)}, {@link #layoutFieldElementSubPartFor(int, int, FieldElement)}
     * and {@link #layoutMinusLabelSubPartFor(int, int, Element)}. Each method performs property changes on either the
     * {@link #getCurrencySymbol() currency element}, its {@link #getMinusSymbol() minus} sibling or the element itself.
     */
    void positionElements() {
        int currencyType = PropertiesUtils.evalIntegerProperty( symbolInfo.currencyTypeFormula,
            symbolInfo.defaultStaticSymbolType, element.getField() );
        String symbol = PropertiesUtils.evalStringProperty( symbolInfo.symbolFormula,
            symbolInfo.defaultStaticSymbol, element.getField() );

        int negativeType = PropertiesUtils.evalIntegerProperty( symbolInfo.negativeTypeFormula,
            symbolInfo.defaultStaticNegativeType, element.getField() );
        int currencyPosition = PropertiesUtils.evalIntegerProperty( symbolInfo.currencyPositionFormula,
            symbolInfo.defaultStaticCurrencyPosition, element.getField() );

        // symbol type 1 is laid out with separate labels for the currency symbol and the minus sign
        if( currencyType == 1 ) {
            // Symbol, minus sign and brackets go into the layout text so all the glyphs measured
            // below are covered by it.
            FontLayout currentLayout = getCurrentLayout( element, MINUS_SYMBOL + symbol + "()" );
            // The symbol label gets exactly this width, so a symbol wider than its text is clipped
            // by its own label.
            int stringWidth = currentLayout.stringWidth( symbol );
            int charWidth = currentLayout.charWidth( MINUS_SYMBOL.charAt( 0 ) );

            minusLabel.setHorAlign( 2 );
            currencyLabel.setHorAlign( 2 );

            // The per-page rule moves to the symbol label as suppress-if-duplicated, so it is
            // cleared on the field to keep it from acting twice.
            element.setUseOneCurrencySymbolPerPageFormula( null );
            currencyLabel.setSuppress( false );
            currencyLabel.setSuppressIfDuplicated( PropertiesUtils.evalBooleanProperty(
                symbolInfo.oneSymbolPerPageFormula, symbolInfo.defaultOneSymbol, element.getField() ) );
            
            // Reuses the first part of the label when present, so calling positionElements again
            // does not stack extra paragraphs.
            TextPart textPart = getCurrencySymbolTextPart( symbol );
            copyFontPropertiesTo( textPart );
            copyFontPropertiesTo( minusTextPart );
            
            minusTextPart.setText( MINUS_SYMBOL );
            layoutFieldElementSubPartFor( negativeType, currencyPosition, element );
            layoutCurrencyLabelSubPartFor( negativeType, currencyPosition, currencyLabel );
            layoutMinusLabelSubPartFor( negativeType, currencyPosition, minusLabel );

            // set position and widths PER NEGATIVE TYPE
            //
            // those cases where no minus element is shown are already correctly handled by the field itself

            Element[] orderedElements = getOrderedElementsFor( negativeType, currencyPosition, element, minusLabel,
              currencyLabel );
            // Only the minus and symbol labels count here; the field element contributes nothing,
            // because its width is what is left over from the original rectangle.
            final int occupiedWidth1 = calculateOccupiedWidth( currencyPosition, stringWidth, charWidth,
              orderedElements );

            int horizontalAlignment = PropertiesUtils.evalIntegerProperty( element.getHorAlignFormula(),
               element.getHorAlign(), element.getField() );
            
            // reserve one char width as space between the currency symbol and the following field
            boolean occupiedSpaceBeforeSubject  = false;
            if( horizontalAlignment == 1 && (currencyPosition == 0 || currencyPosition == 1 ))
            {
              occupiedSpaceBeforeSubject = true;
            }
            
            // reserve one char width as space between the field and the following currency symbol
            boolean occupiedSpaceAfterSubject  = false;
            if( (horizontalAlignment == 3 || horizontalAlignment == 0)
              && (currencyPosition == 2 || currencyPosition == 3 )) {
              occupiedSpaceAfterSubject  = true; 
            }
            
            // Example: a 1000-wide field, a symbol 120 wide, a minus 40 wide and right alignment
            // with the symbol after the digits gives 1000 - (120 + 40 + 40) = 800 for the digits.
            int occupiedWidth2 = occupiedWidth1;
            if( occupiedSpaceBeforeSubject ) {
              occupiedWidth2 += charWidth;
            }
            if( occupiedSpaceAfterSubject ) {
              occupiedWidth2 += charWidth;
            }

            // Elements are packed left to right from the original x in the order from
            // getOrderedElementsFor, so that order decides the visual order.
            int position = origDim.x;
            for( Element element : orderedElements ) {
              element.setX( position );

              if( element == currencyLabel ) {
                element.setWidth( stringWidth );
                position += stringWidth;
                // add one char width as space between symbol and element:
                if( occupiedSpaceBeforeSubject ) {
                  position += charWidth;
                }
              } else if( element == minusLabel ) {
                element.setWidth( charWidth );
                position += charWidth;
              } else if( element == this.element ) {
                // Can become zero or negative when the labels and gaps are wider than the original
                // field; nothing here clamps it.
                int originalFieldWidth = origDim.width - occupiedWidth2;
                element.setWidth( originalFieldWidth );
                position += originalFieldWidth;
                // add one char width as space between symbol and element:
                if( occupiedSpaceAfterSubject ) {
                  position += charWidth;
                }
              }
            }
        } else {
            // Other symbol types go back to a single field: the helper labels are hidden and the
            // field gets back its original geometry and currency settings.
            currencyLabel.setSuppress( true );
            currencyLabel.setSuppressFormula( null );
            minusLabel.setSuppress( true );
            minusLabel.setSuppressFormula( null );

            element.setX( origDim.x );
            element.setWidth( origDim.width );
            element.setCurrencySymbolTypeFormula( null );
            element.setCurrencySymbolType( currencyType );
            element.setCurrencyPosition( currencyPosition );
            element.setCurrencySeparator( origCurrencySeparator );
            element.setCurrencySymbol( symbol );
            element.setNegativeType( negativeType );
            element.setUseOneCurrencySymbolPerPage( symbolInfo.defaultOneSymbol );
            element.setUseOneCurrencySymbolPerPageFormula( symbolInfo.oneSymbolPerPageFormula );
        }
    }

    /**
     * currencyPosition is not read; the sum depends only on which labels appear in the ordered
     * array.
     */
    private int calculateOccupiedWidth( int currencyPosition, int stringWidth, int charWidth,
            Element[] orderedElements ) {
        int result = 0;
        for( Element element : orderedElements ) {
            if( element == currencyLabel ) {
                result += stringWidth;
            } else if( element == minusLabel ) {
                result += charWidth;
            }
        }

        return result;
    }

    /**
     * The formula-evaluated font values are copied as static values, then each attribute formula
     * is replaced with the shared default-attribute formula.
     */
    private void copyFontPropertiesTo( TextPart textPart ) {
        textPart.setFontName( ValuePropertiesUtils.evalStringProperty( element.getFontNameFormula(), element.getFontName(),
            element.getField() ) );
        textPart.setFontColor( ValuePropertiesUtils.evalIntegerProperty( element.getFontColorFormula(),
            element.getFontColor(), element.getField() ) );
        textPart.setFontStyle( ValuePropertiesUtils.evalIntegerProperty( element.getFontStyleFormula(),
            element.getFontStyle(), element.getField() ) );
        textPart.setUnderline( ValuePropertiesUtils.evalBooleanProperty( element.getUnderlineFormula(),
            element.isUnderline(), element.getField() ) );
        textPart.setStrikeout( ValuePropertiesUtils.evalBooleanProperty( element.getStrikeoutFormula(),
            element.isStrikeout(), element.getField() ) );
        // Font size is held in twips (1/20 point): 12 pt gives 240 twips, and the formula result
        // is converted back the same way.
        textPart.setFontSizeTwips( (int)( ValuePropertiesUtils.evalDoubleProperty( element.getFontSizeFormula(),
            element.getFontSizeTwips() / 20.0, element.getField() ) * 20 ) );

        textPart.setFontColorFormula( symbolInfo.defaultAttributeFontColorFormula );
        textPart.setFontSizeFormula( symbolInfo.defaultAttributeFontSizeFormula );
        textPart.setFontNameFormula( symbolInfo.defaultAttributeFontNameFormula );
        textPart.setFontStyleFormula( symbolInfo.defaultAttributeFontStyleFormula );
        textPart.setUnderlineFormula( symbolInfo.defaultAttributeUnderlineFormula );
        textPart.setStrikeoutFormula( symbolInfo.defaultAttributeStrikeoutFormula );
    }

    /**
     * Get an ordered array of elements based on the options, so that they can be arranged in the correct order
     * inside of the reference rectangle. Return an array of {@link Element} to allow
     * simplified processing in {@link #positionElements()}.
     * 
     * @param negativeType
     *            the negative type
     * @param currencyPosition
     *            the currency position
     * @param fieldElement
     *            The {@code FieldElement} instance managed by this wrapper
     * @param minusElement
     *            the minus handling element
     * @param currencyElement
     *            the currency symbol providing element
     * @return an array of entries each assigned either to the managed {@code fieldElement} or one of the others
     */
    private Element[] getOrderedElementsFor( int negativeType, int currencyPosition, Element fieldElement,
            Element minusElement, Element currencyElement ) {
        List<Element> resultList = new ArrayList<Element>();
        // For any position not in 0..3 the array stays empty, so the loop in positionElements
        // places nothing and keeps the current geometry.
        if( currencyPosition == 3 ) {
            // first digits, then currency symbol, negative sign
            resultList.add( fieldElement );
            resultList.add( currencyElement );

            // The minus label follows the symbol only for negative types other than 0 and 1; type
            // 1 leaves the sign on the field itself.
            if( negativeType != 1 && negativeType != 0 ) {
                resultList.add( minusElement );
            }
        } else if( currencyPosition == 2 )
        {
            // first digits, then currency symbol
            resultList.add( fieldElement );
            resultList.add( currencyElement );
        } else if( currencyPosition == 1 )
        {
            // negative sign optional, then currency symbol, then digits
            if( negativeType != 2 && negativeType != 0 ) {
                resultList.add( minusElement );
            }
            resultList.add( currencyElement );
            resultList.add( fieldElement );
        } else if( currencyPosition == 0 )
        {
            // currency element, then digits
            resultList.add( currencyElement );
            resultList.add( fieldElement );
        }

        return resultList.toArray( new Element[0] );
    }

    /**
     * Sets the currency symbol and negative type properties of the field element itself, including the combinations
     * where the minus element never has content, so it is handled by the field itself.
     * <p>
     * The method is called from {@link #positionElements()}.
     * 
     * @param negativeType
     *            the negative type
     * @param currencyPosition
     *            the currency position
     * @param fieldElement
     *            The {@code FieldElement} instance managed by this wrapper
     * @return the given field element
     */
    private Element layoutFieldElementSubPartFor( int negativeType, int currencyPosition, FieldElement fieldElement ) {
        // field element:

        if( negativeType == 3
                && ( currencyPosition == 3 || currencyPosition == 1 ) ) {
            // Brackets are done as a floating currency symbol on the field that shows only for
            // negative values, with the other bracket on the minus label.
            fieldElement.setCurrencySymbolType( 2 );

            if( currencyPosition == 3 ) {
                fieldElement.setCurrencySymbolTypeFormula(symbolInfo.noSymbolIfPositiveFormula );
                fieldElement.setCurrencySymbol( "(" );
                fieldElement.setCurrencySeparator( "" );
                fieldElement.setCurrencyPosition( 1 );

                // The minus label's single text part is reused here to hold the matching bracket
                // instead of a minus sign.
                minusTextPart.setText( ")" );
            } else
            {
                fieldElement.setCurrencySymbolTypeFormula(symbolInfo.noSymbolIfPositiveFormula );
                fieldElement.setCurrencySymbol( ")" );
                fieldElement.setCurrencySeparator( "" );
                fieldElement.setCurrencyPosition( 3 );

                minusTextPart.setText( "(" );
            }
        } else if( negativeType == 2 && currencyPosition != 3 ) {
            // the field itself shows a minus sign on its right side for negative values
            fieldElement.setCurrencySymbolTypeFormula(symbolInfo.noSymbolIfPositiveFormula );
            fieldElement.setCurrencyPosition( 3 );
            fieldElement.setCurrencySymbol( MINUS_SYMBOL );
        } else {
            // no symbol on the field element itself
            fieldElement.setCurrencySymbolTypeFormula( null );
            fieldElement.setCurrencySymbolType( 0 );
        }

        // here's where we check if we need our minusField: show or hide the elements!
        // remember that we now have THREE elements. Who is displaying the -?

        if( negativeType == 1
            && currencyPosition != 1 ) {
            // These cases must match the suppressed branches of layoutMinusLabelSubPartFor, so
            // exactly one element shows the sign.
            fieldElement.setNegativeType( negativeType );
        } else if( negativeType == 3 &&
            ( currencyPosition == 2 || currencyPosition == 0 ) ) {
            fieldElement.setNegativeType( negativeType );
        } else // we display it! -> remove the sign from the fiedlElement
        {
            // The minus label shows the sign here, so the field's own sign is removed to keep it
            // from printing twice.
            fieldElement.setNegativeType( 0 );
        }

        return fieldElement;
    }

    /**
     * Helper method for {@link #positionElements()}.
     * 
     * @param negativeType
     *            the negative type
     * @param currencyPosition
     *            the currency position
     * @param element
     *            the element to apply the properties to
     */
    @SuppressWarnings( "unused") // negativeType, currencyPosition
    private void layoutCurrencyLabelSubPartFor( int negativeType, int currencyPosition, Element element ) {
        element.setSuppressFormula( symbolInfo.suppressIfNullPropertyFormula );
    }

    /**
     * Helper method for {@link #positionElements()}.
     * 
     * @param negativeType
     *            the negative type
     * @param currencyPosition
     *            the currency position
     * @param element
     *            the element to apply the properties to
     */
    private void layoutMinusLabelSubPartFor( int negativeType, int currencyPosition, Element element ) {
        element.setSuppressFormula( null );
        if( negativeType == 2 && currencyPosition != 3 ) {
            // the sign is shown by the field element itself
            element.setSuppress( true );
        } else if( negativeType == 1 && currencyPosition != 1 ) {
            // the sign is shown by the field element itself
            element.setSuppress( true );
        } else if( negativeType == 3
                && ( currencyPosition == 2 || currencyPosition == 0 ) ) {
            // the brackets are shown by the field element itself
            element.setSuppress( true );
        } else if( negativeType == 0 ) {
            // no minus sign at all
            element.setSuppress( true );
        } else {
            // Shown only for negative values; the suppress formula hides it for null and for
            // values of zero or more.
            element.setSuppress( false );
            element.setSuppressFormula( symbolInfo.suppressIfPositivePropertyFormula );
        }
    }

    /**
     * Assumes an existing first paragraph starts with a TextPart; any other part type makes the
     * cast fail.
     */
    protected TextPart getCurrencySymbolTextPart( String symbol ) {
        TextPart textPart;
        if( currencyLabel.getParagraphCount() == 0 ) {
            textPart = currencyLabel.addParagraph().addTextPart( symbol );
        } else {
            textPart = (TextPart)currencyLabel.getParagraph( 0 ).getPart( 0 );
            textPart.setText( symbol );
        }

        return textPart;
    }

    /**
     * Throws an unchecked exception carrying the cause when the provider throws ReportException.
     */
    private FontLayout getCurrentLayout( FieldElement element, String str ) {
        // The evaluated size is multiplied by 20, which turns points into twips for the provider.
        int fontSize = FontPropertiesUtils.evalFontSize( element ) * 20;
        String fontName = FontPropertiesUtils.evalFontName( element );
        int fontStyle = FontPropertiesUtils.evalFontStyle( element );
        FontLayout layout = null;
        try {
            layout = provider.getFontLayout( fontName, fontStyle, fontSize, str );
        } catch( ReportException e ) {
            throw new IllegalStateException( e );
        }
        return layout;
    }

    FieldElement getCurrencyField() {
        return element;
    }

    public Text getCurrencySymbol() {
        return currencyLabel;
    }

    public Text getMinusSymbol() {
        return minusLabel;
    }

    public Text getBorderPlaceholder() {
        return borderPlaceholder;
    }

    /**
     * Holds each currency setting as the original formula together with its static default, taken
     * from the field before the factory cleared it.
     */
    static class SubFieldInfo {
      
        private final FormulaField symbolFormula;
        private final String defaultStaticSymbol;
        private final FormulaField currencyTypeFormula;
        private final int defaultStaticSymbolType;
        private final FormulaField currencyPositionFormula;
        private final int defaultStaticCurrencyPosition;
        private final FormulaField negativeTypeFormula;
        private final int defaultStaticNegativeType;
        private final FormulaField oneSymbolPerPageFormula;
        private final boolean defaultOneSymbol;
        private final FormulaField suppressIfPositivePropertyFormula;
        private final FormulaField suppressIfNullPropertyFormula;
        private final FormulaField noSymbolIfPositiveFormula;
        private final FormulaField defaultAttributeFontColorFormula;
        private final FormulaField defaultAttributeFontNameFormula;
        private final FormulaField defaultAttributeFontSizeFormula;
        private final FormulaField defaultAttributeFontStyleFormula;
        private final FormulaField defaultAttributeStrikeoutFormula;
        private final FormulaField defaultAttributeUnderlineFormula;

        SubFieldInfo( FormulaField symbolFormula, String defaultStaticSymbol, FormulaField currencyTypeFormula, int defaultStaticSymbolType,
            FormulaField currencyPositionFormula, int defaultStaticCurrencyPosition, FormulaField negativeTypeFormula, int defaultStaticNegativeType,
            FormulaField oneSymbolPerPageFormula, boolean defaultOneSymbol, FormulaField suppressIfPositivePropertyFormula,
            FormulaField suppressIfNullPropertyFormula, FormulaField noSymbolIfPositiveFormula, FormulaField defaultAttributeFontColorFormula,
            FormulaField defaultAttributeFontNameFormula, FormulaField defaultAttributeFontSizeFormula,
            FormulaField defaultAttributeFontStyleFormula, FormulaField defaultAttributeStrikeoutFormula,
            FormulaField defaultAttributeUnderlineFormula )
        {
          super();
          this.symbolFormula = symbolFormula;
          this.defaultStaticSymbol = defaultStaticSymbol;
          this.currencyTypeFormula = currencyTypeFormula;
          this.defaultStaticSymbolType = defaultStaticSymbolType;
          this.currencyPositionFormula = currencyPositionFormula;
          this.defaultStaticCurrencyPosition = defaultStaticCurrencyPosition;
          this.negativeTypeFormula = negativeTypeFormula;
          this.defaultStaticNegativeType = defaultStaticNegativeType;
          this.oneSymbolPerPageFormula = oneSymbolPerPageFormula;
          this.defaultOneSymbol = defaultOneSymbol;
          this.suppressIfPositivePropertyFormula = suppressIfPositivePropertyFormula;
          this.suppressIfNullPropertyFormula = suppressIfNullPropertyFormula;
          this.noSymbolIfPositiveFormula = noSymbolIfPositiveFormula;
          this.defaultAttributeFontColorFormula = defaultAttributeFontColorFormula;
          this.defaultAttributeFontNameFormula = defaultAttributeFontNameFormula;
          this.defaultAttributeFontSizeFormula = defaultAttributeFontSizeFormula;
          this.defaultAttributeFontStyleFormula = defaultAttributeFontStyleFormula;
          this.defaultAttributeStrikeoutFormula = defaultAttributeStrikeoutFormula;
          this.defaultAttributeUnderlineFormula = defaultAttributeUnderlineFormula;
        }
    }
}
