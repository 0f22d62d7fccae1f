package com.inet.report.renderer;

import com.inet.report.BorderProperties;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabHeader;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.CrossTabRow;
import com.inet.report.Element;
import com.inet.report.PropertiesUtils;

/**
 * Utilities for CrossTab Objects
 */
public class CrossTabUtils
{

	/**
	 * Returns the SuppressColumnGrandTotals value.
	 * 
	 * @param target the element to test
	 * @return the evaluated SuppressColumnGrandTotals value
	 */
	@Deprecated
	public static boolean evalSuppressColumnGrandTotals(CrossTab target)
	{
		// Evaluated with a null field context, unlike element properties, which pass their own
		// field.
		return PropertiesUtils.evalBooleanProperty(target.getSuppressColumnGrandTotalsFormula(), target.getSuppressColumnGrandTotals(), null);
	}

	/**
	 * Returns the SuppressGroupLabel value.
	 * 
	 * @param target the element to test
	 * @return the evaluated SuppressGroupLabel value
	 */
	@Deprecated
	public static boolean evalSuppressGroupLabel(CrossTabRow target)
	{
		return PropertiesUtils.evalBooleanProperty(target.getSuppressGroupLabelFormula(), target.getSuppressGroupLabel(), null);
	}

	/**
	 * Returns a danger offset based on the border style on the top.
	 * 
	 * @param element the element to test
	 * @return the offset in twips
	 */
	public static int getTopOffset(Element element)
	{
		// The element must also implement BorderProperties or the cast fails.
		return getOffset(BorderPropertiesUtils.evalBdrStyleTop((BorderProperties)element), false);
	}

	/**
	 * Returns a danger offset based on the border style on the left.
	 * 
	 * @param element the element to test
	 * @return the offset in twips
	 */
	public static int getLeftOffset(Element element)
	{
		return getOffset(BorderPropertiesUtils.evalBdrStyleLeft((BorderProperties)element), false);
	}

	/**
	 * Returns a danger offset based on the border and shadow style on the
	 * bottom.
	 * 
	 * @param element the element to test
	 * @return the offset in twips
	 */
	public static int getBottomOffset(Element element)
	{
		// Only bottom and right offsets include the shadow, since only those offsets take the
		// hasShadow flag from the element.
		return getOffset(BorderPropertiesUtils.evalBdrStyleBottom((BorderProperties)element), BorderPropertiesUtils.evalDropShadow((BorderProperties)element));
	}

	/**
	 * Returns a danger offset based on the border and shadow style on the right
	 * side.
	 * 
	 * @param element the element to test
	 * @return the offset in twips
	 */
	public static int getRightOffset(Element element)
	{
		return getOffset(BorderPropertiesUtils.evalBdrStyleRight((BorderProperties)element), BorderPropertiesUtils.evalDropShadow((BorderProperties)element));
	}

	/**
	 * Returns the maximal offset for the element based on a border and shadow
	 * style.
	 * 
	 * @param borderStyle the border style
	 * @param hasShadow true if the object has a shadow
	 * @return the offset in twips
	 */
	private static int getOffset(int borderStyle, boolean hasShadow)
	{
		// Example: a double line with a shadow gives 35 + 40 + 75 = 150 twips; a single line alone
		// gives 35.
		int offset = 0;
		if (borderStyle != 0)
		{
			offset += 35;
			if (borderStyle == 2)
			{
				// add the distance between both lines
				offset += 40;
			}
		}
		if (hasShadow)
		{
			// The shadow adds 75 twips even when there is no border line.
			offset += 75;
		}
		return offset;
	}

	/**
	 * Returns the back color of the given cross tab header.
	 * 
	 * @param target the cross tab header
	 * @return the back color
	 */
	public static int evalBackColor(CrossTabHeader target)
	{
		return PropertiesUtils.evalIntegerProperty(target.getBackColorFormula(), target.getBackColor(), target.getField());
	}

    /**
     * Returns the suppressTotal state for the given CrossTabHeader
     * 
     * @param target the cross tab header
     * @return the state
     */
    public static boolean evalSuppressTotal( CrossTabHeader target )
    {
        return PropertiesUtils.evalBooleanProperty(target.getSuppressTotalFormula(), target.getSuppressTotal(), null );
    }
    
    /**
     * Returns the totalOnStart state for the given CrossTabHeaderList
     * 
     * @param target the cross tab header list
     * @return the state
     */
    public static boolean evalTotalOnStart( CrossTabHeaderList target )
    {
        return PropertiesUtils.evalBooleanProperty(target.getTotalOnStartFormula(), target.getTotalOnStart(), null );
    }

    /**
     * Returns the SuppressGroupLabel value for the given CrossTabHeader
     * 
     * @param target the CrossTabHeader
     * @return the state
     */
    public static boolean evalSuppressGroupLabel( CrossTabHeader target )
    {
        return PropertiesUtils.evalBooleanProperty( target.getSuppressGroupLabelFormula(), target.getSuppressGroupLabel(), null );
    }
    
}
