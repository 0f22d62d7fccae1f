/*
 * Wraps one value format for the UI as a localized key. The key is the constant's name, and the
 * label is the message "valueformat." plus that name.
 */
package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.renderer.MessageResources;

@JsonData
public class ValueFormatDescription extends LocalizedKey
{

  public ValueFormatDescription(AbstractFormatableColumn.ValueFormat valueFormat)
  {
    super(valueFormat.name(),MessageResources.messages.getMsg("valueformat."+valueFormat.name()));
  }

}
