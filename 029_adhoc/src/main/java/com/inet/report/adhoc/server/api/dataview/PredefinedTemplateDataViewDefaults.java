package com.inet.report.adhoc.server.api.dataview;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * Base class for predefined {@link TemplateDataViewDefaults} whose ID is generated from the extension name.
 */
@InternalApi
public abstract class PredefinedTemplateDataViewDefaults implements TemplateDataViewDefaults {

    @Nonnull
    private final GUID generatedId = generateIdBasedOnExtensionName(getExtensionName());

    @Override
    @Nonnull
    public GUID getID() {
        return generatedId;
    }

    /**
     * The generated ID consist of the lower case letters and digits in the name, followed by a newly generated {@link GUID}.
     *
     * @param extName the name
     * @return the generated id
     */
    @Nonnull
    public static GUID generateIdBasedOnExtensionName(@Nonnull String extName) {
        StringBuilder builder = new StringBuilder();
        // Only ASCII lowercase letters and digits are kept. For example, "Sales Report 2" becomes
        // "salesreport2" followed by a new GUID.
        for(char chr : extName.toLowerCase().toCharArray()) {
            if((chr >= '0' && chr <= '9') || (chr >= 'a' && chr <= 'z')) {
                builder.append(chr);
            }
        }
        // Because a new GUID is generated each time, the ID differs on every call and on every
        // instance, even when the name is the same.
        builder.append(GUID.generateNew().toString());
        return GUID.valueOf(builder.toString());
    }

}
