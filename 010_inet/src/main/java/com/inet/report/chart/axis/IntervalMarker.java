package com.inet.report.chart.axis;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.ChartElementHelper;
import com.inet.report.FormulaField;
import com.inet.report.chart.ChartPropertyHelper;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Creates an interval marker between two static values.
 * 
 */
@PublicApi
public class IntervalMarker extends AbstractMarker
{
    /**
     * Value one of the marker.
     */
    private double firstValue = 0;

    /**
     * Formula one of the marker.
     */
    private FormulaField firstValueFormula;

    /**
     * Flag for date formula fields.
     */
    private boolean firstValueIsDate;

    /**
     * Value two of the marker.
     */
    private double secondValue = 0;

    /**
     * Formula two of the marker.
     */
    private FormulaField secondValueFormula;

    /**
     * Flag for date formula fields.
     */
    private boolean secondValueIsDate;

    /**
     * The constructor just creates an empty marker.
     */
    public IntervalMarker()
    {
        super();
    }

    /**
     * @return The first value for this interval.
     */
    public double getFirstValue()
    {
        return firstValue;
    }

    /**
     * @param firstValue Sets the first value for this interval.
     */
    public void setFirstValue( double firstValue )
    {
        // No order is enforced between the two values, so the first may be larger than the second.
        this.firstValue = firstValue;
    }

    /**
     * @return The second value for this interval.
     */
    public double getSecondValue()
    {
        return secondValue;
    }

    /**
     * @param secondValue Sets the second value for this interval.
     */
    public void setSecondValue( double secondValue )
    {
        this.secondValue = secondValue;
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

        // Both static values are always written, even when they are 0 or a formula is set.
        ChartPropertyHelper.appendValueElement( result, level, "FirstValue", String.valueOf( getFirstValue() ) );
        ChartPropertyHelper.appendValueElement( result, level, "SecondValue", String.valueOf( getSecondValue() ) );

        // The tag name records the date flag: markerFromDate for a date formula, markerFrom
        // otherwise. readProperties recovers the flag from the name.
        if( firstValueFormula != null )
        {
            ChartElementHelper.appendFormula(
                result,
                level,
                firstValueFormula,
                firstValueIsDate ? "markerFromDate" : "markerFrom" );
        }
        if( secondValueFormula != null )
        {
            ChartElementHelper.appendFormula(
                result,
                level,
                secondValueFormula,
                secondValueIsDate ? "markerToDate" : "markerTo" );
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

        // The plain markerFrom tag is tried first, and markerFromDate is looked up only when no
        // plain formula exists. If both are present, the plain one wins and the flag is false.
        FormulaField field = ChartElementHelper.findFormulaField( nodes, chart, "markerFrom" );
        if( field != null )
        {
            setFirstValueFormula( field, false );
            chart.updateReferences();
        }
        else
        {
            field = ChartElementHelper.findFormulaField( nodes, chart, "markerFromDate" );
            if( field != null )
            {
                setFirstValueFormula( field, true );
                chart.updateReferences();
            }
        }

        field = ChartElementHelper.findFormulaField( nodes, chart, "markerTo" );
        if( field != null )
        {
            setSecondValueFormula( field, false );
            chart.updateReferences();
        }
        else
        {
            field = ChartElementHelper.findFormulaField( nodes, chart, "markerToDate" );
            if( field != null )
            {
                setSecondValueFormula( field, true );
                chart.updateReferences();
            }
        }

        // Static values are read after the formulas and independently of them. An empty value
        // attribute keeps the current value.
        for( int i = 0; i < nodes.getLength(); i++ )
        {
            if( nodes.item( i ) instanceof Element )
            {
                Element child = (Element)nodes.item( i );

                if( child.getNodeName().equals( "FirstValue" ) )
                {
                    String value = child.getAttribute( "value" );
                    if( value.length() > 0 )
                    {
                        // Double.parseDouble throws NumberFormatException for non-numeric text.
                        this.setFirstValue( Double.parseDouble( value ) );
                    }
                }
                else if( child.getNodeName().equals( "SecondValue" ) )
                {
                    String value2 = child.getAttribute( "value" );
                    if( value2.length() > 0 )
                    {
                        this.setSecondValue( Double.parseDouble( value2 ) );
                    }
                }
            }
        }
    }

    /**
     * @return Returns the firstValueFormula.
     */
    public FormulaField getFirstValueFormula()
    {
        return firstValueFormula;
    }

    /**
     * @param firstValueFormula The firstValueFormula to set.
     * 
     * @param isDate Whether the formula field returns a date or not.
     */
    public void setFirstValueFormula( FormulaField firstValueFormula, boolean isDate )
    {
        // Only formulas whose getFormulaType is 3 are accepted; the message names this type
        // FORMULA_PROPERTY. Null passes and removes the formula.
        if( firstValueFormula != null && firstValueFormula.getFormulaType() != 3 )
            throw new IllegalArgumentException( "This formula is not from type FormulaField.FORMULA_PROPERTY" );
        // References of the replaced formula are reset before it is dropped.
        if( this.firstValueFormula != null )
        {
            this.firstValueFormula.resetReferences();
        }
        this.firstValueFormula = firstValueFormula;
        // The date flag is stored even for a null formula. buildProperties uses it only while a
        // formula is set.
        this.firstValueIsDate = isDate;
    }

    /**
     * @return Returns the secondValueFormula.
     */
    public FormulaField getSecondValueFormula()
    {
        return secondValueFormula;
    }

    /**
     * @param secondValueFormula The secondValueFormula to set.
     * 
     * @param isDate Whether the formula field returns a date or not.
     */
    public void setSecondValueFormula( FormulaField secondValueFormula, boolean isDate )
    {
        // This follows the same rules as setFirstValueFormula: type 3 or null, and the old
        // formula's references are reset.
        if( secondValueFormula != null && secondValueFormula.getFormulaType() != 3 )
            throw new IllegalArgumentException( "This formula is not from type FormulaField.FORMULA_PROPERTY" );

        if( this.secondValueFormula != null )
        {
            this.secondValueFormula.resetReferences();
        }
        this.secondValueFormula = secondValueFormula;
        this.secondValueIsDate = isDate;
    }

    /**
     * @return Whether the first formula field is a date or not.
     */
    public boolean isFirstValueFormulaDate()
    {
        return firstValueIsDate;
    }

    /**
     * @return Whether the second formula field is a date or not.
     */
    public boolean isSecondValueFormulaDate()
    {
        return secondValueIsDate;
    }
}
