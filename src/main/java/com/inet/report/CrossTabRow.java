/*
 * Adapts a cross tab header to the Element API: nearly every position, size, color, field and
 * suppression accessor forwards to the CrossTabHeader given at construction, so the row keeps no
 * layout or formatting state of its own. Stored properties reach the header through
 * readCrossTabRowProps for plain values and through setPropertyFormulaNew for formulas. Both are
 * keyed by the same property ids, and getPropertyFormulas reports the header's suppression
 * formulas alongside the element's own.
 */
package com.inet.report;

import java.util.List;

/**
 * Render a row in the cross tab.
 * 
 * @serial exclude
 */
@Deprecated
public class CrossTabRow extends Element {

    /**
     * Target of all delegating accessors below; it is fixed at construction, so a row always
     * reflects exactly one header.
     */
    private final CrossTabHeader header;

    CrossTabRow( CrossTabHeader header, RendererBase renderer, Section parent ) {
        super( 51, renderer, parent );
        this.header = header;
    }

    /**
     * Return the header that represent this row.
     * 
     * @return the header
     */
    CrossTabHeader getHeader() {
        return header;
    }

    @Deprecated
    public boolean getSuppressSubTotal() {
        // The subtotal accessors map onto the header's total accessors, so subtotal and total
        // suppression are one setting.
        return header.getSuppressTotal();
    }

    @Deprecated
    public FormulaField getSuppressSubTotalFormula() {
        return header.getSuppressTotalFormula();
    }

    @Deprecated
    public void setSuppressSubTotal( boolean value ) {
        header.setSuppressTotal( value );
    }

    @Deprecated
    public void setSuppressSubTotalFormula( FormulaField formula ) {
        header.setSuppressTotalFormula( formula );
    }

    @Deprecated
    public void setSuppressGroupLabel( boolean value ) {
        header.setSuppressGroupLabel( value );
    }

    @Deprecated
    public void setSuppressGroupLabelFormula( FormulaField formula ) {
        header.setSuppressGroupLabelFormula( formula );
    }

    @Deprecated
    public boolean getSuppressGroupLabel() {
        return header.getSuppressGroupLabel();
    }

    @Deprecated
    public FormulaField getSuppressGroupLabelFormula() {
        return header.getSuppressGroupLabelFormula();
    }

    @Deprecated
    public Group getGroup() {
        return header.getGroup();
    }

    @Deprecated
    public Text getTextElement() {
        return header.getText();
    }

    /**
     * Set new text element of the header.
     * 
     * @param fe the new text element
     */
    void setTextElement( Text fe ) {
        header.setText( fe );
    }

    @Deprecated
    public FieldElement getFieldElement() {
        return header.getFieldElement();
    }

    /**
     * Set the field to render the group name.
     * 
     * @param fe
     */
    void setFieldElement( FieldElement fe ) {
        header.setFieldElement( fe );
    }

    /**
     * Position is owned by the header, so direct moves on the row are ignored, while getX and getY
     * still report the header's values.
     */
    @Override
    public void setX( int x ) {
        // this can't free move
    }

    @Override
    public void setY( int y ) {
        // this can't free move
    }

    @Override
    @Deprecated
    public void setWidth( int x ) {
        // Unlike x and y, width changes are passed through and resize the header.
        header.setWidth( x );
    }

    /**
     * Set the new bounds of this field.
     * 
     * @param bounds the new bounds
     */
    void setBounds( int... bounds ) {
        // The bounds array is handed to the header unchanged; its length and order are the
        // header's rules.
        header.setBounds( bounds );
    }

    @Override
    @Deprecated
    public void setBackColor( int backColor ) {
        header.setBackColor( backColor );
    }

    @Override
    @Deprecated
    public int getBackColor() {
        return header.getBackColor();
    }

    @Override
    @Deprecated
    public void setBackColorFormula( FormulaField backColorFormula ) {
        header.setBackColorFormula( backColorFormula );
    }

    @Override
    @Deprecated
    public FormulaField getBackColorFormula() {
        return header.getBackColorFormula();
    }

    @Override
    @Deprecated
    public int getX() {
        return header.getX();
    }

    @Override
    @Deprecated
    public int getY() {
        return header.getY();
    }

    @Override
    @Deprecated
    public int getWidth() {
        return header.getWidth();
    }

    @Override
    @Deprecated
    public int getHeight() {
        return header.getHeight();
    }

    @Override
    @Deprecated
    public Field getField() {
        return header.getField();
    }

    @Override
    @Deprecated
    public void setField( Field field ) {
        header.setField( field );
    }

    /** {@inheritDoc} */
    @Override
    public List<? extends ReportComponent> getSubComponents() {
        // Returns null rather than an empty list, so callers must check for null before iterating.
        return null;
    }

    /**
     * Read a cross tab row property.
     * 
     * @param propertyId the property id
     * @param value the value of the property
     */
    void readCrossTabRowProps( int propertyId, String value ) {
        // Boolean.valueOf yields true only for a case-insensitive "true", so any other text,
        // including null, sets false; unknown ids are ignored.
        switch( propertyId ) {
            case 451:
                setSuppressGroupLabel( Boolean.valueOf( value ) );
                break;
            case 452:
                setSuppressSubTotal( Boolean.valueOf( value ) );
                break;
            default:
                break;
        }
    }

    /** {@inheritDoc} */
    @Override
    void setPropertyFormulaNew( FormulaField formula ) {
        // Ids 451 and 452 match those in readCrossTabRowProps, letting each suppression be either
        // a fixed value or a formula; 1073 routes a background color formula to the header, and
        // any other id falls back to Element.
        switch( formula.propertyType ) {
            case 451:
                header.setSuppressGroupLabelFormula( formula );
                break;
            case 452:
                header.setSuppressTotalFormula( formula );
                break;
            case 1073:
                header.setBackColorFormula( formula );
                break;
            default:
                super.setPropertyFormulaNew( formula );
                break;
        }
    }

    @Override
    public List<FormulaField> getPropertyFormulas() {
        // Adds to the list returned by Element, which must therefore accept additions; formulas
        // that are not set stay out of the list.
        List<FormulaField> fields = super.getPropertyFormulas();
        if( getSuppressSubTotalFormula() != null ) {
            fields.add( getSuppressSubTotalFormula() );
        }
        if( getSuppressGroupLabelFormula() != null ) {
            fields.add( getSuppressGroupLabelFormula() );
        }
        return fields;
    }
}
