package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Request data bean for moving freedesign elements to the front or to the back in z-order.
 */
@JsonData
public class FreedesignZOrderRequest {

  @Nonnull
  private String sessionId;

  @Nonnull
  private List<@Nonnull String> elementIds;

  /**
   * False means move to the back; a missing JSON value leaves the default false.
   */
  private boolean toFront;

  /**
   * Private no-arg constructor: instances are only meant to come from JSON deserialization filling
   * the fields, so there are no setters.
   */
  private FreedesignZOrderRequest() {
  }

  @Nonnull
  public String getSessionId() {
    return sessionId;
  }

  @Nonnull
  public List<@Nonnull String> getElementIds() {
    return elementIds;
  }

  public boolean isToFront() {
    return toFront;
  }
}
