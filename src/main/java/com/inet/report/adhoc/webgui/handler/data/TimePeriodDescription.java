/*
 * Describes a time period for the client: its enum name as the key, a localized label, and the
 * value formats the period allows, each wrapped as a ValueFormatDescription.
 */
package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.renderer.RendererHelper;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

@JsonData
public class TimePeriodDescription extends LocalizedKey
{
    private List<@Nonnull ValueFormatDescription> valueFormats;

    public TimePeriodDescription(GroupData.TimePeriod timePeriod)
    {
        // The label comes from the message key "timeperiod." followed by the constant's name.
        super(timePeriod.name(), RendererHelper.messages.getMsg("timeperiod." + timePeriod.name()));
        List<AbstractFormatableColumn.ValueFormat> formats = timePeriod.getFormats();
        // When there are no formats, the field stays null rather than becoming an empty list.
        if (formats != null && !formats.isEmpty())
        {
            valueFormats = formats.stream().map(f -> new ValueFormatDescription(f)).collect(Collectors.toList());
        }
    }
}
