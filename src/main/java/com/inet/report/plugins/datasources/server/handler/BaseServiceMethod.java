package com.inet.report.plugins.datasources.server.handler;

import com.inet.remote.gui.angular.ServiceMethod;

/**
 * Base class for all service method handlers in this package.
 * <p>
 * It declares the same method type for all service methods.
 *
 * @param <INPUT>  the input type
 * @param <OUTPUT> the output type
 */
public abstract class BaseServiceMethod<INPUT, OUTPUT> extends ServiceMethod<INPUT, OUTPUT> {

  @Override
  public short getMethodType() {
    // Every subclass reports the same method type 1; override only when a handler must differ.
    return 1;
  }

}
