package com.inet.report.adhoc.designer;

import com.inet.annotations.JsonData;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A rendered single page.
 * 
 */
@JsonData
public class RenderedPage {

	/** The page elements. */
	@Nonnull
	private List<@Nonnull RenderedElement> elements;

	/**
	 * Style definitions for all elements. Note: This set is not bound to an element.
	 */
	@Nonnull
	private Set<@Nonnull RenderedElementStyle> styles;

	/**
	 * No-arg constructor for deserialization.
	 */
	@SuppressWarnings("unused")
	private RenderedPage() {
	}

	/**
	 * @param elements The list of page elements, immutable.
	 * @param styles The element styles, immutable.
	 */
	public RenderedPage(@Nonnull List<@Nonnull RenderedElement> elements, @Nonnull Set<@Nonnull RenderedElementStyle> styles) {
		super();
		// The element list is wrapped, not copied, so later changes to the caller's list still
		// show through.
		this.elements = Collections.unmodifiableList(elements);
		// The styles are copied first, so later changes to the caller's set do not show; the
		// LinkedHashSet keeps the caller's iteration order and drops equal styles.
		this.styles = Collections.unmodifiableSet(new LinkedHashSet<>(styles));
	}

	public @Nonnull List<@Nonnull RenderedElement> getElements() {
		return elements;
	}

	public @Nonnull Set<@Nonnull RenderedElementStyle> getStyles() {
		return styles;
	}

}
