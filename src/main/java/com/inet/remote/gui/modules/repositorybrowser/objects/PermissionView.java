package com.inet.remote.gui.modules.repositorybrowser.objects;

import com.inet.remote.gui.i18n.Msg;
import com.inet.report.repository.permission.PermissionDefiner;

import nextapp.echo2.app.Color;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;

/**
 * The permission of the current user on a resource, shown as the three rights read, write and execute: green if the
 * right is given globally, blue if it is given only by the folder itself.
 */
public class PermissionView
{

    private static final int[]    RIGHTS  = { 4, 2, 1 };

    private static final char[]   LETTERS = { 'r', 'w', 'x' };

    private static final String[] KEYS    = { "read", "write", "execute" };

    private final int              permission;

    private final PermissionDefiner definer;

    /**
     * Creates the view of a permission.
     *
     * @param permission the bit mask of the rights: 4 = read, 2 = write, 1 = execute
     * @param definer where the rights come from, can be null
     */
    public PermissionView( int permission, PermissionDefiner definer )
    {
        this.permission = permission;
        this.definer = definer;
    }

    /**
     * Creates a row with a label for each right.
     *
     * @param messages the messages for the tooltips
     * @return the row
     */
    public Row createRow( Msg messages )
    {
        Row row = new Row();
        row.setCellSpacing( new Extent( 5 ) );
        for( int i = 0; i < RIGHTS.length; i++ )
        {
            boolean given = (permission & RIGHTS[i]) != 0;
            Label label = new Label( given ? String.valueOf( LETTERS[i] ) : "-" );
            label.setStyleName( "monospace" );
            if( given )
            {
                boolean global = definer == null || (definer.getGlobalPermission() & RIGHTS[i]) != 0;
                label.setForeground( global ? new Color( 0, 160, 0 ) : new Color( 0, 0, 220 ) );
                if( messages != null )
                {
                    label.setToolTipText( messages.getMsg( "permission.right." + KEYS[i] + (global ? ".global" : ".local") ) );
                }
            }
            row.add( label );
        }
        return row;
    }

    /**
     * Creates the component that shows the rights.
     *
     * @param messages the messages for the tooltips
     * @return the component
     */
    public Component createComponent( Msg messages )
    {
        return createRow( messages );
    }

    /**
     * Returns the rights as text, e.g. "rw-".
     *
     * @return the text
     */
    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder();
        for( int i = 0; i < RIGHTS.length; i++ )
        {
            text.append( (permission & RIGHTS[i]) != 0 ? LETTERS[i] : '-' );
        }
        return text.toString();
    }
}
