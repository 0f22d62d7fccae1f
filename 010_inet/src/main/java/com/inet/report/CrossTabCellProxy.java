/*
 * Wraps a crosstab body cell as a report element. Field access and bounds go to the cell, and
 * position writes are dropped. Margin options are stored in the owning crosstab's options only
 * when this proxy belongs to body cell 0.
 */
package com.inet.report;

import java.util.List;

/**
 * Helper class to CrossTab that wrap the real {@link CrossTabBodyCell}.
 */
@Deprecated
class CrossTabCellProxy extends Element {

    /**
     * The crosstab whose options receive margin changes; its first body cell decides which proxy
     * may write them.
     */
    private final CrossTab crossTab;

    private final CrossTabBodyCell cell;

    CrossTabCellProxy(CrossTabBodyCell cell, ReportContext context, Section section, CrossTab crossTab ) {
        super(50, context, section);
        this.crossTab = crossTab;
        this.cell = cell;
    }

    @Deprecated
    FieldElement getFieldElement(int idx ) {
        return cell.getFieldElement(idx);
    }

    /**
     * Position comes from the wrapped cell, so writes here have no effect.
     */
    @Override
    public void setX(int x) {
        // ignored
    }

    @Override
    public void setY(int y) {
        // ignored
    }

    void setFieldSizes(int... sizes) {
        cell.setBounds(sizes);
    }

    // the bounds are delegated to the wrapped cell
    @Override
    @Deprecated
    public int getX() {
        return cell.getX();
    }

    @Override
    @Deprecated
    public int getY() {
        return cell.getY();
    }

    @Override
    @Deprecated
    public int getWidth() {
        return cell.getWidth();
    }

    @Override
    @Deprecated
    public int getHeight() {
        return cell.getHeight();
    }

    @Deprecated
    void addField( FieldElement fe ) {
        cell.addElement( fe );
    }

    void applyCellMarginX(int marginX) {
        // Margins are crosstab-wide: only the helper of body cell 0 stores them, and calls on any
        // other proxy change nothing.
        if (crossTab.getBody().getCell(0).getCellHelper() == this) {
            crossTab.getOptions().setCellMarginsX(marginX);
        }
    }

    void applyCellMarginY(int marginY) {
        if (crossTab.getBody().getCell(0).getCellHelper() == this) {
            crossTab.getOptions().setCellMarginsY(marginY);
        }
    }

    void applyOption( int valueId, String value ) {
        switch (valueId) {
            // Other ids are ignored, and a non-numeric value makes Integer.parseInt throw
            // NumberFormatException.
            case 460:
                applyCellMarginX( Integer.parseInt( value ) );
                break;
            case 461:
                applyCellMarginY( Integer.parseInt( value ) );
                break;
        }
    }

    @Override
    public List<? extends ReportComponent> getSubComponents() {
        return null;
    }
}
