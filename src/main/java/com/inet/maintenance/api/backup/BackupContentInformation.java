package com.inet.maintenance.api.backup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Information about the content of a backup: the details that each backup task gives about what it has written.
 */
public class BackupContentInformation {

    private final Map<String, List<String>> taskDetails = new LinkedHashMap<>();

    /**
     * Adds a detail of a task.
     *
     * @param taskKey the key of the backup task
     * @param detail the detail, e.g. the count of written entries
     */
    public synchronized void addTaskDetails( String taskKey, String detail ) {
        taskDetails.computeIfAbsent( taskKey, key -> new ArrayList<>() ).add( detail );
    }

    /**
     * Replaces the details of a task.
     *
     * @param taskKey the key of the backup task
     * @param details the details
     */
    public synchronized void putTaskDetails( String taskKey, List<String> details ) {
        taskDetails.put( taskKey, new ArrayList<>( details ) );
    }

    /**
     * Returns the details of a task.
     *
     * @param taskKey the key of the backup task
     * @return the details, empty if the task has given none
     */
    public synchronized List<String> getTaskDetails( String taskKey ) {
        List<String> details = taskDetails.get( taskKey );
        return details == null ? Collections.emptyList() : new ArrayList<>( details );
    }
}
