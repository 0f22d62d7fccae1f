/*
 * Compares two form controls of the same concrete class, reporting a changed checkbox state as a
 * Modified group and a changed text field value as a Replaced group. compareElements casts both
 * elements and delegates to compareControls, which returns null when it finds no difference.
 */
package com.inet.pdfc.generator.postcompare;

import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.generator.model.diff.CheckedDiff;
import com.inet.pdfc.generator.model.diff.TextControlContentDiff;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.model.controls.ControlCheckBox;
import com.inet.pdfc.model.controls.ControlElement;
import com.inet.pdfc.model.controls.ControlText;

import java.util.ArrayList;
import java.util.List;

/**
 * Comparator for {@link ControlElement}
 */
public class ControlElementComparator implements IPostComparator
{

    /**
     * Compare two ControlElements
     * 
     * @param e1 first ControlElement
     * @param e2 second ControlElement
     * @param outgoing flag passed on by the caller, not used here
     * @return {@link PostCompareResult} or null
     */
    public PostCompareResult compareControls( ControlElement e1, ControlElement e2, boolean outgoing )
    {
        List<AttributeDifference<?>> diffs;
        DiffGroup.GroupType groupType;
        // Both casts below assume e2 has e1's class, so a checkbox paired with a text field is
        // rejected here instead of failing with ClassCastException.
        if( e1.getClass() != e2.getClass() )
        {
            throw new IllegalStateException(
                                             "Cannot compare the states of " + e1.getClass().getSimpleName() + " and "
                                                 + e2.getClass().getSimpleName() );
        }
        if( e1 instanceof ControlCheckBox )
        {
            ControlCheckBox c1 = (ControlCheckBox)e1;
            ControlCheckBox c2 = (ControlCheckBox)e2;
            if( c1.isChecked() != c2.isChecked() )
            {
                diffs = new ArrayList<>();
                diffs.add( new CheckedDiff( c1.isChecked(), c2.isChecked() ) );
                groupType = DiffGroup.GroupType.Modified;
                return new PostCompareResult( diffs, groupType );
            }
        }
        if( e1 instanceof ControlText )
        {
            ControlText t1 = (ControlText)e1;
            ControlText t2 = (ControlText)e2;
            // String.valueOf turns null into "null", so a null value differs from an empty one;
            // trimming makes " abc" equal "abc". The diff keeps the untrimmed values.
            if( !String.valueOf( t1.getFieldValue() ).trim().equals( String.valueOf( t2.getFieldValue() ).trim() ) )
            {
                diffs = new ArrayList<>();
                diffs.add( new TextControlContentDiff( t1.getFieldValue(), t2.getFieldValue() ) );
                groupType = DiffGroup.GroupType.Replaced;
                return new PostCompareResult( diffs, groupType );
            }
        }
        // Reached when the states are equal or the control is neither a checkbox nor a text field.
        return null;
    }

    @Override
    public PostCompareResult compareElements( PagedElement e1, PagedElement e2, boolean e1Read )
    {
        // No type check is made, so a non-ControlElement argument throws ClassCastException.
        return compareControls( (ControlElement)e1, (ControlElement)e2, e1Read );
    }
}
