package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.print.ColorProvider;

import java.awt.Color;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface with default methods for getting and setting configurations options
 *
 */
@PublicApi
public interface Settings extends ColorProvider
{
    /**
     * Max of difference entries for one file.
     * -1 means unlimited.
     */
    ObjectSetting<Integer> MAX_ERRORS_PER_FILE = new DefaultObjectSetting( "MAX_ERRORS_PER_FILE" )
    {
        public Integer parseValue( String value )
        {
            // A null string stays null. Non-numeric text throws NumberFormatException.
            return value == null ? null : Integer.valueOf( value );
        }

        public String formatValue( Integer value )
        {
            // -1 is allowed and means unlimited. Null and anything below -1 are rejected when
            // formatting, but not when parsing.
            if( value == null || value < -1 )
            {
                throw new IllegalArgumentException( name() + " exceed the range -1 to unlimited. The value was " + value );
            }
            return Integer.toString( value );
        }

        @Override
        public String getAsString( Object value )
        {
            return formatValue( (Integer)value );
        }

        @Override
        public Object getObject( String key )
        {
            return parseValue( key );
        }
    };

    /**
     * Scale factor of the image in the digital comparison result.
     * 0.1 up to 100.0.
     */
    ObjectSetting<Double> IMAGE_SCALE_FACTOR =
                    new DefaultObjectSetting( "IMAGE_SCALE_FACTOR" )
                    {

                        public Double parseValue( String value )
                        {
                            return value == null ? null : Double.valueOf( value );
                        }

                        public String formatValue( Double value )
                        {
                            // Inclusive range 0.1 to 100.0. Null is rejected.
                            if( value == null || value < 0.1 || value > 100.0 )
                            {
                                throw new IllegalArgumentException( name() + " exceed the range 0.1 to 100.0 . The value was "
                                                                    + value );
                            }
                            return Double.toString( value );
                        }

                        @Override
                        public String getAsString( Object value )
                        {
                            return formatValue( (Double)value );
                        }

                        @Override
                        public Object getObject( String key )
                        {
                            return parseValue( key );
                        }
                    };

    /**
     * List with all object settings for this instance
     * 
     * @return list with setting names
     */
    List<ObjectSetting<?>> getAllObjectSettingNames();

    /**
     * Set Color for marker
     * 
     * @param color the marker color
     * @param group is used as key
     * @deprecated use {@link #setMarkerColor(Color, Modification.ModificationType)} with the ModificationType instead of GroupType
     */
    @Deprecated
    void setMarkerColor( Color color, DiffGroup.GroupType group );

    /**
     * Set Color for marker
     * 
     * @param color the marker color
     * @param type is used as key
     */
    void setMarkerColor( Color color, Modification.ModificationType type );

    /**
     * Set Color for settings name
     * 
     * @param color is used in the model
     * @param setting is used as key
     */
    void setColor( Color color, ColorSetting setting );

    /**
     * Enable/Disable setting
     * 
     * @param active the enable/disable parameter
     * @param settings settings names (Enum or One-Element array)
     */
    void setEnabled( boolean active, VisibilitySetting... settings );

    /**
     * Query the status of a setting
     * 
     * @param setting the setting
     * @return true if setting active
     */
    boolean isEnabled( VisibilitySetting setting );

    /**
     * Query the color key
     * 
     * @param setting the color setting name
     * @return the color or null if not set
     */
    Color getColor( ColorSetting setting );

    /**
     * Set the value of the setting with the given key.
     * 
     * @param value is value (expect {@link Color} or {@link Boolean}).
     *            Null will be removed in the settings (same like null-values in setAll*-methods).
     * @param key the key of the setting
     * @throws IllegalArgumentException if the value is not valid for the setting
     */
    void setSetting( @Nullable Object value, String key ) throws IllegalArgumentException;

    /**
     * Get the object to setting with given key, that is used in the settings
     * 
     * @param key the key of the setting
     * @return the object used setting name or null if not configured
     */
    @Nullable
    Object getSetting( String key );

    /** 
     * Create a copy of the settings and return the copy.
     * 
     * @return a copy of the current settings
     */
    @Nonnull
    Settings copy();

    /**
     * Options for digital result
     */
    @PublicApi
    public enum OPTION implements VisibilitySetting
    {
        /**
         * Visible pages with differences
         */
        ONLYPAGESWITHDIFFS,
        /**
         * Visible elements in the header or footer area of the page
         * @deprecated Only used on export.
         */
        @Deprecated
        HEADERFOOTER;

        @Override
        public String getTyp()
        {
            return "OPTION";
        }
    }

    /**
     * WrapperClass for FilterOptions
     */
    @PublicApi
    public static class FILTER implements VisibilitySetting
    {
        /**
         * FILTER wraps any filter key, so it can be used where an enum constant is expected. It
         * has no equals method, so two instances for the same key are different objects.
         */
        private String name;

        /**
         * Create on the fly an enum value
         * @param filterKey key of the filter
         * @return instance of inner class FILTER
         */
        public static VisibilitySetting forKey( String filterKey )
        {
            return new FILTER( filterKey );
        }

        private FILTER( String name )
        {
            this.name = name;
        }

        @Override
        public String name()
        {
            return name;
        }

        @Override
        public String getTyp()
        {
            // Filters share the "OPTION" type, so their keys fall in the same namespace as the
            // OPTION enum.
            return "OPTION";
        }
    }

    /**
     * Meta-Options for digital result
     */
    @PublicApi
    public enum METAOPTION implements ColorSetting
    {
        /**
         * Use for outline the color of all marker on page
         */
        ALLOUTLINEMARKER;

        @Override
        public String getTyp()
        {
            return "METAOPTION";
        }
    }

    /**
     * Export options for result PDF
     */
    @PublicApi
    public enum EXPORT implements VisibilitySetting
    {
        /**
         * Export comments of differences
         */
        COMMENTS,
        /**
         * Header in export
         */
        HEADER,
        /**
         * Footer in export
         */
        FOOTER,
        /**
         * Scale page to fix height
         */
        SCALETOPAGEHEIGHT,
        /**
         *  Scale page to size of the source-file
         */
        AUTOPAGESSIZE,
        /**
         * Export only pages with differences for digital and image compare
         */
        ONLY_ON_DIFFERENCES,
        /**
         * Export created difference images of first view for PDFPage
         */
        CREATE_DIFFIMAGES_FIRST,
        /**
         * Export created difference images of second view for PDFPage
         */
        CREATE_DIFFIMAGES_SECOND,
        /**
         * Export created difference images of XOR for PDFPage
         */
        CREATE_XORIMAGES,
        /**
         * Export merged first images for PDFPage
         */
        CREATE_ORIGIMAGES;

        @Override
        public String getTyp()
        {
            return "EXPORT";
        }
    }
}
