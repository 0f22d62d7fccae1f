/*
 * Splits a currency field into up to three side-by-side pieces: the field element showing the
 * number, a text holding the currency symbol and a text holding a sign or parenthesis, so the
 * symbol can be measured and placed apart from the number. applyCurrencyLayout resolves the symbol
 * type, symbol, negative type and position against the field. It then either hands all of it back
 * to the field element, or measures the symbol, decides which piece shows the sign, orders the
 * pieces and divides the field's original bounds among them. The bounds are captured once at
 * construction, so every call lays out from the same rectangle rather than from widths a previous
 * call changed.
 */
package com.inet.report.renderer.base;

import com.inet.font.layout.AbstractFontLayout;
import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.FormulaField;
import com.inet.report.FormulaFormatter;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;
import com.inet.report.Text;
import com.inet.report.TextPart;
import com.inet.report.renderer.ElementFontProps;
import com.inet.report.renderer.ElementUtils;
import com.inet.report.renderer.FormulaFieldValues;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays out a currency field element together with separate text elements for the currency symbol and the sign.
 */
class CurrencyFieldLayout {

    private final FieldElement fieldElement;

    private final Text valueText;

    private final Text parenText;

    private final Text secondText;

    private final ReportContext context;

    private final CurrencyFormulas formulas;

    /**
     * Snapshot of the field's original position and size; applyCurrencyLayout changes the field's
     * x and width, so it reads them from here instead of from the field.
     */
    private final Rectangle bounds;

    /**
     * The single text part inside parenText; applyCurrencySymbol rewrites its text to "-", "(" or
     * ")" on each layout.
     */
    private TextPart signPart;

    public CurrencyFieldLayout(ReportContext context, FieldElement element, Text vt, Text parenText, Text st, CurrencyFormulas formulas) {
        super();
        this.context = context;
        this.fieldElement = element;
        this.bounds = new Rectangle(this.fieldElement.getX(), this.fieldElement.getY(), this.fieldElement.getWidth(), this.fieldElement.getHeight());
        this.valueText = vt;
        this.parenText = parenText;
        this.secondText = st;
        this.formulas = formulas;
        // The paragraph is added only once, here, so later layouts change this part's text instead
        // of stacking new paragraphs onto parenText.
        this.signPart = this.parenText.addParagraph().addTextPart("-");
    }

