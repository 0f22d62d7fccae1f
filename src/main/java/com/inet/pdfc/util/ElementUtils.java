package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;

import java.util.ArrayList;
import java.util.List;

/**
 * Util methods for {@link DrawableElement} and subclasses.
 */
@InternalApi
public class ElementUtils {

    /**
     * Get all WordElements contained in the given list of elements in all sublists.
     * 
     * @param elements to search in
     * @return a list of all {@link WordElement} entries contained in the model.
     */
    public static List<WordElement> getAllText(List<DrawableElement> elements) {
        return getAllText(elements, null);
    }

    /**
     * Recurses into structural elements only. Word elements inside them are appended to the same
     * collector, in document order. A null collector starts a new list.
     */
    public static List<WordElement> getAllText(List<DrawableElement> elements, List<WordElement> collector) {
        if (collector == null) {
            collector = new ArrayList<>();
        }

        for (DrawableElement element : elements) {
            if (element.getType().isStructuralType()) {
                // An element whose type is structural must be a StructureElement, or this cast
                // fails.
                getAllText(((StructureElement)element).getChildren(), collector);
            } else if (element.getType() == ElementType.TextWord) {
                // TextWord elements must be WordElement instances for this cast.
                collector.add((WordElement)element);
            }
        }

        return collector;
    }

    /**
     * Get all elements of the specified type.
     * 
     * @param elements to search in
     * @param elementType the {@link DrawableElement} type to search for
     * @return the result list
     */
    public static List<DrawableElement> getElementsOfType(List<DrawableElement> elements, ElementType elementType) {
        return getElementsOfType(elements, elementType, null);
    }

    /**
     * A structural type itself is never collected, even when elementType is structural, because
     * the recursion branch is tested first.
     */
    public static List<DrawableElement> getElementsOfType(List<DrawableElement> elements, ElementType elementType, List<DrawableElement> collector) {
        if (collector == null) {
            collector = new ArrayList<>();
        }

        for (DrawableElement element : elements) {
            if (element.getType().isStructuralType()) {
                getElementsOfType(((StructureElement)element).getChildren(), elementType, collector);
            } else if (element.getType() == elementType) {
                collector.add(element);
            }
        }

        return collector;
    }
}
