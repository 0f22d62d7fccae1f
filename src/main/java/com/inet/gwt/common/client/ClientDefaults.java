package com.inet.gwt.common.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.HTML;

/**
 * Provides default client settings.
 *
 */
public class ClientDefaults
{
  /**
   * Default unit for GWT components
   */
  public static final Style.Unit defaultUnit = Style.Unit.PT;

  /**
   * Created once with GWT.create so the module's deferred binding can put FallbackClient in its
   * place; isFallbackActive only checks this instance.
   */
  static private final ClientBase service;
  static
  {
    service = GWT.create( ClientBase.class );
  }

  /**
   * Html axis independent spacing.
   */
  public static final HTML nbsp = new HTML( "&nbsp;&nbsp;&nbsp;" );

  /**
   * Use this method to switch between a fallback client and the real client by checking
   * if the {@code FallbackClient} class is used by the module.
   *
   * @return true, if fallback is included
   */
  public static boolean isFallbackActive()
  {
    return ( service instanceof FallbackClient );
  }
}
