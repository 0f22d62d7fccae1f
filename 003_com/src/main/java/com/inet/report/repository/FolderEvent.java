package com.inet.report.repository;

import javax.swing.event.ChangeEvent;

/**
 * Folder related events.
 */
public class FolderEvent extends ChangeEvent
{

    private static final long serialVersionUID = -45519845008483136L;

    /** Constant for an added folder. */
    public static final int FOLDER_ADDED = 0;

    /** Constant for a modified folder */
    public static final int FOLDER_MODIFIED = 1;

    /** Constant for a deleted folder */
    public static final int FOLDER_DELETED = 2;

    /**
     * The type codes are not validated here; any int is stored and returned unchanged by getType,
     * so listeners must tolerate values other than FOLDER_ADDED, FOLDER_MODIFIED and
     * FOLDER_DELETED.
     */
    private int type = 0;

    /**
     * Creates a folder-related event.
     * 
     * @param folder
     *            the event source.
     * @param type
     *            the event type.
     */
    public FolderEvent( Folder folder, int type )
    {
        super( folder );
        this.type = type;
    }

    /**
     * @return the folder which caused the event.
     */
    @Override
    public Folder getSource()
    {
        // The cast cannot fail because the only constructor accepts a Folder as the source.
        return (Folder)super.getSource();
    }

    /**
     * @return the type of the event.
     */
    public int getType()
    {
        return type;
    }
}
