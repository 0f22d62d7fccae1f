package com.inet.pdfc.results.filter;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.util.Pair;
import com.inet.plugin.NamedExtension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A {@link ResultFilter} implementation that filters {@link Modification}s based on their
 * affected elements.
 */
@JsonData
@InternalApi
public class PerModificationResultFilter extends ResultFilter implements NamedExtension {

  /** The name of this extension point. */
  public static final String EXTENSION_NAME = "PerModificationFilter";

  /**
   * A list of elements to filter on the first page. If a modification affects any
   * of these elements, it will be filterd.
   */
  private Set<ElementID> filterElementsFirst = new HashSet<>();
  /**
   * A list of elements to filter on the second page. If a modification affects any
   * of these elements, it will be filterd.
   */
  private Set<ElementID> filterElementsSecond = new HashSet<>();

  @Override
  public void filterDifferencesImpl( final List<? extends DiffGroup> differences ) {
    // Hides every modification touching a filtered element; it never shows anything, so un-hiding
    // is left to clear and removeModificationsFromFilter.
    idToMod( filterElementsFirst, filterElementsSecond, differences ).forEach( mod -> mod.setVisible( false ) );
  }

  @Override
  public void clear() {
    // The affected modifications must be collected before the sets are replaced, because
    // afterwards idToMod would match nothing and they could not be shown again.
    List<Modification> modToggle = idToMod( filterElementsFirst, filterElementsSecond, getModel().getDiffs( false, false ) );
    filterElementsFirst = new HashSet<>();
    filterElementsSecond = new HashSet<>();
    // Passing an empty hide list makes this a pure show; with no matches it still notifies
    // listeners with null.
    toggleVisibilty( modToggle, new ArrayList<>() );
  }

  /**
   * Adds all elements affected by the given modifications to the filter list.
   * 
   * @param modifications The modifications.
   */
  public void addModificationsToFilter( final Modification... modifications ) {
    // Only drawable elements contribute IDs, so a modification without drawable elements adds
    // nothing to the filter but is still hidden below.
    Pair<Set<ElementID>> changeIds = modToID( Arrays.asList( modifications ) );
    filterElementsFirst.addAll( changeIds.get( true ) );
    filterElementsSecond.addAll( changeIds.get( false ) );
    // Hides just the given modifications; other modifications sharing those element IDs are hidden
    // on the next filterDifferencesImpl run.
    toggleVisibilty( new ArrayList<>(), Arrays.asList( modifications ) );
  }

  /**
   * Removes all elements affected by the given modifications from the filter list.
   * 
   * @param modifications The modifications.
   */
  public void removeModificationsFromFilter( final Modification... modifications ) {
    // removeAll takes out each ID outright, so an element also affected by a still-filtered
    // modification stops being filtered as well.
    Pair<Set<ElementID>> changeIds = modToID( Arrays.asList( modifications ) );
    filterElementsFirst.removeAll( changeIds.get( true ) );
    filterElementsSecond.removeAll( changeIds.get( false ) );
    toggleVisibilty( Arrays.asList( modifications ), new ArrayList<>() );
  }

  /**
   * Returns a list of modifications affecting elements with the given IDs.
   * 
   * @param idsFirst A list of IDs in the first document.
   * @param idsSecond A list of IDs in the second document.
   * @param differences The diff list of the document.
   * @return A list of affected modifications.
   */
  private static List<Modification> idToMod( final Set<ElementID> idsFirst, final Set<ElementID> idsSecond, final List<? extends DiffGroup> differences ) {
    List<Modification> changes = new ArrayList<>();
    for( DiffGroup group : differences ) {
      // Sync groups hold unchanged content and are never hidden by this filter.
      if( group.getType() == DiffGroup.GroupType.Sync ) {
        continue;
      }
      // The label lets a match in either document add the modification once and move on, so the
      // result holds no duplicates per group.
      modIter: for( Modification mod : group.getModifications() ) {
        for( boolean isInFirstDocument : new boolean[] { true, false } ) {
          Set<ElementID> ids = isInFirstDocument ? idsFirst : idsSecond;
          for( PagedElement elem : mod.getAffectedElements( isInFirstDocument ) ) {
            if( elem instanceof DrawableElement && ids.contains( ((DrawableElement)elem).getElementID() ) ) {
              changes.add( mod );
              continue modIter;
            }
          }
        }
      }
    }
    return changes;
  }

  /**
   * Converts a list of modifications into a {@link Pair} of element ID sets.
   * 
   * @param modifications The list of modifications.
   * @return A {@link Pair} containing first and second document IDs.
   */
  private static Pair<Set<ElementID>> modToID( final List<Modification> modifications ) {
    Pair<Set<ElementID>> result = new Pair<>( new HashSet<>(), new HashSet<>() );
    for( Modification mod : modifications ) {
      // Index true of the pair holds first-document IDs and false holds second-document IDs,
      // matching the flag passed to getAffectedElements.
      for( boolean isInFirstDocument : new boolean[] { true, false } ) {
        Set<ElementID> ids = result.get( isInFirstDocument );
        for( PagedElement e : mod.getAffectedElements( isInFirstDocument ) ) {
          if( e instanceof DrawableElement ) {
            ids.add( ((DrawableElement)e).getElementID() );
          }
        }
      }
    }
    return result;
  }

  @Override
  public String getExtensionName() {
    return EXTENSION_NAME;
  }

  @Override
  public boolean isEmpty() {
    
    // Empty only when neither document has filtered IDs.
    return filterElementsFirst.isEmpty() && filterElementsSecond.isEmpty();
  }

}
