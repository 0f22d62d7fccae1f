package com.inet.report.chart.axis;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.ChartElementHelper;
import com.inet.report.FormulaField;
import com.inet.report.chart.ChartPropertyHelper;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A {@link LineMarker} is a simple marker with extends the abstract marker. The
 * {@link LineMarker} represents a marker drawn as a line.
 * 
 */
@PublicApi
public class LineMarker extends AbstractMarker
{
    /**
     * The static value.
     */
    private double value = 0;

    /**
     * The formula field for the value.
     */
    private FormulaField valueFormula;

    /**
     * Flag for date formula fields.
     */
    private boolean valueIsDate;

    /**
     * The constructor just creates an empty marker.
     */
    public LineMarker()
    {
        super();
    }

    /**
     * @return A static value for the line position.
     */
    public double getValue()
    {
        return value;
    }

    /**
     * Sets a new static value for the line of the marker.
     * 
     * @param value the new value.
     */
    public void setValue( double value )
    {
        this.value = value;
    }

    /**
     * Internal method used to add the properties to save.
     * 
     * @param level The level of the indentation.
     * @return the XML-string.
     */
    @Override
    protected StringBuilder buildProperties( int level )
    {
        StringBuilder result = super.buildProperties( level );

        // The static value is always written, even alongside a formula.
        ChartPropertyHelper.appendValueElement( result, level, "Value", String.valueOf( getValue() ) );

        if( valueFormula != null )
        {
            // This shares the markerFrom and markerFromDate tag names with IntervalMarker's first
            // value. The tag name carries the date flag.
            ChartElementHelper.appendFormula(
                result,
                level,
                valueFormula,
                valueIsDate ? "markerFromDate" : "markerFrom" );
        }

        return result;
    }

    /**
     * Reads the properties from the given node and adds it to the current object.
     * 
     * @param element DOM element that contains the properties.
     * @param chart The {@link Chart2} base.
     */
    @Override
    public void readProperties( Element element, Chart2 chart )
    {
        super.readProperties( element, chart );

        NodeList nodes = element.getChildNodes();

        // markerFrom is preferred, and markerFromDate is looked up only when no plain formula is
        // found.
        FormulaField field = ChartElementHelper.findFormulaField( nodes, chart, "markerFrom" );
        if( field != null )
        {
            setValueFormula( field, false );
            chart.updateReferences();
        }
        else
        {
            field = ChartElementHelper.findFormulaField( nodes, chart, "markerFromDate" );
            if( field != null )
            {
                setValueFormula( field, true );
                chart.updateReferences();
            }
        }

        for( int i = 0; i < nodes.getLength(); i++ )
        {
            if( nodes.item( i ) instanceof Element )
            {
                Element child = (Element)nodes.item( i );

                if( child.getNodeName().equals( "Value" ) )
                {
                    String value = child.getAttribute( "value" );
                    if( value.length() > 0 )
                    {
                        this.setValue( Double.parseDouble( value ) );
                    }

                    // Reading stops at the first Value element, whether or not its attribute was
                    // empty. Any later Value element is not read.
                    return;
                }
            }
        }
    }

    /**
     * Sets the new value formula.
     * 
     * @param valueFormula The new value formula.
     * @param isDate Whether the formula field returns a date or not.
     * 
     * @throws IllegalArgumentException If valueFormula is not null and not of
     *                                  type FORMULA_PROPERTY.
     */
    public void setValueFormula( FormulaField valueFormula, boolean isDate )
    {
        // The formula type must be 3, named FORMULA_PROPERTY in the message. Null is accepted and
        // clears the formula after the old one's references are reset.
        if( valueFormula != null && valueFormula.getFormulaType() != 3 )
            throw new IllegalArgumentException( "This formula is not from type FormulaField.FORMULA_PROPERTY" );
        if( this.valueFormula != null )
        {
            this.valueFormula.resetReferences();
        }
        this.valueFormula = valueFormula;
        this.valueIsDate = isDate;
    }

    /**
     * @return Returns the valueFormula.
     */
    public FormulaField getValueFormula()
    {
        return valueFormula;
    }

    /**
     * @return Whether the value formula field is a date or not.
     */
    public boolean isValueFormulaDate()
    {
        return valueIsDate;
    }

}