    void applyCurrencyLayout() {
        int currencySymbolType = FormulaFormatter.resolve(formulas.currencySymbolTypeFormula, formulas.currencySymbolType, fieldElement.getField());
        String currencySymbol = FormulaFormatter.resolve(formulas.currencySymbolFormula, formulas.currencySymbol, fieldElement.getField());
        int negativeType = FormulaFormatter.resolve(formulas.negativeFormula, formulas.negativeType, fieldElement.getField());
        int currencyPosition = FormulaFormatter.resolve(formulas.currencyPositionFormula, formulas.currencyPosition, fieldElement.getField());

        // In this path the field element renders the symbol itself. The helper texts are hidden
        // and the field gets its full original x and width back, also when the font cannot be measured.
        AbstractFontLayout font = currencySymbolType != 1 || ElementUtils.isSimpleField(fieldElement) ? null : measureText(fieldElement, "-" + currencySymbol + "()");
        // font is null in three cases: the resolved symbol type is not 1, ElementUtils reports the
        // field as simple, or measureText caught a ReportException.
        if (font == null) {
            valueText.setSuppress(true);
            valueText.setSuppressFormula(null);
            parenText.setSuppress(true);
            parenText.setSuppressFormula(null);

            fieldElement.setX(bounds.x);
            fieldElement.setWidth(bounds.width);

            fieldElement.setCurrencySymbolType(currencySymbolType);
            fieldElement.setCurrencySymbol(currencySymbol);
            fieldElement.setNegativeType(negativeType);
            fieldElement.setUseOneCurrencySymbolPerPage(formulas.useOneCurrencySymbolPerPage);
            fieldElement.setUseOneCurrencySymbolPerPageFormula(formulas.useOneCurrencySymbolPerPageFormula);
        } else {
            // The width of '-' is used as the width of the sign slot and of any gap, whichever of
            // "-", "(" or ")" the sign text later shows.
            int symbolWidth = font.stringWidth(currencySymbol);
            int parenthesisWidth = font.charWidth('-');

            parenText.setHorAlign(2);
            valueText.setHorAlign(2);
            // The per-page rule moves from the field to the symbol text: the field loses its
            // formula, and the symbol text hides repeated values when the resolved flag is true.
            fieldElement.setUseOneCurrencySymbolPerPageFormula(null);

            valueText.setSuppress(false);
            valueText.setSuppressIfDuplicated(FormulaFormatter.resolve(formulas.useOneCurrencySymbolPerPageFormula, formulas.useOneCurrencySymbolPerPage, fieldElement.getField()));

            applyFontFormatting(setValueText(currencySymbol));
            applyFontFormatting(signPart);

            applyCurrencySymbol(negativeType, currencyPosition, fieldElement);

            applySuppressFormula(negativeType, currencyPosition, valueText);

            applySuppress(negativeType, currencyPosition, parenText);

            // Left-to-right order depends on the position: 0 gives symbol then number, 1 gives
            // optional sign, symbol, number, 2 gives number then symbol, 3 gives number, symbol,
            // optional sign.
            Element[] order = orderElements(negativeType, currencyPosition, fieldElement, parenText, valueText);

            // consumedWidth is the width the helper texts take out of the field; only pieces
            // present in the order count, so a sign left out of the order costs no width.
            int consumedWidth = 0;
            for (Element o : order) {
                if (o == valueText) {
                    consumedWidth += symbolWidth;
                } else if (o == parenText) {
                    consumedWidth += parenthesisWidth;
                }
            }

            int alignment = FormulaFormatter.resolve(fieldElement.getHorAlignFormula(), fieldElement.getHorAlign(), fieldElement.getField());

            // With alignment 1 and the symbol on the left, an extra sign-width gap is kept between
            // symbol and number; with alignment 3 or 0 and the symbol on the right, the gap goes
            // after the number. Either gap shrinks the field width.
            boolean addLeft = false;
            if (alignment == 1 && (currencyPosition == 0 || currencyPosition == 1)) {
                consumedWidth += parenthesisWidth;
                addLeft = true;
            }
            boolean addRight = false;
            if ((alignment == 3 || alignment == 0)
                && (currencyPosition == 2 || currencyPosition == 3)) {
                consumedWidth += parenthesisWidth;
                addRight = true;
            }

            // Worked example: bounds x=100, width=200, symbolWidth=10, sign width 5, position 1,
            // negative type 3, alignment 1 gives order sign, symbol, field and consumed 5+10+5=20;
            // sign at 100 width 5, symbol at 105 width 10, gap up to 120, field at 120 width 180,
            // ending at 300 like the original bounds.
            int actX = bounds.x;
            for (Element o : order) {
                o.setX(actX);
                if (o == valueText) {
                    o.setWidth(symbolWidth);
                    actX += symbolWidth;
                    if (addLeft) {
                        actX += parenthesisWidth;
                    }
                } else if (o == parenText) {
                    o.setWidth(parenthesisWidth);
                    actX += parenthesisWidth;
                } else if (o == fieldElement) {
                    int fieldWidth = bounds.width - consumedWidth;
                    o.setWidth(fieldWidth);
                    actX += fieldWidth;
                    if (addRight) {
                        actX += parenthesisWidth;
                    }
                }
            }
        }
    }

    /**
     * The sign is included only at positions 1 and 3, and is left out for negative types 0 and 1
     * at position 3 and for 0 and 2 at position 1. For a position other than 0 to 3 the array is
     * empty, so the loops in applyCurrencyLayout place nothing.
     */
    private Element[] orderElements(int negativeType, int currencyPosition, Element dat, Element sign, Element sym) {
        List<Element> ret = new ArrayList<Element>();
        if (currencyPosition == 3) {
            ret.add(dat);
            ret.add(sym);
            if (negativeType != 1 && negativeType != 0) {
                ret.add(sign);
            }
        } else if (currencyPosition == 2) {
            ret.add(dat);
            ret.add(sym);
        } else if (currencyPosition == 1) {
            if (negativeType != 2 && negativeType != 0) {
                ret.add(sign);
            }
            ret.add(sym);
            ret.add(dat);
        } else if (currencyPosition == 0) {
            ret.add(sym);
            ret.add(dat);
        }
        return ret.toArray(new Element[0]);
    }

