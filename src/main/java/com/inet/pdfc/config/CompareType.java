package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.model.ElementType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Enum for selecting which parts of the PDF we compare.
 *
 *
 */
@PublicApi
public enum CompareType {

	/**
	 * Compares the text.
	 */
	TEXT,
	/**
	 * Compares all vector graphics.
	 */
	LINE,
	/**
	 * Compares all images included in the PDF.
	 */
	IMAGE,
	/**
	 * Compares all annotations included in the PDF.
	 */
	ANNOTATION;

	/**
	 * Each compare type maps to a fixed array of element types; every constant must have an entry
	 * or the lookup below gets null and Arrays.asList fails.
	 */
	static private final Map<CompareType, ElementType[]> TYPE_MAP = new HashMap<CompareType, ElementType[]>() {
		{
			put(TEXT, new ElementType[] { ElementType.Text, ElementType.ControlText, ElementType.ControlCheckBox,
					ElementType.ControlSignature, ElementType.TextWord });
			put(LINE, new ElementType[] { ElementType.Line, ElementType.LineHorizontal, ElementType.LineVertical,
					ElementType.Curve, ElementType.Shape });
			put(IMAGE, new ElementType[] { ElementType.Image });
			put(ANNOTATION, new ElementType[] { ElementType.Annotation });
		}
	};

	/**
	 * Get elementTypes for selected compare types. If empty then no {@link CompareType} are selected and the result
	 * does not include any {@link ElementType}.
	 * 
	 * @param diffTypes
	 *            selected {@link CompareType}s. Can be null.
	 * @return all {@link ElementType}s.
	 */
	public static Set<ElementType> getElementTypesForCompareTypes(List<CompareType> diffTypes) {
		// A null list or one holding only nulls yields an empty set; duplicate compare types add
		// nothing twice because the result is a set.
		final Set<ElementType> allowedTypes = new HashSet<>();
		if (diffTypes == null) {
			return allowedTypes;
		}
		for (final CompareType type : diffTypes) {
			if (type == null) {
				continue;
			}
			allowedTypes.addAll(Arrays.asList(TYPE_MAP.get(type)));
		}
		return allowedTypes;
	}
}
