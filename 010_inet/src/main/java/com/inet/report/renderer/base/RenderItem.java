package com.inet.report.renderer.base;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.AbstractFontElement;
import com.inet.report.Element;
import com.inet.report.FormulaField;
import com.inet.report.ReportRenderState;

import javax.annotation.Nullable;

/**
 * Pairs an element with its render cell; the element's value is kept through ReportRenderState,
 * not in this object.
 */
public class RenderItem<T extends Element> {

    private final RenderCell elementContext;
    private final T element;
    private StyledFontKey fontLayout;

    RenderItem(RenderCell elementContext, T element) {
        this.elementContext = elementContext;
        this.element = element;
    }

    /**
     * Returns the element of this item.
     *
     * @return the element
     */
    public T getElement() {
        return element;
    }

    /**
     * Set the current value of the Element.
     *
     * @param value The value
     */
    public void setValue(Object value) {
        ReportRenderState.setElementValue(element, value);
    }

    /**
     * Returns the current value of the Element.
     *
     * @return The value
     */
    public Object getValue() {
        return ReportRenderState.getElementValue(element);
    }

    /**
     * Clear the current value of the Element.
     */
    public void clearValue() {
        ReportRenderState.copyElementValue(element);
    }

    /**
     * Hook for subclasses to clear their own state; fontLayout is not cleared here.
     */
    public void reset() {
        // reset sub class attributes
    }

    /**
     * A null formula and an empty formula count the same.
     */
    protected boolean isEmptyFormula(FormulaField formula) {
        return (formula == null || formula.isEmpty());
    }

    /**
     * Gets the font layout
     *
     * @return the font layout
     */
    @Nullable
    public StyledFontKey getFontLayout() {
        return fontLayout;
    }

    /**
     * Set font layout for the current item. It is only taken if the element has no font formulas.
     *
     * @param fontLayout font layout
     */
    public void setFontLayout(StyledFontKey fontLayout) {
        // The element must be an AbstractFontElement. If any of the six font formulas is set, the
        // call is ignored and the previous layout, possibly null, stays.
        if (isEmptyFormula(((AbstractFontElement)element).getFontColorFormula()) && isEmptyFormula(((AbstractFontElement)element).getFontNameFormula())
                && isEmptyFormula(((AbstractFontElement)element).getFontSizeFormula()) && isEmptyFormula(((AbstractFontElement)element).getFontStyleFormula())
                && isEmptyFormula(((AbstractFontElement)element).getUnderlineFormula()) && isEmptyFormula(((AbstractFontElement)element).getStrikeoutFormula())) {
            this.fontLayout = fontLayout;
        }
    }
}