    /**
     * Decides what the field element draws itself. Negative type 3 at positions 1 or 3 splits the
     * parentheses: the field takes one parenthesis as its own currency symbol with an empty
     * separator, and signPart shows the other. Negative type 2 away from position 3 gives the
     * field "-" at position 3; otherwise the field shows no symbol.
     */
    private Element applyCurrencySymbol(int negativeType, int currencyPosition, FieldElement fe) {
        signPart.setText("-");
        if (negativeType == 3 && (currencyPosition == 3 || currencyPosition == 1)) {
            fe.setCurrencySymbolType(2);
            if (currencyPosition == 3) {
                fe.setCurrencySymbolTypeFormula(formulas.currencyFormatFormula);
                fe.setCurrencySymbol("(");
                fe.setCurrencySeparator("");
                fe.setCurrencyPosition(1);
                signPart.setText(")");
            } else {
                fe.setCurrencySymbolTypeFormula(formulas.currencyFormatFormula);
                fe.setCurrencySymbol(")");
                fe.setCurrencySeparator("");
                fe.setCurrencyPosition(3);
                signPart.setText("(");
            }
        } else if (negativeType == 2 && currencyPosition != 3) {
            fe.setCurrencySymbolTypeFormula(formulas.currencyFormatFormula);
            fe.setCurrencyPosition(3);
            fe.setCurrencySymbol("-");
        } else {
            fe.setCurrencySymbolTypeFormula(null);
            fe.setCurrencySymbolType(0);
        }

        // The field keeps its negative type only for type 1 away from position 1 and type 3 at
        // positions 0 or 2, which are cases where applySuppress hides the sign text; elsewhere it
        // gets 0.
        if (negativeType == 1 && currencyPosition != 1) {
            fe.setNegativeType(negativeType);
        } else if (negativeType == 3 && (currencyPosition == 2 || currencyPosition == 0)) {
            fe.setNegativeType(negativeType);
        } else {
            fe.setNegativeType(0);
        }
        return fe;
    }

    private void applySuppressFormula(int negativeType, int currencyPosition, Element el) {
        el.setSuppressFormula(formulas.suppressFormula);
    }

    /**
     * Hides the sign text where the field element already covers the sign, or where the negative
     * type is 0; when shown, its visibility follows showFormula instead.
     */
    private void applySuppress(int negativeType, int currencyPosition, Element el) {
        if (negativeType == 2 && currencyPosition != 3) {
            el.setSuppress(true);
        } else if (negativeType == 1 && currencyPosition != 1) {
            el.setSuppress(true);
        } else if (negativeType == 3 && (currencyPosition == 2 || currencyPosition == 0)) {
            el.setSuppress(true);
        } else if (negativeType == 0) {
            el.setSuppress(true);
        } else {
            el.setSuppress(false);
            el.setSuppressFormula(formulas.showFormula);
        }
    }

    /**
     * Reuses the first part of the first paragraph when one exists, so repeated layouts keep a
     * single symbol part; this relies on that part being a TextPart.
     */
    protected TextPart setValueText(String symbol) {
        final TextPart textPart;
        if (valueText.getParagraphCount() == 0) {
            textPart = valueText.addParagraph().addTextPart(symbol);
        } else {
            textPart = (TextPart)valueText.getParagraph(0).getPart(0);
            textPart.setText(symbol);
        }
        return textPart;
    }

    private void applyFontFormatting(TextPart part) {
        part.setFontName(FormulaFieldValues.resolve(fieldElement.getFontNameFormula(), fieldElement.getFontName(), fieldElement.getField()));
        part.setFontColor(FormulaFieldValues.resolve(fieldElement.getFontColorFormula(), fieldElement.getFontColor(), fieldElement.getField()));
        part.setFontStyle(FormulaFieldValues.resolve(fieldElement.getFontStyleFormula(), fieldElement.getFontStyle(), fieldElement.getField()));
        part.setUnderline(FormulaFieldValues.resolve(fieldElement.getUnderlineFormula(), fieldElement.isUnderline(), fieldElement.getField()));
        part.setStrikeout(FormulaFieldValues.resolve(fieldElement.getStrikeoutFormula(), fieldElement.isStrikeout(), fieldElement.getField()));
        // The size is resolved in points: twips are divided by 20, and the result is multiplied
        // back and truncated, so 200 twips becomes 10.0 and then 200 again.
        part.setFontSizeTwips((int)(FormulaFieldValues.resolve(fieldElement.getFontSizeFormula(), fieldElement.getFontSizeTwips() / 20.0, fieldElement.getField()) * 20.0));
        part.setFontColorFormula(formulas.fontColorFormula);
        part.setFontSizeFormula(formulas.fontSizeFormula);
        part.setFontNameFormula(formulas.fontNameFormula);
        part.setFontStyleFormula(formulas.fontStyleFormula);
        part.setUnderlineFormula(formulas.underlineFormula);
        part.setStrikeoutFormula(formulas.strikeoutFormula);
    }

