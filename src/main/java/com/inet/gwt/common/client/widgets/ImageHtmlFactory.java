package com.inet.gwt.common.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Image;

/**
 * Creates an HTML representation of an {@link Image}, so the image can be rendered as plain markup instead of an
 * {@link Image} widget.
 */
public class ImageHtmlFactory {

  /**
   * An instance of the image html factory.
   */
  public static final ImageHtmlFactory instance = GWT.create( ImageHtmlFactory.class );

  /**
   * Use {@link ImageHtmlFactory#instance}
   */
  protected ImageHtmlFactory() {

  }

  /**
   * Create a way to convert the given <code>Image</code> into kind of an <code>Image</code> widget represented by a
   * <code>SafeHtml</code>-instance.
   *
   * @param image the image the safe html is representing.
   * @return safe html representing the image.
   */
  public SafeHtml imageToHtml( Image image ) {
    // The result is plain markup, so no handlers or state of the given Image are carried over.
    SafeHtmlBuilder builder = new SafeHtmlBuilder();
    // Both the style name and the URL are HTML-escaped before being placed inside the quoted
    // attributes, so the constant passed here holds no unescaped caller text. The tabindex of -1
    // keeps the rendered image out of keyboard tab order.
    builder.appendHtmlConstant( "<img class=\"" + SafeHtmlUtils.htmlEscape( image.getStylePrimaryName() ) + "\" src=\"" + SafeHtmlUtils.htmlEscape( image.getUrl() ) + "\" tabindex=\"-1\" //>" ); // NOSONAR
    return builder.toSafeHtml();
  }

}
