/*
 * A fixed set of four legend positions, each identified by its name string. Instances compare
 * equal by name, and readResolve swaps a deserialized copy for the matching constant, so ==
 * comparisons with the constants keep working after serialization.
 */
package com.inet.report.chart;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class LegendPlacement implements Serializable
{
    public static final LegendPlacement NONE = new LegendPlacement("LegendPlacement.NONE");
    public static final LegendPlacement LEFT = new LegendPlacement("LegendPlacement.LEFT");
    public static final LegendPlacement RIGHT = new LegendPlacement("LegendPlacement.RIGHT");
    public static final LegendPlacement BOTTOM = new LegendPlacement("LegendPlacement.BOTTOM");

    static final String ATTRIBUTE_PLACEMENT = "placement";
    
    private final String name;
    
    private LegendPlacement(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other) {

            return true;
        }

        if (!(other instanceof LegendPlacement)) {

            return false;
        }

        LegendPlacement lp = (LegendPlacement) other;
        // Equality rests only on the name, which is consistent with hashCode using the name's
        // hash.
        if (!toString().equals(lp.toString())) {

            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    /**
     * @return the string for the xml file
     */
    StringBuilder getXMLAttributes(){
        // create a string builder with the correct expected size.
        StringBuilder temp = new StringBuilder(ATTRIBUTE_PLACEMENT.length()+toString().length()+2);
        // Produces e.g. placement="LegendPlacement.LEFT" followed by a space, so further
        // attributes can be appended directly; Legend.readProperties matches this name against
        // toString.
        temp.append(ATTRIBUTE_PLACEMENT);
        temp.append('=');
        temp.append('"');
        temp.append(toString());
        temp.append('"');
        temp.append(' ');
        return temp;
    }

    /** make sure same object is used after deserialization */
	private Object readResolve() throws ObjectStreamException {
		// Each branch compares by name through equals, so a copy built by deserialization resolves
		// to the shared constant.
		LegendPlacement retval = null;
		if(this.equals(NONE)) {
			retval = NONE;
		} else if(this.equals(LEFT)) {
			retval = LEFT;
		} else if(this.equals(RIGHT)) {
			retval = RIGHT;
		} else if(this.equals(BOTTOM)) {
			retval = BOTTOM;	
		}
		return retval;
	}
}
