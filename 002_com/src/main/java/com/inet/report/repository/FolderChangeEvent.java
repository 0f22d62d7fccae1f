package com.inet.report.repository;

import javax.swing.event.ChangeEvent;

/**
 * Simple extension of ChangeEvent with {@link CCFolder} as source and the type of the change of the directory
 * structure.
 * 
 */
public class FolderChangeEvent extends ChangeEvent
{
    private int type = 0;

    /**
     * Create a new Repository {@link FolderChangeEvent}.
     * 
     * @param source The source of the event.
     * @param type The change type of the source
     */
    public FolderChangeEvent( CCFolder source, int type )
    {
        // The source is always a CCFolder, which the casts in getFolder and getSource depend on.
        super( source );
        this.type = type;
    }

    /**
     * Gets the affected folder
     * 
     * @return the folder (affected) folder
     */
    public CCFolder getFolder()
    {
        return (CCFolder)super.getSource();
    }

    /**
     * Gets the type of change
     * 
     * @return the change type
     */
    public int getType()
    {
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof FolderChangeEvent )
        {
            boolean erg = true;
            FolderChangeEvent o = (FolderChangeEvent)obj;
            // Two events are equal when their folders are equal, or both null, and their types
            // match.
            erg &= o.getFolder() == null ? getFolder() == null : o.getFolder().equals( getFolder() );
            erg &= o.getType() == getType();
            return erg;
        }
        // Any other object falls back to the inherited equality.
        return super.equals( obj );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getSource()
    {
        return getFolder();
    }
}
