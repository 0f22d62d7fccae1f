/*
 * Splits a currency field into a border placeholder text, a currency symbol text and a minus sign
 * text, all added to the field's section at the field's own bounds, and wraps them in a
 * CurrencyFieldWrapper. createWrapperFor moves borders and background from the field to the
 * placeholder, registers per-wrapper formula fields in the shared Fields, then reads and clears
 * the field's currency, negative type and one-symbol-per-page settings, keeping them in a
 * SubFieldInfo. CurrencyFieldWrapper.positionElements later evaluates those saved values and lays
 * the parts out. Only the name counter is shared between factory instances.
 */
package com.inet.report.renderer.base;

import com.inet.report.FieldElement;
import com.inet.report.Fields;
import com.inet.report.FontLayoutProvider;
import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Text;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Factory  for {@code CurrencyFieldWrapper} instances.
 * 
 */
public class CurrencyFieldWrapperFactory {

    /**
     * Set on the minus label by the wrapper when that label shows the sign, so the separate sign
     * prints only for negative values; a null value counts like a positive one.
     */
    private static final String SUPPRESS_IF_NULL_OR_POSITIVE = "isnull(currentfieldvalue) or currentfieldvalue >= 0";

    /**
     * Becomes the field's currency symbol type formula when the field draws a minus sign or
     * bracket as its own "symbol", so that character appears only for negative values.
     */
    private static final String NO_SYMBOL_IF_POSITIVE = "if (isnull(currentfieldvalue) or currentfieldvalue >= 0) then noCurrencySymbol "
            + "else floatingCurrencySymbol";

    private static final String SUPPRESS_IF_NULL="isnull(currentfieldvalue)";
    private static final String SUPPRESS_IF_NULL_OR_ZERO = "isnull(currentfieldvalue) or currentfieldvalue = 0";
    
    /**
     * Formula text given to every font attribute formula that copyFontPropertiesTo sets on the
     * symbol and minus text parts.
     */
    private static final String DEFAULT_ATTRIBUTE = "defaultAttribute";

    /**
     * Static, so two wrappers created in the same millisecond still get distinct formula names: a
     * millisecond value of 1000 with counter 7 gives the suffix "10007".
     */
    private static final AtomicLong NAME_COUNTER = new AtomicLong();

   /**
    * String for minus signs. '-' by default.
    */
   private final static String MINUS_SYMBOL = "-";
    /**
     * Passed to every wrapper, which uses it to measure the symbol and minus widths.
     */
    private final FontLayoutProvider provider;
    private final Fields fields;
    
    public CurrencyFieldWrapperFactory( FontLayoutProvider provider, Fields fields ) {
      this.provider = provider;
      this.fields = fields;
    }

