/*
 * Base takeout entry whose label, data and type all stay null unless a subclass overrides them.
 * Only the priority is stored, and setPriority can change it after construction.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;

@InternalApi
public class AbstractTakeoutDataEntry implements TakeoutDataEntry
{

    /**
     * Stays at Integer.MAX_VALUE when setPriority is never called.
     */
    private int priority = Integer.MAX_VALUE;

    @Override
    public String getLabel()
    {
        return null;
    }

    @Override
    public Object[] getData()
    {
        return null;
    }

    @Override
    public TakeoutDataType getType()
    {
        return null;
    }

    @Override
    public int getPriority()
    {
        return priority;
    }

    /**
     * Sets the priority of this entry.
     *
     * @param prio the priority
     */
    public void setPriority( int prio )
    {
        this.priority = prio;
    }
}
