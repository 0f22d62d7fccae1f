/*
 * Appends one select option per font family from the shared font provider to the property's
 * existing options. Java logical fonts are dropped unless the property asks to include them. A
 * null family list adds nothing.
 */
package com.inet.report.config.structure.init;

import com.inet.config.Configuration;
import com.inet.report.config.font.AllFontsFontProvider;
import com.inet.report.config.font.FontFamily;
import com.inet.report.config.structure.model.properties.FontSelectConfigProperty;
import com.inet.report.config.structure.model.properties.SelectOption;

import java.util.List;

/**
 * PropertyInitializer for Fonts
 */
public class FontPropertyInitializer extends PropertyInitializer<FontSelectConfigProperty> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void initializeProperty( FontSelectConfigProperty property, Configuration config )
    {
        AllFontsFontProvider fontProvider = AllFontsFontProvider.getInstance();
        List<FontFamily> fontFamilies = fontProvider.getAvailableFonts();
        if( fontFamilies != null ) {
            for( FontFamily f : fontFamilies ) {
                // Logical fonts pass only when isIncludeLogicalFonts is true; otherwise they are
                // skipped.
                if( !property.isIncludeLogicalFonts() && fontProvider.isJavaFont( f ) ) {
                    continue;
                }
                // Each option is built from the family's localized name and its plain name, with
                // null as the third argument.
                SelectOption option = new SelectOption( f.getLocalizedName(), f.getName(), null );
                property.getOptions().add( option );
            }
        }
    }

    @Override
    public Class<FontSelectConfigProperty> getType()
    {
        return FontSelectConfigProperty.class;
    }
}
