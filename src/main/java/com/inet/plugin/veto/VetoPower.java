package com.inet.plugin.veto;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A VetoPower is a single veto power that can be registered as plugin component.
 */
@InternalApi
public interface VetoPower
{
    /**
     * Check if this veto should block some actions. If not veto is required null is allowed as return value. If this
     * checker conditionally want to have a veto but this result is known now an implementation should return a
     * completed future.
     *
     * @return set the current veto for all actions of this type.
     */
    @Nullable
    VetoSemaphore checkForVeto();

    /**
     * A veto power has always a type. It is possible to define multiple vetoes per type. If also one veto defines a
     * type it will be handled like a atomic operation and no other actions of this type will be executed.
     *
     * @return the typ of this veto power.
     */
    @Nonnull
    VetoType getType();
}