    /**
     * Builds a font layout from the field's font, converting points to twips (10 pt gives 200); a
     * ReportException gives null, which sends applyCurrencyLayout down the path where the field
     * renders the symbol itself.
     */
    private AbstractFontLayout measureText(FieldElement fieldElement, String text) {
        int fontSize = ElementFontProps.getFontSizePoints(fieldElement) * 20;
        String fontName = ElementFontProps.getFontName(fieldElement);
        int fontStyle = ElementFontProps.getFontStyle(fieldElement);
        try {
            return context.createFontLayout(fontName, fontStyle, fontSize, text);
        } catch (ReportException e) {
            return null;
        }
    }

    FieldElement getFieldElement() {
        return fieldElement;
    }

    /**
     * Immutable bundle of each currency setting as a fixed value plus an optional formula;
     * applyCurrencyLayout resolves each pair against the field, and the remaining formulas are
     * copied onto the field or the helper texts.
     */
    static class CurrencyFormulas {
        private final FormulaField currencySymbolFormula;
        private final String currencySymbol;
        private final FormulaField currencySymbolTypeFormula;
        private final int currencySymbolType;
        private final FormulaField currencyPositionFormula;
        private final int currencyPosition;
        private final FormulaField negativeFormula;
        private final int negativeType;
        private final FormulaField useOneCurrencySymbolPerPageFormula;
        private final boolean useOneCurrencySymbolPerPage;
        private final FormulaField showFormula;
        private final FormulaField suppressFormula;
        private final FormulaField currencyFormatFormula;
        private final FormulaField fontColorFormula;
        private final FormulaField fontNameFormula;
        private final FormulaField fontSizeFormula;
        private final FormulaField fontStyleFormula;
        private final FormulaField strikeoutFormula;
        private final FormulaField underlineFormula;

        CurrencyFormulas(FormulaField currencySymbolFormula, String currencySymbol, FormulaField currencySymbolTypeFormula, int currencySymbolType,
                         FormulaField currencyPositionFormula, int currencyPosition, FormulaField negativeFormula, int negativeType,
                         FormulaField useOneCurrencySymbolPerPageFormula, boolean useOneCurrencySymbolPerPage,
                         FormulaField showFormula, FormulaField suppressFormula, FormulaField currencyFormatFormula,
                         FormulaField fontColorFormula, FormulaField fontNameFormula,
                         FormulaField fontSizeFormula, FormulaField fontStyleFormula, FormulaField strikeoutFormula,
                         FormulaField underlineFormula) {
            super();
            this.currencySymbolFormula = currencySymbolFormula;
            this.currencySymbol = currencySymbol;
            this.currencySymbolTypeFormula = currencySymbolTypeFormula;
            this.currencySymbolType = currencySymbolType;
            this.currencyPositionFormula = currencyPositionFormula;
            this.currencyPosition = currencyPosition;
            this.negativeFormula = negativeFormula;
            this.negativeType = negativeType;
            this.useOneCurrencySymbolPerPageFormula = useOneCurrencySymbolPerPageFormula;
            this.useOneCurrencySymbolPerPage = useOneCurrencySymbolPerPage;
            this.showFormula = showFormula;
            this.suppressFormula = suppressFormula;
            this.currencyFormatFormula = currencyFormatFormula;
            this.fontColorFormula = fontColorFormula;
            this.fontNameFormula = fontNameFormula;
            this.fontSizeFormula = fontSizeFormula;
            this.fontStyleFormula = fontStyleFormula;
            this.strikeoutFormula = strikeoutFormula;
            this.underlineFormula = underlineFormula;
        }
    }
}