    /**
     * Each call adds three Text elements to the section and nine formula fields to Fields, and
     * changes the given element in place.
     */
    public CurrencyFieldWrapper createWrapperFor( FieldElement element, Section reportSection ) {

        int fieldX = element.getX();
        int fieldY = element.getY();
        int fieldWidth = element.getWidth();
        int fieldHeight = element.getHeight();

        // Created before setupPlaceholderText runs, so it takes over the field's borders and
        // background while keeping the full original width.
        Text borderPlaceholderElement = reportSection.addText( fieldX, fieldY, fieldWidth, fieldHeight );
        setupPlaceholderText( element, borderPlaceholderElement );

        // Both labels start at the full field bounds; positionElements narrows and moves them
        // later.
        Text currencySymbol = reportSection.addText( fieldX, fieldY, fieldWidth, fieldHeight );
        Text minusSymbol = reportSection.addText( fieldX, fieldY, fieldWidth, fieldHeight );

        // if the field is empty or zero and shouldn't be printed let the labels (symbols) decide, what exactly shouldn't be printed
        boolean suppressIfZeroOrEmpty = element.getSuppressIfZero();

        FormulaField suppressIfZeroOrEmptyFormula = element.getSuppressIfZeroFormula();

        String suppressFormulaText = null;
        Object secondLastValue = null;

        // A user formula wins over the suppress-if-zero flag, and a null value is suppressed in
        // every branch; a formula "x" gives "isnull(currentfieldvalue) OR x".
        if( suppressIfZeroOrEmptyFormula != null ) {
            suppressFormulaText = "isnull(currentfieldvalue) OR " + suppressIfZeroOrEmptyFormula.getFormula();
        }
        else if( suppressIfZeroOrEmpty ) {
            suppressFormulaText = SUPPRESS_IF_NULL_OR_ZERO;
        }
        else{
          suppressFormulaText = SUPPRESS_IF_NULL;
        }

        // Formula names get the current millisecond time and a running counter as suffix, so each
        // wrapper gets its own names.
        String nameSuffix = Long.toString( System.currentTimeMillis() ) + NAME_COUNTER.incrementAndGet();
        // One formula instance serves the currency symbol and the placeholder, and is also passed
        // on as the wrapper's suppress-if-null formula for the currency label.
        FormulaField sharedSuppressIfNullField = fields.addFormulaField( "suppressIfNull" + nameSuffix, //
                suppressFormulaText, 3 );
        currencySymbol.setSuppressFormula( sharedSuppressIfNullField );
        borderPlaceholderElement.setSuppressFormula( sharedSuppressIfNullField );

        // Binding all three texts to the element's field lets their formulas see the same field as
        // the element.
        minusSymbol.setField( element.getField() );
        currencySymbol.setField( element.getField() );
        borderPlaceholderElement.setField( element.getField() );

        // Each block saves the formula and the static value, then clears both on the element, so
        // the field stops drawing them itself and the wrapper decides per value, with the static
        // value as the formula's default.
        FormulaField symbolField = element.getCurrencySymbolFormula();
        element.setCurrencySymbolFormula( null );
        String symbol = element.getCurrencySymbol();
        element.setCurrencySymbol( null );

        FormulaField currencyTypeField = element.getCurrencySymbolTypeFormula();
        element.setCurrencySymbolTypeFormula( null );
        int currencyType = element.getCurrencySymbolType();
        element.setCurrencySymbolType( 0 );

        FormulaField currencyPositionField = element.getCurrencyPositionFormula();
        element.setCurrencyPositionFormula( null );
        int currencyPosition = element.getCurrencyPosition();
        element.setCurrencySymbolType( 0 );

        FormulaField negateField = element.getNegativeTypeFormula();
        element.setNegativeTypeFormula( null );
        int negativeType = element.getNegativeType();
        element.setNegativeType( 0 );

        FormulaField oneSymbolPerPageField = element.getUseOneCurrencySymbolPerPageFormula();
        element.setUseOneCurrencySymbolPerPageFormula( null );
        boolean oneSymbol = element.getUseOneCurrencySymbolPerPage();
        element.setUseOneCurrencySymbolPerPage( false );

        element.setNumberFormatType( 2 );

        FormulaField suppressIfPositivePropertyFormula = fields.addFormulaField( "suppressIfPositive" + nameSuffix, //
          SUPPRESS_IF_NULL_OR_POSITIVE, 3 );

        FormulaField noSymbolIfPositiveFormula = fields.addFormulaField( "noSymbolIfPositive" + nameSuffix, //
          NO_SYMBOL_IF_POSITIVE, 3 );

        FormulaField defaultAttributeFontColorFormula = fields.addFormulaField( "defaultAttributeFontColor"
            + nameSuffix, //
          DEFAULT_ATTRIBUTE, 3 );
        FormulaField defaultAttributeFontSizeFormula = fields.addFormulaField( "defaultAttributeFontSize" + nameSuffix, //
          DEFAULT_ATTRIBUTE, 3 );
        FormulaField defaultAttributeFontNameFormula = fields.addFormulaField( "defaultAttributeFontName" + nameSuffix, //
          DEFAULT_ATTRIBUTE, 3 );
        FormulaField defaultAttributeFontStyleFormula = fields.addFormulaField( "defaultAttributeFontStyle" + nameSuffix, //
          DEFAULT_ATTRIBUTE, 3 );
        FormulaField defaultAttributeUnderlineFormula = fields.addFormulaField( "defaultAttributeUnderline" + nameSuffix, //
          DEFAULT_ATTRIBUTE, 3 );
        FormulaField defaultAttributeStrikeoutFormula = fields.addFormulaField( "defaultAttributeStrikeout" + nameSuffix, //
          DEFAULT_ATTRIBUTE, 3 );

        // Arguments follow the SubFieldInfo constructor order, where the font name formula comes
        // before the font size formula.
        CurrencyFieldWrapper.SubFieldInfo symbolInfo = new CurrencyFieldWrapper.SubFieldInfo( symbolField, symbol, currencyTypeField, //
            currencyType, currencyPositionField, currencyPosition, negateField, //
            negativeType, oneSymbolPerPageField, oneSymbol, suppressIfPositivePropertyFormula, sharedSuppressIfNullField, noSymbolIfPositiveFormula,//
            defaultAttributeFontColorFormula, defaultAttributeFontNameFormula, defaultAttributeFontSizeFormula, //
            defaultAttributeFontStyleFormula, defaultAttributeStrikeoutFormula, defaultAttributeUnderlineFormula );

        CurrencyFieldWrapper fieldInfo = new CurrencyFieldWrapper( provider, element, currencySymbol,
                minusSymbol, borderPlaceholderElement, symbolInfo );

        return fieldInfo;
    }

    /**
     * The placeholder takes the field's index in the section; if indexOf throws, the index is left
     * as it was and the copy continues.
     */
    private void setupPlaceholderText( FieldElement fieldElement, Text separatorElement ) {
        try {
            separatorElement.setIndex( fieldElement.indexOf() );
        } catch( ReportException e ) {
            // ignore
        }
        // Each static style is copied together with its formula, so formula-driven borders and
        // background still work on the placeholder.
        separatorElement.setBackColor( fieldElement.getBackColor() );
        separatorElement.setBackColorFormula( fieldElement.getBackColorFormula() );
        separatorElement.setTopLineStyle( fieldElement.getTopLineStyle() );
        separatorElement.setTopLineStyleFormula( fieldElement.getTopLineStyleFormula() );
        separatorElement.setBottomLineStyle( fieldElement.getBottomLineStyle() );
        separatorElement.setBottomLineStyleFormula( fieldElement.getBottomLineStyleFormula() );
        separatorElement.setLeftLineStyle( fieldElement.getLeftLineStyle() );
        separatorElement.setLeftLineStyleFormula( fieldElement.getLeftLineStyleFormula() );
        separatorElement.setRightLineStyle( fieldElement.getRightLineStyle() );
        separatorElement.setRightLineStyleFormula( fieldElement.getRightLineStyleFormula() );

        // make the field element transparent and without any lines
        fieldElement.setBackColor( -1 );
        // The formulas are cleared as well, since a remaining formula could draw lines again on
        // the narrowed field inside the placeholder's border.
        fieldElement.setLeftLineStyle( 0 );
        fieldElement.setRightLineStyle( 0 );
        fieldElement.setTopLineStyle( 0 );
        fieldElement.setBottomLineStyle( 0 );
        fieldElement.setLeftLineStyleFormula( null );
        fieldElement.setRightLineStyleFormula( null );
        fieldElement.setTopLineStyleFormula( null );
        fieldElement.setBottomLineStyleFormula( null );
        fieldElement.setBackColorFormula( null );
    }
}
