/*
 * Pairs a permission bit mask with a ResourcePermission so that rights can be shown and sorted in
 * a repository listing. toString turns the mask into a three-character read, write and execute
 * string. createPermissionRow turns that string into a row of coloured labels with localised
 * tooltips. Sorting compares only the permission's rights value.
 */
package com.inet.remote.gui.modules.repositorybrowser.objects;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.repository.permission.ResourcePermission;

import nextapp.echo2.app.Color;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;

public class PermissionValue implements Comparable
{
    /**
     * Selects which of the read (4), write (2) and execute (1) positions may show a right; a
     * cleared bit prints '-' whatever the permission grants.
     */
    private final int permissionBits;

    private final ResourcePermission permission;

    public PermissionValue( int bits, ResourcePermission permission )
    {
        this.permissionBits = bits;
        this.permission = permission;
    }

    /**
     * @return the permission
     */
    public ResourcePermission getPermission()
    {
        return permission;
    }

    public int comparePermission( PermissionValue permissionValue )
    {
        // Ordering uses getRightsValue of both permissions and ignores permissionBits, so values
        // with different masks but equal rights compare as equal; a null permission on either side
        // throws NullPointerException.
        return Integer.valueOf( this.permission.getRightsValue() ).compareTo( Integer.valueOf( permissionValue.getPermission().getRightsValue() ) );
    }

    @Override
    public String toString()
    {
        // bits: 4 = read, 2 = write, 1 = execute; upper case for global, lower case for local rights
        StringBuilder result = new StringBuilder();
        // Global rights win over local ones. With mask 6, global rights 4 and local rights 2, the
        // result is "Rw-", and execute is '-' because bit 1 is clear in the mask.
        result.append( (permissionBits & 4 ) == 0 ? "-" : (permission.getGlobalRights() & 4 ) != 0 ? "R" : (permission.getLocalRights() & 4 ) != 0 ? "r" : "-" );
        result.append( (permissionBits & 2 ) == 0 ? "-" : (permission.getGlobalRights() & 2 ) != 0 ? "W" : (permission.getLocalRights() & 2 ) != 0 ? "w" : "-" );
        result.append( (permissionBits & 1 ) == 0 ? "-" : (permission.getGlobalRights() & 1 ) != 0 ? "X" : (permission.getLocalRights() & 1 ) != 0 ? "x" : "-" );
        return result.toString();
    }

    public Row createPermissionRow( MessageBundle messages )
    {
        Row row = new Row();
        row.setCellSpacing( new Extent( 5 ) );
        String value = toString();
        // Each character becomes its own label shown in lower case, so upper and lower case differ
        // on screen only by colour: blue for local rights, green for global rights.
        for( int index = 0; index < value.length(); index++ )
        {
            char current = value.charAt( index );
            Label label = new Label( String.valueOf( current ).toLowerCase() );
            label.setStyleName( "monospace" );
            // For '-' the tooltip is chosen by position (0 read, 1 write, 2 execute), because the
            // character alone does not tell which right is missing.
            if( current == '-' )
            {
                switch( index )
                {
                    case 0:
                        label.setToolTipText( messages.getMsg( "permission.right.read.none" ) );
                        break;
                    case 1:
                        label.setToolTipText( messages.getMsg( "permission.right.write.none" ) );
                        break;
                    case 2:
                        label.setToolTipText( messages.getMsg( "permission.right.execute.none" ) );
                        break;
                }
            }
            else
            {
                if( Character.isLowerCase( current ) )
                {
                    label.setForeground( new Color( 0, 0, 0xDC ) );
                }
                else
                {
                    label.setForeground( new Color( 0, 0xA0, 0 ) );
                }
                switch( current )
                {
                    case 'R':
                        label.setToolTipText( messages.getMsg( "permission.right.read.global" ) );
                        break;
                    case 'r':
                        label.setToolTipText( messages.getMsg( "permission.right.read.local" ) );
                        break;
                    case 'W':
                        label.setToolTipText( messages.getMsg( "permission.right.write.global" ) );
                        break;
                    case 'w':
                        label.setToolTipText( messages.getMsg( "permission.right.write.local" ) );
                        break;
                    case 'X':
                        label.setToolTipText( messages.getMsg( "permission.right.execute.global" ) );
                        break;
                    case 'x':
                        label.setToolTipText( messages.getMsg( "permission.right.execute.local" ) );
                        break;
                }
            }
            row.add( label );
        }
        return row;
    }

    @Override
    public int compareTo( Object o )
    {
        return comparePermission( (PermissionValue)o );
    }

}
