/*
 * Turns one field element into a layered currency display. createFieldText adds three Text
 * elements with the field element's bounds to the target section, binds each of them to the field
 * element's field, and moves the background and border styling onto the first new text. It then
 * saves the currency settings locally and clears them on the element. Finally it registers several
 * helper formulas in the shared Fields collection and hands everything to a CurrencyFieldLayout.
 */
package com.inet.report.renderer.base;

import com.inet.report.FieldElement;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.LayoutProvider;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Text;

/**
 * Holds the engine passed on to each CurrencyFieldLayout and the Fields collection, which receives
 * every formula created by createFieldText.
 */
public class FieldTextBuilder {

    private final LayoutProvider reportEngine;
    private final Fields fields;

    public FieldTextBuilder(LayoutProvider reportEngine, Fields fields) {
        this.reportEngine = reportEngine;
        this.fields = fields;
    }

    /**
     * The caller's element is changed in place: its background, borders and currency settings are
     * cleared. A second call on the same element would therefore read the cleared values rather
     * than the originals.
     */
    public CurrencyFieldLayout createFieldText(FieldElement firstTextElement, Section targetSection) {
        int x = firstTextElement.getX();
        int y = firstTextElement.getY();
        int w = firstTextElement.getWidth();
        int h = firstTextElement.getHeight();

        // Only this first text takes over the element's index, background and borders; the other
        // two texts keep the defaults that addText gives them.
        Text numberText = targetSection.addText(x, y, w, h);

        transferTextStyle(firstTextElement, numberText);

        Text symbolText = targetSection.addText(x, y, w, h);
        Text secondNumText = targetSection.addText(x, y, w, h);

        // Three cases in order of priority. If a suppress-if-zero formula exists, its text is ORed
        // onto the null check, so a formula "x > 5" gives "isnull(currentfieldvalue) OR x > 5" and
        // the boolean flag is ignored. Otherwise the flag adds a zero test. Otherwise only null
        // values are suppressed.
        boolean suppressIfZero = (firstTextElement.getSuppressIfZero());
        FormulaField suppressIfZeroFormula = firstTextElement.getSuppressIfZeroFormula();
        String suppressZeroFormulaText = null;
        if (suppressIfZeroFormula != null) {
            suppressZeroFormulaText = "isnull(currentfieldvalue) OR " + suppressIfZeroFormula.getFormula();
        } else if (suppressIfZero) {
            suppressZeroFormulaText = "isnull(currentfieldvalue) or currentfieldvalue = 0";
        } else {
            suppressZeroFormulaText = "isnull(currentfieldvalue)";
        }
        // The current time in milliseconds is appended to the name. The same formula is set on the
        // symbol and number texts, but not on secondNumText.
        FormulaField suppressZeroFormula = fields.addFormulaField("suppressIfNull" + System.currentTimeMillis(),
                                                                  suppressZeroFormulaText, 3);
        symbolText.setSuppressFormula(suppressZeroFormula);
        numberText.setSuppressFormula(suppressZeroFormula);

        // All three texts show the same field as the element, so they can format the same value in
        // different ways.
        secondNumText.setField(firstTextElement.getField());
        symbolText.setField(firstTextElement.getField());
        numberText.setField(firstTextElement.getField());

        // move the currency settings out of the element, they are applied separately
        FormulaField currencySymbolFormula = firstTextElement.getCurrencySymbolFormula();
        firstTextElement.setCurrencySymbolFormula(null);
        String currencySymbol = firstTextElement.getCurrencySymbol();
        firstTextElement.setCurrencySymbol(null);
        FormulaField currencySymbolTypeFormula = firstTextElement.getCurrencySymbolTypeFormula();
        firstTextElement.setCurrencySymbolTypeFormula(null);
        // Each value is read before its setter clears it, so the saved locals hold the element's
        // settings from before this call.
        int currencySymbolType = firstTextElement.getCurrencySymbolType();
        firstTextElement.setCurrencySymbolType(0);
        FormulaField currencyPositionFormula = firstTextElement.getCurrencyPositionFormula();
        firstTextElement.setCurrencyPositionFormula(null);
        int currencyPosition = firstTextElement.getCurrencyPosition();
        firstTextElement.setCurrencySymbolType(0);
        FormulaField negativeTypeFormula = firstTextElement.getNegativeTypeFormula();
        firstTextElement.setNegativeTypeFormula(null);
        int negativeType = firstTextElement.getNegativeType();
        firstTextElement.setNegativeType(0);
        FormulaField useOneCurrencySymbolPerPageFormula = firstTextElement.getUseOneCurrencySymbolPerPageFormula();
        firstTextElement.setUseOneCurrencySymbolPerPageFormula(null);
        boolean useOneCurrencySymbolPerPage = firstTextElement.getUseOneCurrencySymbolPerPage();
        firstTextElement.setUseOneCurrencySymbolPerPage(false);
        firstTextElement.setNumberFormatType(2);

        // True for null or non-negative values, so 0 and 12.5 give true and -3 gives false.
        FormulaField suppressIfPositive = fields.addFormulaField("suppressIfPositive" + System.currentTimeMillis(),
                                                                 "isnull(currentfieldvalue) or currentfieldvalue >= 0", 3);

        String floatingCurrencySymbolStr = "floatingCurrencySymbol";
        String noCurrencySymbolStr = "noCurrencySymbol";
        // The expression picks noCurrencySymbol for null or non-negative values and
        // floatingCurrencySymbol for negative ones, e.g. -3 yields floatingCurrencySymbol.
        String conditionalOneCurrencySymbol =
                "if (isnull(currentfieldvalue) or currentfieldvalue >= 0) then " + noCurrencySymbolStr + " else " +
                floatingCurrencySymbolStr;
        FormulaField negativeTypePositiveAutoFormula = fields.addFormulaField("noSymbolIfPositive" +
                                                                                      System.currentTimeMillis(),
                                                                              conditionalOneCurrencySymbol, 3);

        // Six formulas share the text "defaultAttribute", one for each font attribute. Their
        // distinct prefixes keep the names apart even when all are created in the same
        // millisecond.
        FormulaField attributeColorFormula =
                fields.addFormulaField("defaultAttributeFontColor" + System.currentTimeMillis(), "defaultAttribute", 3);
        FormulaField attributeSizeFormula =
                fields.addFormulaField("defaultAttributeFontSize" + System.currentTimeMillis(), "defaultAttribute", 3);
        FormulaField attributeNameFormula =
                fields.addFormulaField("defaultAttributeFontName" + System.currentTimeMillis(), "defaultAttribute", 3);
        FormulaField attributeStyleFormula =
                fields.addFormulaField("defaultAttributeFontStyle" + System.currentTimeMillis(), "defaultAttribute", 3);
        FormulaField attributeUnderlineFormula =
                fields.addFormulaField("defaultAttributeUnderline" + System.currentTimeMillis(), "defaultAttribute", 3);
        FormulaField attributeStrikeoutFormula =
                fields.addFormulaField("defaultAttributeStrikeout" + System.currentTimeMillis(), "defaultAttribute", 3);

        // The arguments are positional. Note that the font attributes go in as color, name, size,
        // style, strikeout, underline, which differs from the order they were created in.
        CurrencyFieldLayout.CurrencyFormulas formulas = new CurrencyFieldLayout.CurrencyFormulas(
                currencySymbolFormula,
                currencySymbol,
                currencySymbolTypeFormula,
                currencySymbolType,
                currencyPositionFormula,
                currencyPosition,
                negativeTypeFormula,
                negativeType,
                useOneCurrencySymbolPerPageFormula,
                useOneCurrencySymbolPerPage,
                suppressIfPositive,
                suppressZeroFormula,
                negativeTypePositiveAutoFormula,
                attributeColorFormula,
                attributeNameFormula,
                attributeSizeFormula,
                attributeStyleFormula,
                attributeStrikeoutFormula,
                attributeUnderlineFormula);

        // The stripped element is passed along with the three new texts, so the layout receives
        // the element without its currency and border settings.
        return new CurrencyFieldLayout(reportEngine,
                firstTextElement,
                symbolText,
                secondNumText,
                numberText,
                formulas);
    }

