package com.inet.report.adhoc.designer;

import com.inet.annotations.JsonData;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A rendered style rule for a rendered element and {@link RenderedPage}. Every element has a unique id that is used to create the
 * selectorText.
 * <p>It should be created via {@link #forElement(String, Map)}.</p>
 *
 */
@JsonData
public class RenderedElementStyle {

  /**
   * The used css selectorText; a class selector built from the id of the element
   */
  @Nonnull
  private String selectorText;

  /**
   * The generated css rule for the element
   */
  @Nonnull
  private String rule;


  /**
   * Creates a new rendered style of the matching element.
   *
   * @param rendererID
   *          the id generated for this element
   * @param rule
   *          the css properties for the element
   * @return a new rendered style of the matching element
   */
  @Nonnull
  public static RenderedElementStyle forElement( @Nonnull String rendererID, @Nonnull Map<@Nonnull String, @Nonnull String> rule ) {
    // No adornment, so the rule contains only the given properties.
    return forElement( rendererID, rule, null );
  }

  /**
   * Creates a new rendered style of the matching element.
   *
   * @param rendererID
   *          the id generated for this element
   * @param rule
   *          the css properties for the element
   * @param adornment
   *          the adornment for border
   * @return a new rendered style of the matching element
   */
  @Nonnull
  public static RenderedElementStyle forElement( @Nonnull String rendererID,
                                                 @Nonnull Map<@Nonnull String, @Nonnull String> rule,
                                                 @Nullable Adornment adornment ) {
    return new RenderedElementStyle( createSelectorTextForElementStyle( rendererID ), rule, adornment );
  }

  @Nonnull
  public static String createSelectorTextForElementStyle( @Nonnull String renderedID ) {
    // This is a class selector; for example, "page_3" gives ".page_3". getClassName relies on this
    // leading dot.
    return "." + createElementStyleClassName( renderedID );
  }

  /**
   * Creates the css class name for an element; the same ID as the element is used.
   *
   * @param renderedID
   *          the id generated for this element
   * @return the css class name
   */
  @Nonnull
  public static String createElementStyleClassName( @Nonnull String renderedID ) {
    // The class name equals the element ID, so an element and its style match without a lookup
    // table.
    return renderedID;
  }

  /**
   * For de/serialisation pickup
   */
  @SuppressWarnings("unused")
  private RenderedElementStyle() {

  }

  /**
   * Creates a new css rule
   *
   * @param renderedID
   *          the css selector for the element
   * @param rule
   *          the css properties for the element
   * @param adornment
   *          the adornment for border
   */
  private RenderedElementStyle( @Nonnull String renderedID, @Nonnull Map<@Nonnull String, @Nonnull String> rule, @Nullable Adornment adornment ) {
    // The keys are sorted so the same property map always produces the same rule text, whatever
    // the map's iteration order; equals and hashCode compare that text.
    List<String> keys = new ArrayList<>( rule.keySet() );
    Collections.sort( keys );

    MemoryStream stream = new MemoryStream();
    // At this point renderedID is already the selector, including the dot. For example, {top:0px,
    // color:red} gives ".x{color:red;top:0px;}".
    stream.writeASCII( renderedID );
    stream.writeASCII( "{" );
    for( String key : keys ) {
      final String value = rule.get( key );
      stream.writeASCII( key );
      stream.writeASCII( ":" );
      stream.writeASCII( value );
      stream.writeASCII( ";" );
    }
    if( adornment != null ) {
      HtmlStyleWriter.writeAllAdornmentAttributes( adornment, stream );
    }

    stream.writeASCII( "}" );

    String css = stream.toString();
    if( adornment != null ) {
      // Removes every line break from the whole rule, including property values, but only when an
      // adornment was written.
      css = css.replace( "\n", "" );
    }

    this.selectorText = renderedID;
    this.rule = css;
  }

  /**
   * Get the class name.
   *
   * @return the class name
   */
  @Nonnull
  public String getClassName() {
    // Drops the leading dot added by createSelectorTextForElementStyle.
    return selectorText.substring( 1 );
  }

  /**
   * Get the css selector that should be used for the style rule
   *
   * @return the css selector
   */
  @Nonnull
  public String getSelectorText() {
    return selectorText;
  }

  /**
   * Get the generated css rule
   *
   * @return the css rule
   */
  @Nonnull
  public String getRule() {
    return rule;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    return Objects.hash( rule, selectorText );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( @Nullable Object obj ) {
    if( this == obj ) {
      return true;
    }
    if( obj == null ) {
      return false;
    }
    if( getClass() != obj.getClass() ) {
      return false;
    }
    RenderedElementStyle other = (RenderedElementStyle)obj;
    return Objects.equals( rule, other.rule )
      && Objects.equals( selectorText, other.selectorText );
  }

}
