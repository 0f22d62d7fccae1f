/*
 * Fills a font select property with one option per available font family, using the localized name
 * as the label and the family name as the value. Java logical fonts are skipped unless the
 * property asks to include them.
 */
package com.inet.report.config.structure.init;

import com.inet.report.config.Configuration;
import com.inet.report.config.font.FontFamily;
import com.inet.report.config.font.FontManager;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.FontSelectConfigProperty;
import com.inet.report.config.structure.model.properties.SelectOption;

import java.util.List;

/**
 * Initializer for font select configuration properties
 *
 */
public class FontSelectInitializer extends PropertyInitializer
{
    /**
     * Populates the options for the available fonts.
     * @param property the FontSelectConfigProperty instance to populate with font options
     * @param conf A configuration object
     */
    public void populateFontOptions( final FontSelectConfigProperty property, final Configuration conf )
    {
        final FontManager mgr = FontManager.getInstance();
        final List<FontFamily> fonts = mgr.getAvailableFonts();
        // With no font list, the property keeps the options it already had.
        if( fonts != null )
        {
            for( final FontFamily fontFamily : fonts )
            {
                // Options are appended to the existing list, and nothing here clears that list
                // first.
                if( property.isIncludeLogicalFonts() || !mgr.isJavaFont( fontFamily ) )
                {
                    property.getOptions().add( new SelectOption( fontFamily.getLocalizedName(), fontFamily.getName(), null ) );
                }
            }
        }
    }

    @Override
    public Class<FontSelectConfigProperty> getType()
    {
        return FontSelectConfigProperty.class;
    }

    @Override
    public void initializeProperty( final ConfigProperty prop, final Configuration conf )
    {
        // The cast assumes callers pass a FontSelectConfigProperty, as getType reports, and any
        // other type throws ClassCastException.
        populateFontOptions( (FontSelectConfigProperty) prop, conf );
    }
}
