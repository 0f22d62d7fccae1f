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
 * Data view whose results of {@link #get(RendererPropertyKey)}, {@link #getAccessList()} and
 * {@link #hasAccess(GUID)} can be replaced by custom functions.
 */
public abstract class OverridableDataView extends PredefinedTemplateDataViewDefaults
{

  private Predicate<GUID> overriddenHasAccessFunction;

  private Function<RendererPropertyKey<?>, Object> overriddenGetFunction;

  private Supplier<DataViewAccessList> overriddenGetAccessListFunction;

  @Override
  public final <T> @Nullable T get( @Nonnull RendererPropertyKey<T> key )
  {
    // A set function replaces the default entirely, so it must answer every key itself; returning
    // null for a key does not fall back to get_default.
    if( overriddenGetFunction != null )
    {
      // Unchecked cast: the function must return a value of the key's type, or the caller fails
      // later with a ClassCastException.
      return (T)overriddenGetFunction.apply( key );
    }
    return get_default( key );
  }

  /**
   * Gets the value of a property with type specified in {@link RendererPropertyKey}.<br>
   * Used by {@link #get(RendererPropertyKey)} if no overridden get function is set.
   *
   * @param <T> the type of the property
   * @param key the key {@link RendererPropertyKey} of the property
   * @return the property or null
   */
  public abstract <T> @Nullable T get_default( @Nonnull RendererPropertyKey<T> key );

  /**
   * @param getFunction the function used by {@link #get(RendererPropertyKey)}, or null for the default
   */
  public void setOverriddenGetFunction( Function<RendererPropertyKey<?>, Object> getFunction )
  {
    this.overriddenGetFunction = getFunction;

  }

  /**
   * @param overriddenGetAccessListFunction the supplier used by {@link #getAccessList()}, or null for an empty list
   */
  public void setOverriddenGetAccessListFunction( Supplier<DataViewAccessList> overriddenGetAccessListFunction )
  {
    this.overriddenGetAccessListFunction = overriddenGetAccessListFunction;
  }

  /**
   * @param overriddenHasAccessFunction the predicate used by {@link #hasAccess(GUID)}, or null for the default
   */
  public void setOverriddenHasAccessFunction( Predicate<GUID> overriddenHasAccessFunction )
  {
    this.overriddenHasAccessFunction = overriddenHasAccessFunction;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final @Nonnull DataViewAccessList getAccessList()
  {
    if( overriddenGetAccessListFunction != null )
    {
      return overriddenGetAccessListFunction.get();
    }
    // Without a supplier the list is always empty, whatever the subclass would otherwise report.
    return new DataViewAccessList( Set.of(), Set.of() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean hasAccess( @Nonnull GUID accountID )
  {
    if( overriddenHasAccessFunction != null )
    {
      return overriddenHasAccessFunction.test( accountID );
    }
    // Falls back to the inherited check only while no predicate is set; passing null to the setter
    // restores it.
    return super.hasAccess( accountID );
  }
}
