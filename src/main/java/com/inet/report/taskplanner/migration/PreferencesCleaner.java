package com.inet.report.taskplanner.migration;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Cleans the stored tasks of the old scheduler before they are migrated.
 */
public class PreferencesCleaner
{

    /**
     * Removes the task nodes that hold neither a value nor a child node: the old scheduler leaves such a node when a
     * task was deleted or only partly saved, and it describes no task to migrate.
     *
     * @param tasksPref the node that holds one child node per task
     * @throws BackingStoreException if the preferences can't be read or changed
     */
    public static void clean( Preferences tasksPref ) throws BackingStoreException
    {
        for( String name : tasksPref.childrenNames() )
        {
            Preferences task = tasksPref.node( name );
            if( task.keys().length == 0 && task.childrenNames().length == 0 )
            {
                task.removeNode();
            }
        }
        tasksPref.flush();
    }
}