    /**
     * Moves the index, background and all four borders, each with its formula, from the field
     * element to the target text, then resets them on the field element.
     */
    private void transferTextStyle(FieldElement srcField, Text targetText) {
        try {
            // A ReportException from either index call is swallowed. The target keeps the index
            // addText gave it, and the style copy still runs.
            targetText.setIndex(srcField.indexOf());
        } catch (ReportException e) {
            // ignored
        }
        targetText.setBackColor(srcField.getBackColor());
        targetText.setBackColorFormula(srcField.getBackColorFormula());
        targetText.setTopLineStyle(srcField.getTopLineStyle());
        targetText.setTopLineStyleFormula(srcField.getTopLineStyleFormula());
        targetText.setBottomLineStyle(srcField.getBottomLineStyle());
        targetText.setBottomLineStyleFormula(srcField.getBottomLineStyleFormula());
        targetText.setLeftLineStyle(srcField.getLeftLineStyle());
        targetText.setLeftLineStyleFormula(srcField.getLeftLineStyleFormula());
        targetText.setRightLineStyle(srcField.getRightLineStyle());
        targetText.setRightLineStyleFormula(srcField.getRightLineStyleFormula());

        // The reset runs after all the copies, so the target already holds the original values
        // when the source is overwritten.
        srcField.setBackColor(-1);
        srcField.setLeftLineStyle(0);
        srcField.setRightLineStyle(0);
        srcField.setTopLineStyle(0);
        srcField.setBottomLineStyle(0);
        srcField.setLeftLineStyleFormula(null);
        srcField.setRightLineStyleFormula(null);
        srcField.setTopLineStyleFormula(null);
        srcField.setBottomLineStyleFormula(null);
        srcField.setBackColorFormula(null);
    }
}
