/*
 * Hands out user store access and reports whether it is operational.
 */
package com.inet.adhoc.server.cache.intf;

public interface IUserStoreFactory {
  IUserStore getUserStoreAccess();

  boolean operational();
}
