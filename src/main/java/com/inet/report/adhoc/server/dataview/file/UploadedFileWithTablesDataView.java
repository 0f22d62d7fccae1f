/*
 * Data view for uploaded files that contain more than one table, registered under the name that
 * getDataViewName returns in that case. It behaves like UploadedFileDataView except that the table
 * name is mandatory.
 */
package com.inet.report.adhoc.server.dataview.file;

import com.inet.lib.util.StringFunctions;
import com.inet.report.adhoc.server.api.common.AbstractDefinition;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;
import com.inet.report.adhoc.server.renderer.RendererHelper;

import javax.annotation.Nonnull;

/**
 * Same as the UploadedFileDataView with the exception that this one is used when the uploaded file contains multiple
 * tables.
 */
public class UploadedFileWithTablesDataView extends UploadedFileDataView
{

  /**
   * Creates a new instance.
   */
  public UploadedFileWithTablesDataView()
  {
    super("uploadedfilewithtables");
  }

  @Override
  public void validateDefinition(@Nonnull DataViewDefinition definition) throws ValidationException
  {
    super.validateDefinition(definition);

    String tableName = definition.getProperties().get(uploadedTableNameKey);
    // After the parent's checks, a null or empty table name is rejected here, so findTable's
    // fallback to the first table is never reached for this view.
    if (StringFunctions.isEmpty(tableName))
    {
      throw new ValidationException("source.table", RendererHelper.messages.getMsg("err.noTable"));
    }
  }

  @Override
  public void validate(@Nonnull AbstractDefinition definition) throws ValidationException {
    // Dispatches to the stricter validateDefinition of this class.
    validateDefinition((DataViewDefinition)definition);
  }
}
