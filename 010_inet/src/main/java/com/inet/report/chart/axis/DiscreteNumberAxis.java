package com.inet.report.chart.axis;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.ChartElementHelper;
import com.inet.report.ChartHelper;
import com.inet.report.FormulaField;
import com.inet.report.chart.ChartPropertyHelper;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This axis can be used to insert numbers as tick labels.
 * 
 */
@PublicApi
public class DiscreteNumberAxis extends BaseAxis
{
    /**
     * The range of the axis.
     */
    private NumberRange range;

    /**
     * The width between the division.
     */
    private Double stepWidth;

    /**
     * Formula field for the width between the division.
     */
    private FormulaField stepWidthFormula;

    /**
     * The number of division.
     */
    private Integer numberOfDivisions;

    /**
     * Formula field for the number of division.
     */
    private FormulaField numberOfDivisionsFormula;

    /**
     * The constructor.
     */
    public DiscreteNumberAxis()
    {
        // range is never null. It starts as an empty NumberRange and setRange rejects null, so
        // getRange can be dereferenced freely.
        range = new NumberRange();
    }

    /**
     * @return Returns the range.
     */
    public NumberRange getRange()
    {
        return range;
    }

    /**
     * Sets the new range of the axis.
     * 
     * @param range The new range.
     * 
     * @throws IllegalArgumentException If the given range is null.
     */
    public void setRange( NumberRange range )
    {
        if( range == null )
            throw ChartHelper.nullParameterError( "range" );

        // The range object is stored as passed, not copied. Later changes made by the caller
        // affect this axis.
        this.range = range;
    }

    /**
     * @return The current step stepWidth.
     */
    public Double getStepWidth()
    {
        return stepWidth;
    }

    /**
     * Sets the width between divisions.
     *
     * @param stepWidth The new stepWidth.
     * 
     * @throws IllegalArgumentException If the given for steps is less then 0.
     */
    public void setStepWidth( Double stepWidth )
    {
        // Null means unset. Zero is allowed; only negative widths are rejected.
        if(stepWidth != null && stepWidth < 0)
            throw new IllegalArgumentException( "Parameter 'stepWidth' less than 0." );
        
        this.stepWidth = stepWidth;
    }

    /**
     * @return The current number of divisions or null.
     */
    public Integer getNumberOfDivisions()
    {
        return numberOfDivisions;
    }

    /**
     * @param numberOfDivisions Sets the new number of divisions. Set to null
     * for automatic handling.
     * 
     * @throws IllegalArgumentException If the number of divisions is set to a 0 or less.
     */
    public void setNumberOfDivisions( Integer numberOfDivisions )
    {
        // Unlike stepWidth, zero is rejected here, so a set count is at least 1. Null stays
        // allowed.
        if(numberOfDivisions != null && numberOfDivisions <= 0)
            throw new IllegalArgumentException( "Parameter 'numberOfDivisions' less or equal 0." );
        
        this.numberOfDivisions = numberOfDivisions;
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

        // The range is written first, ahead of the division and step elements.
        getRange().saveProperties( result, level );

        if( numberOfDivisions != null )
        {
            ChartPropertyHelper.appendValueElement(
                result,
                level,
                "NumberOfDivisions", this.numberOfDivisions.toString() );
        }
        if( stepWidth != null )
        {
            ChartPropertyHelper.appendValueElement(
                result,
                level,
                "StepWidth", this.stepWidth.toString() );
        }

        // Formulas are written in addition to the static values, so a saved axis may carry both a
        // value and a formula for the same setting.
        if( numberOfDivisionsFormula != null )
        {
            ChartElementHelper.appendFormula( result, level, numberOfDivisionsFormula, "chartAxisNumberOfDivisions" );
        }
        if( stepWidthFormula != null )
        {
            ChartElementHelper.appendFormula( result, level, stepWidthFormula, "chartAxisStepsize" );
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
        for( int j = 0; j < nodes.getLength(); j++ )
        {
            // Only element children are examined; text and comment nodes between them are skipped.
            if( nodes.item( j ) instanceof Element )
            {
                Element child = (Element)nodes.item( j );

                if( child.getNodeName().equals( "RangeNumber" ) )
                {
                    // Reads into the existing range object instead of replacing it.
                    getRange().readProperties( child );
                }
                else if( child.getNodeName().equals( "NumberOfDivisions" ) )
                {
                    String divisions = child.getAttribute( "value" );
                    if( divisions.length() > 0 )
                    {
                        // Integer.valueOf throws NumberFormatException for text that is not an
                        // integer. An empty attribute is skipped and keeps the current value.
                        Integer number = Integer.valueOf( divisions );
                        
                        if(number != null && number >= 0)
                            setNumberOfDivisions( number );
                    }
                }
                else if( child.getNodeName().equals( "StepWidth" ) )
                {
                    String steps = child.getAttribute( "value" );
                    if( steps.length() > 0 )
                    {
                        Double number = Double.valueOf( steps );
                        
                        if(number != null && number >= 0)
                            setStepWidth( number );
                    }
                }
            }
        }

        // Formula fields are looked up after the loop, over the same child nodes. updateReferences
        // is called once for each formula that was found.
        FormulaField field = ChartElementHelper.findFormulaField( nodes, chart, "chartAxisNumberOfDivisions" );
        if( field != null )
        {
            setNumberOfDivisionsFormula( field );
            chart.updateReferences();
        }
        field = ChartElementHelper.findFormulaField( nodes, chart, "chartAxisStepsize" );
        if( field != null )
        {
            setStepWidthFormula( field );
            chart.updateReferences();
        }
    }

    /**
     * @return Returns the numberOfDivisionsFormula.
     */
    public FormulaField getNumberOfDivisionsFormula()
    {
        return numberOfDivisionsFormula;
    }

    /**
     * @param numberOfDivisionsFormula The number of divisionsFormula to set.
     */
    public void setNumberOfDivisionsFormula( FormulaField numberOfDivisionsFormula )
    {
        // The old formula's references are reset before it is replaced. Passing null removes the
        // formula after that reset.
        if( this.numberOfDivisionsFormula != null )
        {
            this.numberOfDivisionsFormula.resetReferences();
        }
        this.numberOfDivisionsFormula = numberOfDivisionsFormula;
    }

    /**
     * @return Returns the stepWidthFormula.
     */
    public FormulaField getStepWidthFormula()
    {
        return stepWidthFormula;
    }

    /**
     * @param stepWidthFormula The stepWidthFormula to set.
     */
    public void setStepWidthFormula( FormulaField stepWidthFormula )
    {
        if( this.stepWidthFormula != null )
        {
            this.stepWidthFormula.resetReferences();
        }
        this.stepWidthFormula = stepWidthFormula;
    }

    /**
     * @return A list containing all objects that are referenced by this object.
     */
    @Override
    public List<Object> getReferencedObjects()
    {
        // Adds to the list returned by the superclass, so the superclass's referenced objects come
        // first.
        List referenced = super.getReferencedObjects();
        if( stepWidthFormula != null )
            referenced.add( stepWidthFormula );
        if( numberOfDivisionsFormula != null )
            referenced.add( numberOfDivisionsFormula );
        return referenced;
    }

}
