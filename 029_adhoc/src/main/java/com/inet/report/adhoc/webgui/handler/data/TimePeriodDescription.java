/*
 * Describes one time period for the UI as a localized key. The key is the enum constant's name,
 * and the label comes from the message "timeperiod." plus that name. Any value formats the period
 * offers are converted into ValueFormatDescription entries in the same order.
 */
package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.renderer.MessageResources;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

@JsonData
public class TimePeriodDescription extends LocalizedKey
{
  
  private List<@Nonnull ValueFormatDescription> valueFormats;
  
  public TimePeriodDescription( GroupData.TimePeriod timePeriod)
  {
    super(timePeriod.name(), MessageResources.messages.getMsg("timeperiod."+timePeriod.name()));
    
    List<AbstractFormatableColumn.ValueFormat> formats = timePeriod.getFormats();
    // When the period returns null or no formats, valueFormats stays null rather than becoming an
    // empty list.
    if(formats != null && !formats.isEmpty())
    {
      this.valueFormats=formats
          .stream()
          .map( f->new ValueFormatDescription(f))
          .collect(Collectors.toList());
    }
  }


}
