package com.inet.report.adhoc.server.api.dataview;

import com.inet.id.GUID;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;

import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This base class is to be used by DataViews that can override certain methods
 * from PredefinedTemplateDataViewDefaults.
 */
public abstract class OverridableTemplateDataViewDefaults extends PredefinedTemplateDataViewDefaults
{

    private Predicate<GUID> hasAccessOverride;

    private Function<RendererPropertyKey<?>, Object> functionOverride;

    private Supplier<DataViewAccessList> accessListOverride;

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public final <T> T get( @Nonnull RendererPropertyKey<T> key )
    {
        // When an override function is set it answers every key, including by returning null, and
        // get_default is never consulted.
        if( functionOverride != null )
        {
            // Unchecked cast: the override must return a value of the key's type, otherwise a
            // ClassCastException appears at the caller's use site rather than here.
            return (T) functionOverride.apply( key );
        }
        return get_default( key );
    }

    /**
     * @see PredefinedTemplateDataViewDefaults#get(RendererPropertyKey)
     */
    @Nullable
    public abstract <T> T get_default( @Nonnull RendererPropertyKey<T> key );

    /**
     * Override of the get function in PredefinedTemplateDataViewDefaults
     * @param getFunction the function that returns the value for a RendererPropertyKey
     */
    public void setOverriddenGetFunction( Function<RendererPropertyKey<?>, Object> getFunction )
    {
        functionOverride = getFunction;
    }

    /**
     * Override access list for dataview
     * @param overriddenGetAccessListFunction the access list
     */
    public void setOverriddenGetAccessListFunction( Supplier<DataViewAccessList> overriddenGetAccessListFunction )
    {
        accessListOverride = overriddenGetAccessListFunction;
    }

    /**
     * Override the hasAccess function for special user processing
     * @param overriddenHasAccessFunction the function that checks an account id
     */
    public void setOverriddenHasAccessFunction( Predicate<GUID> overriddenHasAccessFunction )
    {
        this.hasAccessOverride = overriddenHasAccessFunction;
    }

    @Nonnull
    @Override
    public final DataViewAccessList getAccessList()
    {
        // Without an override the access list is empty, so only the all-users rule cannot apply
        // and the inherited hasAccess denies every account.
        if( accessListOverride != null )
        {
            return accessListOverride.get();
        }
        return new DataViewAccessList( Set.of(), Set.of() );
    }

    @Override
    public final boolean hasAccess( @Nonnull GUID accountID )
    {
        if( hasAccessOverride != null )
        {
            // An access override replaces the whole inherited check, including the access list and
            // group lookup.
            return hasAccessOverride.test( accountID );
        }
        return super.hasAccess( accountID );
    }
}
