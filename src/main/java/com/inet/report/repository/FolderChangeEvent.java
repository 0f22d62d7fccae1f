package com.inet.report.repository;

import javax.swing.event.ChangeEvent;

/**
 * Event in folders.
 * 
 */
public class FolderChangeEvent extends ChangeEvent
{
    private int type = 0;

    /**
     * Creates a new instance of FolderChangeEvent.
     * 
     * @param source the folder which was changed.
     * @param type the type of the change.
     */
    public FolderChangeEvent( CCFolder source, int type )
    {
        super( source );
        this.type = type;
    }

    /**
     * Returns the folder which has changed.
     * 
     * @return the folder where the change occured.
     */
    public CCFolder getFolder()
    {
        return (CCFolder)super.getSource();
    }

    /**
     * Returns the type of the change event.
     * 
     * @return the type of change for this folder event.
     */
    public int getType()
    {
        return type;
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( obj instanceof FolderChangeEvent )
        {
            FolderChangeEvent event = (FolderChangeEvent)obj;
            boolean b = true;
            // Equality uses folder and type only; hashCode is not overridden to match.
            b &= event.getFolder() == null ? getFolder() == null : event.getFolder().equals( getFolder() );
            b &= event.getType() == getType();
            return b;
        }
        else
        {
            return super.equals( obj );
        }
    }

    @Override
    public Object getSource()
    {
        // Overridden so the source is always typed as the CCFolder given to the constructor.
        return getFolder();
    }
}
