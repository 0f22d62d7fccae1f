/*
 * Turns one value format constant into a localized key for the frontend.
 */
package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.renderer.RendererMessages;

/**
 * Localized description of a value format.
 */
@JsonData
public class ValueFormatDescription extends LocalizedKey {

  public ValueFormatDescription(AbstractFormatableColumn.ValueFormat valueFormat) {
    // The key is the constant name, and the label is the message stored under "valueformat."
    // followed by that same name.
    super(valueFormat.name(), RendererMessages.mr.getMsg("valueformat." + valueFormat.name()));
  }
}
