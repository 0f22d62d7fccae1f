package com.inet.report.adhoc.webgui.controls;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Container for other form control services
 *
 *
 */
@JsonData
public class GroupControl extends BaseControl
{
    
    /**
     * Child controls are kept in the order they were added. This class never removes or reorders
     * them.
     */
    private final List<BaseControl> controls = new ArrayList<>();
    
    /**
     * Group whitout header label
     * 
     * @param key the control key
     */
    public GroupControl( @Nonnull String key )
    {
        super( "group", key ); //$NON-NLS-1$
    }
    
    /**
     * Group with header label
     * 
     * @param key the control key
     * @param label label to show on top
     */
    public GroupControl( @Nonnull String key, @Nullable String label )
    {
        super( "group", key, label ); //$NON-NLS-1$
    }
    
    /**
     * add a control to this group
     * 
     * @param control
     */
    public void add( @Nonnull BaseControl control )
    {
        // Duplicates are not rejected, and the same control can be added twice.
        controls.add( control );
    }
}
