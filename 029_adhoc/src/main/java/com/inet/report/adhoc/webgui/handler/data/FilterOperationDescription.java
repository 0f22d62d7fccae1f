package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.dataview.datasource.DataSourceFormulas;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Filter operation as offered to the GUI: key is the operation name, plus flags the client uses
 * for its value inputs.
 */
@JsonData
public class FilterOperationDescription extends LocalizedKey
{
  /**
   * If <code>true</code> the operation need 2 selected values.  
   */
  private boolean requiresSecondvalue;
  
  /**
   * If <code>true</code> this operation should be presented as an inverted operation.
   */
  @SuppressWarnings( "unused")
  private boolean excludeOperation;

  /**
   * @param key the filter operation
   * @param label non translated part of label
   * @param requiresSecondvalue If <code>true</code> the operation need 2 selected values.
   */
  public FilterOperationDescription(@Nonnull DataFilter.Operation key, @Nullable String label, boolean requiresSecondvalue)
  {
    super(key.toString(), label);
    this.requiresSecondvalue = requiresSecondvalue;
    // Derived from the operation itself, so callers cannot set it inconsistently.
    this.excludeOperation = DataSourceFormulas.isExcludeOperation(key);
  }

  /**
   * @return If <code>true</code> the operation need 2 selected values.
   */
  public boolean isRequiresSecondvalue()
  {
    return requiresSecondvalue;
  }

}
