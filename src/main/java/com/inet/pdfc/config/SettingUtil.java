/*
 * Static helpers for user and viewer display settings. They collect the available color and
 * visibility settings from built-in enums, plus one highlight setting per sort-filter plugin found
 * when the class is initialized. They also apply one outline color to every visible marker group,
 * parse hex color strings, and decide whether PDF structure parsing is in effect. Structure
 * parsing depends on profile flags and on whether the "parser.pdf.config" plugin is loaded.
 */
package com.inet.pdfc.config;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.results.painter.DiffConstants;
import com.inet.plugin.ServerPluginManager;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Methods to handle settings form USER and PDF Comparison view 
 */
@InternalApi
public class SettingUtil
{
    /**
     * Filled once by the static block below; the returned copies are built from this list.
     */
    private static final List<ColorSetting> FILTER_COLOR_SETTINGS = new ArrayList<>();

    static
    {
        // One HighlightSetting per ISortFilterFactory extension registered when this class
        // initializes. Plugins that appear later are not included.
        ServerPluginManager.getInstance().get( ISortFilterFactory.class )
                        .forEach( f -> FILTER_COLOR_SETTINGS.add( new HighlightSetting( f.getExtensionName() ) ) );
    }

    public static List<ColorSetting> getFilterSettings()
    {
        // A fresh copy, so callers cannot alter the shared list.
        return new ArrayList<>( FILTER_COLOR_SETTINGS );
    }

    public static Set<ColorSetting> getAvailableColorSetting()
    {
        // A set, so a setting supplied by more than one source appears once, according to its
        // equals.
        Set<ColorSetting> mySettings = new HashSet<>();
        Collections.addAll( mySettings, Modification.ModificationType.values() );
        Collections.addAll( mySettings, Settings.METAOPTION.values() );
        mySettings.addAll( getFilterSettings() );
        return mySettings;
    }

    public static Set<VisibilitySetting> getAvailableVisibilitySetting()
    {
        HashSet<VisibilitySetting> vs = new HashSet<>();
        Collections.addAll( vs, Modification.ModificationType.values() );
        Collections.addAll( vs, Settings.OPTION.values() );
        Collections.addAll( vs, Settings.EXPORT.values() );
        vs.addAll( getFilterSettings() );
        return vs;
    }

    public static void setAllOutlineMarkerSetting( Color outlineColor, Settings setting )
    {
        for( DiffGroup.GroupType group : DiffGroup.GroupType.valuesVisible() )
        {
            // Only the RGB part comes from the outline color. Each group keeps the alpha of its
            // own DiffConstants marker color, e.g. outline (255, 0, 0) and a group alpha of 80
            // give (255, 0, 0, 80).
            setting.setMarkerColor( new Color( outlineColor.getRed(), outlineColor.getGreen(), outlineColor.getBlue(), DiffConstants.getMarkerColor( group ).getAlpha() ), group );
        }
    }

    public static Color hexToColor( String hex )
    {
        if( hex == null || hex.isEmpty() )
        {
            return null;
        }
        // Every '#' is stripped and the text lowercased. Then exactly 6 hex digits (RGB) or 8
        // (RGBA, alpha last) are accepted, e.g. "#FF8000" gives (255, 128, 0). Any other length or
        // character returns null.
        String hexVal = hex.replace( "#", "" ).toLowerCase();
        if( hexVal.matches( "[0-9a-f]+" ) )
        {
            if( hexVal.length() == 6 )
            {
                return new Color( Integer.valueOf( hexVal.substring( 0, 2 ), 16 ), Integer.valueOf( hexVal.substring( 2, 4 ), 16 ),
                                  Integer.valueOf( hexVal.substring( 4, 6 ), 16 ) );
            }
            if( hexVal.length() == 8 )
            {
                return new Color( Integer.valueOf( hexVal.substring( 0, 2 ), 16 ), Integer.valueOf( hexVal.substring( 2, 4 ), 16 ),
                                  Integer.valueOf( hexVal.substring( 4, 6 ), 16 ), Integer.valueOf( hexVal.substring( 6, 8 ), 16 ) );
            }
        }
        return null;
    }

    /**
     * Checking should the tree of objects be parsed or the parsing be used from the PDF input file
     *
     * @param profile profile the settings of compare
     * @return boolean true if the parsing is enabled
     */
    public static boolean isParseStructure( IProfile profile )
    {
        // When USE_PDF_STRUCTURE is set, the result depends only on whether the plugin is loaded,
        // and COMPARE_TAGS is ignored.
        if( profile.getBool( "USE_PDF_STRUCTURE" ) )
        {
            return ServerPluginManager.getInstance().isPluginLoaded( "parser.pdf.config" );
        }
        return profile.getBool( PDFCProperty.COMPARE_TAGS );
    }

    /**
     * Checking should the tree of objects be used while filtering
     *
     * @param nextProfile profile the settings of compare
     * @return boolean true if the tree of objects is required
     */
    public static boolean isUseStructureInFilters( IProfile nextProfile )
    {
        // Structure is needed if USE_PDF_STRUCTURE is set or the FILTERS string contains
        // ORIGINALORDER as a substring. Either way, the plugin must also be loaded.
        if( !( nextProfile.getBool( "USE_PDF_STRUCTURE" ) || nextProfile.getString( PDFCProperty.FILTERS ).contains( "ORIGINALORDER" ) ) )
        {
            return false;
        }
        return ServerPluginManager.getInstance().isPluginLoaded( "parser.pdf.config" );
    }

}
