package com.inet.report.adhoc.designer;

import com.inet.annotations.JsonData;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A single rendered page with the elements and styles needed for the client
 */
@JsonData
public class RenderedPage {

  /**
   * The html elements of the page.
   */
  @Nonnull
  private List<@Nonnull RenderedElement> elements;

  /**
   * The styles of the page.
   */
  @Nonnull
  private List<@Nonnull RenderedElementStyle> styles;


  /**
   * For de/serialisation pickup
   */
  @SuppressWarnings("unused")
  private RenderedPage() {

  }

  /**
   * Creates a new rendered page
   *
   * @param elements
   *          the elements that represent this page
   * @param styles
   *          the styles used for rendering this page
   */
  public RenderedPage( @Nonnull List<@Nonnull RenderedElement> elements, @Nonnull List<@Nonnull RenderedElementStyle> styles ) {
    // The lists are wrapped, not copied: later changes to the passed lists show through, but
    // callers of the getters cannot modify them.
    this.elements = Collections.unmodifiableList( elements );
    this.styles = Collections.unmodifiableList( styles );
  }

  /**
   * Get the elements the represent this page
   *
   * @return the elements
   */
  @Nonnull
  public List<@Nonnull RenderedElement> getElements() {
    return elements;
  }

  /**
   * Get the styles used for rendering this page.
   *
   * @return the styles
   */
  @Nonnull
  public List<@Nonnull RenderedElementStyle> getStyles() {
    return styles;
  }
}
