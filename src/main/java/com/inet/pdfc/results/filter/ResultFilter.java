package com.inet.pdfc.results.filter;

import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelData;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.plugin.NamedExtension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Base class for implementing filters for the {@link ResultModel}. A filter is supposed to set the visible
 * property of the {@link Modification}s based on custom logic, e.g. a filter for removing border-only
 * modifications (which would check if a given drawable abstraction (Rectangle or Line) is only a border
 * of an element).
 * <p>
 * Filters should be serilazible via BON.
 */
@JsonData
public abstract class ResultFilter implements NamedExtension {

  /** A set of functions that should be called once the filter status changed */
  private transient Set<Consumer<Map<DiffGroup, Set<Modification>>>> listeners = new HashSet<>();
  /** The model data (updated frequently) */
  private transient ResultModelData model;

  /**
   * Constructor.
   */
  protected ResultFilter() {
    // for subclasses
  }

  /**
   * Hides all modifications matching this filter.
   * 
   * @param differences A list containing differences.
   */
  public final void filterDifferences( final List<DiffGroup> differences ) {
    // Snapshot of visibility before filtering; Sync groups are skipped, so the comparison loop
    // below must only see modifications recorded here.
    Map<Modification, Boolean> changed = new HashMap<>( differences.size() );
    for( DiffGroup group : differences ) {
      if( group.getType() == DiffGroup.GroupType.Sync ) {
        continue;
      }
      for( Modification mod : group.getModifications() ) {
        changed.put( mod, Boolean.valueOf( mod.isVisible() ) );
      }
    }
    // Subclasses may change visibility freely; the before/after comparison detects what actually
    // flipped.
    filterDifferencesImpl( differences );
    // collect the modifications whose visibility changed
    List<Modification> toShow = new ArrayList<>();
    List<Modification> toHide = new ArrayList<>();
    for( DiffGroup group : differences ) {
      if( group.getType() == DiffGroup.GroupType.Sync ) {
        continue;
      }
      for( Modification mod : group.getModifications() ) {
        // Every modification in a non-Sync group has an entry here; a Sync group modification
        // would have none and unboxing null would throw.
        if( changed.get( mod ).booleanValue() == mod.isVisible() ) {
          continue;
        }
        // The show and hide lists are built but not passed on by this method.
        if( mod.isVisible() ) {
          toShow.add( mod );
        } else {
          toHide.add( mod );
        }
      }
    }
  }

  /**
   * Sets the {@link ResultModel} this filter is updating.
   * 
   * @param resultModel The result model.
   */
  public void setResultModel( ResultModel resultModel ) {
    // Only the model data is kept; listeners registered on the filter are separate from the
    // model's listeners.
    this.model = new ResultModelUpdater( resultModel ).getModelData();
  }

  /**
   * @return Getter for this filter's {@link ResultModelData}.
   */
  protected ResultModelData getModel() {
    return model;
  }

  /**
   * Hides all modifications matching this filter.
   * 
   * @param differences A list containing differences.
   */
  public abstract void filterDifferencesImpl( final List<? extends DiffGroup> differences );

  /**
   * Helper method to make changes to a model.
   * 
   * @param toShow A list of modifications that should be made visible.
   * @param toHide A list of modifications that should be hidden.
   */
  protected void toggleVisibilty( List<Modification> toShow, final List<Modification> toHide ) {
    // With nothing to change, listeners still get null, meaning the whole filter may have changed.
    if( toShow.size() == 0 && toHide.size() == 0 ) {
      notifyChange( null );
      return;
    }
    // Without a model no group lookup is possible, so the visibility is left untouched and a full
    // change is reported.
    if( model == null ) {
      notifyChange( null );
      return;
    }
    // remove all elements from toShow that are in toHide
    Set<Modification> s = new HashSet<>( toShow );
    // Hiding wins: a modification in both lists is dropped from toShow. toShow is changed in
    // place, so it must be a mutable list.
    toHide.stream().filter( s::contains ).forEach( toShow::remove );

    /*
     * Make changes to the modifications (generate two maps so that the model
     * keeps unchanged while iterating)
     */
    DiffGroup lastGroup = null;
    // Maps each modification to its group so the change map can be keyed by group without touching
    // the model while iterating.
    Map<Modification, DiffGroup> groups = new HashMap<>();
    for( DiffGroup dg : model.getDiffs( false, false ) ) {
      for( Modification m : dg.getModifications() ) {
        groups.put( m, dg );
      }
    }
    Map<DiffGroup, Set<Modification>> changed = new HashMap<>();
    // execute hide and show operations by changing the visibility settings
    toShow.forEach( ( m ) -> {
      // Only modifications whose visibility actually flips are reported to listeners.
      if( !m.isVisible() ) {
        addToMap( groups.get( m ), m, changed );
        m.setVisible( true );
      }
    } );
    toHide.forEach( ( m ) -> {
      if( m.isVisible() ) {
        // A modification not in the model's diff list maps to a null group key here.
        addToMap( groups.get( m ), m, changed );
        m.setVisible( false );
      }
    } );
    // notify changes
    notifyChange( changed );
  }

  /**
   * Helper method for summarizing a list of changes in a map.
   * 
   * @param <K> The group class
   * @param <V> The modification class
   * @param group The group key
   * @param mod The modification
   * @param changed The map.
   */
  private <K, V> void addToMap( K group, V mod, Map<K, Set<V>> changed ) {
    // Groups modifications by key, creating the set on first use; duplicates collapse in the set.
    Set<V> mods = changed.get( group );
    if( mods == null ) {
      mods = new HashSet<>();
      changed.put( group, mods );
    }
    mods.add( mod );
  }

  /**
   * Adds a listener listening on filter changes.
   * 
   * @param listener the listener to add
   */
  public synchronized void addChangeListener( Consumer<Map<DiffGroup, Set<Modification>>> listener ) {
    listeners.add( listener );
  }

  /**
   * Removes an change listener
   * 
   * @param listener the listener to remove
   */
  public synchronized void removeChangeListener( Consumer<Map<DiffGroup, Set<Modification>>> listener ) {
    listeners.remove( listener );
  }

  /**
   * Notifies all listeners that the filter has changed.
   * 
   * @param group The changed modifications by their group, or null, if the whole filter changed.
   */
  protected void notifyChange( Map<DiffGroup, Set<Modification>> group ) {
    // Listeners are called on a copy outside the lock, so a listener may add or remove listeners
    // without a concurrent modification error or deadlock.
    List<Consumer<Map<DiffGroup, Set<Modification>>>> copy;
    synchronized( this ) {
      copy = new ArrayList<>( listeners );
    }
    copy.forEach( l -> {
      l.accept( group );
    } );
  }

  /**
   * Removes all settings of this filter.
   */
  public abstract void clear();

  /**
   * @return true, if no settings have been made
   */
  public abstract boolean isEmpty();

}
