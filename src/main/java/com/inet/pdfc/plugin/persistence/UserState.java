package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;

/**
 * Identifies if a user is currently connected, idle or disconnected
 *
 */
@InternalApi
public enum UserState
{
  /**
   * the user is active
   */
  ACTIVE,
  /**
   * the user is connected but idle
   */
  IDLE,
  /**
   * the user isn't connected
   */
  DISCONNECTED,
}
