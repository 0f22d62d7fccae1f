package com.inet.config;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * Contains a List of ModuleName which needs to be loaded first.
 */
@JsonData
public class ModulePriority
{

    /**
     * Both lists start out empty. The setters store the given reference as it is, so passing null
     * makes the matching getter return null.
     */
    private ArrayList<String> priorityModules = new ArrayList<>();

    private ArrayList<String> otherModules = new ArrayList<>();

    /**
     * Set all modules, which needs to be loaded first.
     *
     * @param priorityModules the module-names as {@link ArrayList}
     */
    public void setPriorityModules( ArrayList<String> priorityModules )
    {
        // The list is stored as passed, without copying. Changes made later by the caller are
        // visible here.
        this.priorityModules = priorityModules;
    }

    /**
     * Set all modules, which needs to be loaded at last.
     *
     * @param otherModules the module-names as {@link ArrayList}
     */
    public void setOtherModules( ArrayList<String> otherModules )
    {
        this.otherModules = otherModules;
    }

    /**
     * All modules, which needs to be loaded at last.
     *
     * @return the module-names as {@link ArrayList}
     */
    public ArrayList<String> getOtherModules()
    {
        return otherModules;
    }

    /**
     * All modules, which needs to be loaded first.
     *
     * @return the module-names as {@link ArrayList}
     */
    public ArrayList<String> getPriorityModules()
    {
        return priorityModules;
    }
}
