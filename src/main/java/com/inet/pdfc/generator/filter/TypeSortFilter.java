/*
 * Drops from each page the elements whose type is not compared under the current profile,
 * recursing into structure elements and rebuilding their child lists. configure must run first,
 * called directly or through setProfile or reInit. It maps each compared element type to the
 * shared ALL_ACCEPTORS marker, meaning keep every element of that type, and maps types requested
 * only by extension-provided acceptors to lists of those acceptors. filterElements then checks
 * that map for each leaf element and asks the acceptors when a type is not fully accepted. It also
 * applies extra rules for Type3 glyph images and annotations.
 */
package com.inet.pdfc.generator.filter;

import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.TypeFilterPostComparerFactory.TypeFilterAcceptor;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.util.EnumParser;
import com.inet.plugin.DynamicExtensionManager;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Filters the model objects by their type
 */
public class TypeSortFilter extends SortFilterBase {

  /**
   * This marker is compared by identity and is never added to, so it stays empty and only signals
   * that every element of a type is kept.
   */
  private static final List<TypeFilterAcceptor<?>> ALL_ACCEPTORS = new ArrayList<>();

  /**
   * Null until configure runs; filterElements reads it without a check.
   */
  private transient Map<ElementType, List<TypeFilterAcceptor<?>>> acceptorsByType;

  /**
   * Create a new filter
   */
  public TypeSortFilter() {
    super("type");
  }

  @Nonnull
  public TypeSortFilter configure(IProfile profile) {
    List<CompareType> compareTypes = EnumParser.getConfiguredValues(profile, PDFCProperty.COMPARE_TYPES, CompareType.class);
    acceptorsByType = new HashMap<>();
    // Internal markup is kept whatever compare types are configured.
    acceptorsByType.put(ElementType.InternalMarkup, ALL_ACCEPTORS);
    CompareType.getElementTypesForCompareTypes(compareTypes).forEach(et -> acceptorsByType.put(et, ALL_ACCEPTORS));
    if (profile.getBool(PDFCProperty.COMPARE_TAGS)) {
      acceptorsByType.put(ElementType.Tag, ALL_ACCEPTORS);
    }
    // Each configured filter name is looked up as a factory extension; an IllegalStateException
    // while handling a name skips the rest of that name, and acceptors already added remain.
    for (String filter : FilterFactory.getConfiguredFilterNames(profile)) {
      try {
        for (TypeFilterAcceptor<?> acceptor : DynamicExtensionManager.getInstance().getSingleInstanceByName(TypeFilterPostComparerFactory.class, filter, false).getAcceptorList()) {
          for (ElementType elementType : acceptor.getAcceptedTypes()) {
            List<TypeFilterAcceptor<?>> list = acceptorsByType.get(elementType);
            if (list != null) {
              // Types already mapped to ALL_ACCEPTORS stay fully accepted, so an acceptor cannot
              // narrow them. Example: with only text compared and one acceptor for Image, Text
              // maps to the marker and Image to a one-element list, so images survive only when
              // that acceptor accepts them.
              if (list != ALL_ACCEPTORS) {
                list.add(acceptor);
              }
            } else {
              list = new ArrayList<>();
              list.add(acceptor);
              acceptorsByType.put(elementType, list);
            }
          }
        }
      } catch (IllegalStateException e) { // NOSONAR
        // ignore
      }
    }
    return this;
  }

  /**
   * {@inheritDoc}
   * @see ISortFilter#reInit(IProfile)
   */
  @Override
  public void reInit(IProfile profile) {
    configure(profile);
  }

  /**
   * {@inheritDoc}
   * @see ISortFilter#sortOrFilterPage(int, List, boolean, List)
   */
  @Override
  public List<DrawableElement> sortOrFilterPage(int pageNr, List<DrawableElement> pageElements, boolean isFirst, @Nullable List<CompareDiffGroup> diffGroups) {
    return filterElements(pageElements);
  }

  /**
   * filter the given elements by removing not compared model object and empty model objects
   *
   * @param pageElements - elements to filter
   * @return the filtered elements
   */
  private List<DrawableElement> filterElements(List<DrawableElement> pageElements) {
    List<DrawableElement> newList = new ArrayList<>(pageElements.size() / 2);
    for (DrawableElement e : pageElements) {
      ElementType type = e.getType();
      if (type.isStructuralType()) {
        StructureElement s = (StructureElement)e;
        List<DrawableElement> children = s.getChildren();
        List<DrawableElement> filteredChildren = filterElements(children);
        Rectangle2D bounds = e.getBounds();
        // replace old children list with filtered
        children.clear();
        if (filteredChildren.size() > 0) {
          children.addAll(filteredChildren);

          if (s.getChildren().size() != children.size()) {
            DrawableElement newStructureElement = new StructureElement(type, bounds, filteredChildren, e.getPageIndex(), e.getElementID().getDescendant(), s.getTagElement());
            newList.add(newStructureElement);
          } else {
            newList.add(s);
          }
        } else if (!type.isRemoveIfEmpty()) {
          newList.add(s);
        }
      } else {
        List<TypeFilterAcceptor<?>> acceptors = acceptorsByType.get(type);
        // A type missing from the map drops the element; a type with its own acceptor list keeps
        // it only if at least one acceptor accepts it.
        if (acceptors == ALL_ACCEPTORS || (acceptors != null && anyAccepts(acceptors, e))) {
          // Images that are Type3 glyphs are dropped whenever Text has a map entry.
          if (type != ElementType.Image || (!acceptorsByType.containsKey(ElementType.Text) || !((ImageElement)e).isType3Glyph())) {
            if (type == ElementType.Annotation) {
              AnnotationElement annot = (AnnotationElement)e;
              // keep annotations with an appearance and links
              if (annot.hasAppearance() || "Link".equals(annot.getSubtype())) {
                newList.add(e);
              }
            } else {
              newList.add(e);
            }
          }
        }
      }
    }
    return newList;
  }

  /**
   * Returns true at the first acceptor that accepts; an empty list yields false.
   */
  private boolean anyAccepts(List<TypeFilterAcceptor<?>> acceptors, PagedElement element) {
    for (TypeFilterAcceptor<?> acceptor : acceptors) {
      if (acceptor.accepts(element)) {
        return true;
      }
    }
    return false;
  }

  /**
  * {@inheritDoc}
  * @see SortFilterBase#setProfile(IProfile)
  */
  @Nonnull
  @Override
  public ISortFilter setProfile(IProfile profile) {
    // Like reInit, this rebuilds the type map from the profile and returns this filter.
    return configure(profile);
  }
}
