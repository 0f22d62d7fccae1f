package com.inet.pdfc.comparisonapi.model;

import com.inet.annotations.JsonData;

/**
 * Abstract base class providing default implementations for OutputElement interface
 *
 */
@JsonData
public abstract class DefaultOutputElement implements OutputElement
{

  /**
   * {@inheritDoc}
   */
  @Override
  public String htmlHead()
  {
    // Null means this element has no table header. Subclasses that render as table rows override
    // this.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toHTML()
  {
    return null;
  }
}
