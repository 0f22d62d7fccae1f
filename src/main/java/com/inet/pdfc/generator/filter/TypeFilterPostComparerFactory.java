package com.inet.pdfc.generator.filter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.postcompare.IPostComparator;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.plugin.NamedExtension;

import java.util.List;
import java.util.Set;

/**
 * Use this factory to create a post compare to check elements before removing them.
 */
@InternalApi
public interface TypeFilterPostComparerFactory extends NamedExtension {

  /**
   * Filter for one group of element types, used to check elements before they are removed.
   */
  @InternalApi
  public interface TypeFilterAcceptor<T extends PagedElement> extends IPostComparator<T> {

    /**
     * A set of accepted types.
     */
    Set<ElementType> getAcceptedTypes();
    /**
     * Decides for a single element whether it is kept; only consulted for element types listed in
     * getAcceptedTypes.
     */
    boolean accepts(PagedElement element);
  }

  /**
   * Returns the acceptors of this factory.
   */
  List<TypeFilterAcceptor<?>> getAcceptorList();

}
