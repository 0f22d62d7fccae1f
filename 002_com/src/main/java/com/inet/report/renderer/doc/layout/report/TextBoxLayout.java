/*
 * Adapts a Text report component to the LayoutElement edge interface: each edge getter reads the
 * component's position and size, and each setter turns the new edge into a position change plus a
 * size delta through ReportComponentUtils.
 */
package com.inet.report.renderer.doc.layout.report;

import com.inet.report.Text;
import com.inet.report.ReportComponentUtils;
import com.inet.report.renderer.doc.layout.LayoutElement;

public class TextBoxLayout extends LayoutElement {

    private final Text text;

    public TextBoxLayout(LayoutElement layoutElement, Text text) {
        super(layoutElement, true, true);
        this.text = text;
    }

    @Override
    public int getX1() {
        return text.getX();
    }

    @Override
    public void setX1(int x) {
        // diff is how far the left edge moves to the left, e.g. x going from 500 to 400 gives 100;
        // that amount is handed to resizeWidth after the move.
        int diff = text.getX() - x;
        ReportComponentUtils.setX(text, x);
        ReportComponentUtils.resizeWidth(text, diff);
    }

    @Override
    public int getY1() {
        return text.getY();
    }

    @Override
    public void setY1(int y) {
        int diff = text.getY() - y;
        ReportComponentUtils.setY(text, y);
        ReportComponentUtils.resizeHeight(text, diff);
    }

    @Override
    public int getX2() {
        return text.getX() + text.getWidth();
    }

    @Override
    public void setX2(int x2) {
        // The gap between the requested right edge and the current one, e.g. x 100, width 300 and
        // x2 450 give 50; x itself stays unchanged.
        int diff = x2 - text.getX() - text.getWidth();
        ReportComponentUtils.resizeWidth(text, diff);
    }

    @Override
    public int getY2() {
        return text.getY() + text.getHeight();
    }

    @Override
    public void setY2(int y2) {
        int diff = y2 - text.getY() - text.getHeight();
        ReportComponentUtils.resizeHeight(text, diff);
    }
}
