package com.inet.remote.gui.modules.repositorybrowser.objects;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.repository.permission.AccessPair;

import nextapp.echo2.app.Color;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;

/**
 * Wraps an AccessPair so the permission column sorts by its combined mask and shows one letter per
 * right.
 */
public class PermissionValue implements Comparable<PermissionValue>
{

    private final AccessPair permission;

    //Give the flags the user is allowed to see
    private final int flags;


    /**
     * Creates a PermissionValue. Which rights are shown depend on the flags set. Additionally the
     * rights are shown different separated between local rights (true for the current node) or
     * global rights (True for all nodes).
     * 
     * @param flags the bit mask of the rights to show: 4 = read, 2 = write, 1 = execute
     * @param permission the {@link AccessPair} to display as a {@link PermissionValue}
     */
    public PermissionValue( int flags, AccessPair permission )
    {
        this.flags = flags;
        this.permission = permission;
    }

    /**
     * Returns the {@link Object} passed in the constructor.
     * 
     * @return the {@link Object} passed in the constructor.
     */
    public AccessPair getPermission()
    {
        return permission;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo( PermissionValue other )
    {
        // Sorts by the combined mask only, independent of which flags this value is allowed to
        // show.
        return Integer.valueOf( permission.getCombinedMask() ).compareTo( Integer.valueOf( other.getPermission().getCombinedMask() ) );
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();

        // Per right: a hidden flag gives "-", the first mask gives an upper case letter, otherwise
        // the second mask gives lower case. For example flags 6 with read in the first mask and
        // write only in the second give "Rw-".
        buffer.append( ( flags & 4 ) == 0 ? "-" : ( permission.getFirstMask() & 4 ) != 0 ? "R" : ( permission.getSecondMask() & 4 ) != 0 ? "r" : "-" );
        buffer.append( ( flags & 2 ) == 0 ? "-" : ( permission.getFirstMask() & 2 ) != 0 ? "W" : ( permission.getSecondMask() & 2 ) != 0 ? "w" : "-" );
        buffer.append( ( flags & 1 ) == 0 ? "-" : ( permission.getFirstMask() & 1 ) != 0 ? "X" : ( permission.getSecondMask() & 1 ) != 0 ? "x" : "-" );

        return buffer.toString();
    }

    /**
     * Creates a {@link Row} with {@link Label}s containing for each letter.
     * 
     * @param app the messages for the tooltips
     * @return a {@link Row} that is displayed instead of the {@link String} by
     *         {@link #toString()}.
     */
    public Row buildLabels( MessageBundle app )
    {
        Row row = new Row();
        //thin spaces for monospace letters
        row.setCellSpacing( new Extent( 5 ) );

        // Relies on toString giving exactly three characters in read, write, execute order; the
        // position decides the tooltip for "-".
        String string = toString();
        for( int i = 0; i < string.length(); i++ )
        {
            char c = string.charAt( i );
            // All letters are shown in lower case; colour and tooltip alone distinguish the upper
            // case (first mask) from the lower case (second mask) case.
            Label label = new Label( String.valueOf( c ).toLowerCase() );
            label.setStyleName( "monospace" );
            /*
             * The letter only shows the right, the color whether it is local or global and the
             * tooltip describes it.
             */
            if( c != '-' )
            {
                // Lower case letters come from the second mask and are drawn blue; upper case ones
                // come from the first mask and are drawn green.
                if( Character.isLowerCase( c ) )
                {
                    label.setForeground( new Color( 0, 0, 220 ) );
                }
                else
                {
                    label.setForeground( new Color( 0, 160, 0 ) );
                }
                switch( c )
                {
                    case 'R' :
                        label.setToolTipText( app.getMsg("permission.right.read.global") );
                        break;

                    case 'W' :
                        label.setToolTipText( app.getMsg("permission.right.write.global") );
                        break;

                    case 'X' :
                        label.setToolTipText( app.getMsg("permission.right.execute.global") );
                        break;

                    case 'r' :
                        label.setToolTipText( app.getMsg("permission.right.read.local") );
                        break;

                    case 'w' :
                        label.setToolTipText( app.getMsg("permission.right.write.local") );
                        break;

                    case 'x' :
                        label.setToolTipText( app.getMsg("permission.right.execute.local") );
                        break;
                }
            }
            else
            {
                //for '-' shows, that nothing could be allowed to like for example read.
                switch( i )
                {
                    case 0 :
                        label.setToolTipText( app.getMsg("permission.right.read.none") );
                        break;

                    case 1 :
                        label.setToolTipText( app.getMsg("permission.right.write.none") );
                        break;

                    case 2 :
                        label.setToolTipText( app.getMsg("permission.right.execute.none") );
                        break;
                }
            }
            row.add( label );
        }
        return row;
    }
}
