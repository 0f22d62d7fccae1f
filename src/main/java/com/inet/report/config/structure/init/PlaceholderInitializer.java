/*
 * Resolves the property's placeholder label key into text for the current thread's locale and
 * stores it on the property.
 */
package com.inet.report.config.structure.init;

import com.inet.config.Configuration;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.SimpleTextWithPlaceholderProperty;
import com.inet.report.i18n.Msg;

/**
 * Property Initializer for {@link SimpleTextWithPlaceholderProperty}
 */
public class PlaceholderInitializer extends PropertyInitializer<SimpleTextWithPlaceholderProperty> {

    @Override
    public void initializeProperty( SimpleTextWithPlaceholderProperty property, Configuration config )
    {
        // The lookup goes through MsgAdmin, so the resulting text depends on the locale of the
        // calling thread.
        property.setPlaceholderLabel(
                MsgAdmin.getInstance().getMsg( property.getPlaceholderLabelKey(), Msg.getThreadLocale() ) );
    }

    @Override
    public Class<?> getType()
    {
        return SimpleTextWithPlaceholderProperty.class;
    }

}
