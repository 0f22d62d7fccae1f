/*
 * Wraps one GroupData.TimePeriod as a localized key: the constant name becomes the key, the label
 * comes from RendererMessages under "timeperiod." plus that name, and each of the period's formats
 * is wrapped as a ValueFormatDescription.
 */
package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.renderer.RendererMessages;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Localized description of a time period with its possible value formats.
 */
@JsonData
public class TimePeriodDescription extends LocalizedKey {

  private List<@Nonnull ValueFormatDescription> valueFormats;

  public TimePeriodDescription(GroupData.TimePeriod timePeriod) {
    super(timePeriod.name(), RendererMessages.mr.getMsg("timeperiod." + timePeriod.name()));

    List<AbstractFormatableColumn.ValueFormat> formats = timePeriod.getFormats();
    // A null or empty format list leaves valueFormats null instead of an empty list.
    if(formats != null && !formats.isEmpty()) {
      this.valueFormats = formats.stream().map(f -> new ValueFormatDescription(f)).collect(Collectors.toList());
    }
  }
}
