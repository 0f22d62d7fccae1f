package com.inet.gwt.common.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.inet.gwt.common.shared.CommonService;
import com.inet.gwt.common.shared.CommonServiceAsync;

/**
 * Provides helper functions to create services with an entry point relative to the host page.
 *
 */
public class ServiceLocator
{
  /**
   * Create the {@link CommonService}.
   * 
   * @return the {@link CommonServiceAsync}
   */
  public static CommonServiceAsync createService()
  {
    return configureEntryPoint( GWT.create( CommonService.class ) );
  }

  /**
   * @param <T> service type
   * @param service to configure
   * @return the same {@code service}
   */
  public static <T> T configureEntryPoint( T service )
  {
    // Strip the host page base URL and the module name, then resolve against the host page base URL.
    ServiceDefTarget def = (ServiceDefTarget)service;
    // Every occurrence of the base URL and of "module/" is removed. Example: with base URL B and
    // module m, the entry point B + "m/svc" becomes "svc", then B + "svc".
    String url = def.getServiceEntryPoint();
    url = url.replace( GWT.getHostPageBaseURL(), "" );
    url = url.replace( GWT.getModuleName() + "/", "" );
    def.setServiceEntryPoint( GWT.getHostPageBaseURL() + url );
    return service;
  }
}
