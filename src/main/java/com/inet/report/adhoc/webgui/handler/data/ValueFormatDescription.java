/*
 * Wraps a value format as a key and label pair: the key is the format's enum name, and the label
 * is the localized message stored under "valueformat." followed by that name.
 */
package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.renderer.RendererHelper;

@JsonData
public class ValueFormatDescription extends LocalizedKey
{
    public ValueFormatDescription(AbstractFormatableColumn.ValueFormat valueFormat)
    {
        super(valueFormat.name(), RendererHelper.messages.getMsg("valueformat." + valueFormat.name()));
    }
}
