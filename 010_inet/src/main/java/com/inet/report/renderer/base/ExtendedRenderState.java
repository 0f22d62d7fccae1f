package com.inet.report.renderer.base;

/**
 * Variant of {@link LineElementState} with an additional opcode position.
 */
public class ExtendedRenderState extends LineElementState
{
  /**
   * Defaults to 0 and is serialized along with the inherited fields.
   */
  public int opcode;
}
