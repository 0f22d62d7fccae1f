/*
 * Builds the color and visibility options that the comparison view shows for a comparison under a
 * chosen profile. Settings come from the comparison's stored result, or from its owner's user
 * settings when no result exists, and fill the first value of each entry. A fresh DefaultSetting
 * fills the second value, so every entry pairs the current state with the default. The fixed
 * entries are one per modification type, then the outline marker, then "only pages with
 * differences". After them come sort filters that the profile lists and that draw highlights.
 * Colors are sent as "#rrggbb" strings.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.config.ColorSetting;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.SettingUtil;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterVisualization;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.painter.Painter;
import com.inet.pdfc.webgui.server.model.LoadVisibilitySettingsRequest;
import com.inet.pdfc.webgui.server.model.LoadVisibilitySettingsResponse;
import com.inet.pdfc.webgui.server.model.VisibilitySetting;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This method handler returns the visibility settings of a comparison and profile.
 *
 */
public class LoadVisibilitySettingsMethod extends ServiceMethod<LoadVisibilitySettingsRequest, LoadVisibilitySettingsResponse> {

    @Override
    public LoadVisibilitySettingsResponse invoke( HttpServletRequest request, HttpServletResponse response, LoadVisibilitySettingsRequest payload ) throws IOException {
        // Delegates to loadVisibilitySettings with the unchanged arguments.
        return loadVisibilitySettings( request, response, payload );
    }

    public LoadVisibilitySettingsResponse loadVisibilitySettings( HttpServletRequest request, HttpServletResponse response,
            LoadVisibilitySettingsRequest payload ) throws IOException {
        // metaOptions keeps the insertion order of the fixed entries, while customSettings holds
        // the filter entries and is sorted by name at the end.
        ArrayList<VisibilitySetting> metaOptions = new ArrayList<VisibilitySetting>();
        ArrayList<VisibilitySetting> customSettings = new ArrayList<VisibilitySetting>();
        DefaultSetting settingsVisibility1 = new DefaultSetting();
        // settingsVisibility2 is never reassigned in this method, so every second value in the
        // response is a DefaultSetting default.
        DefaultSetting settingsVisibility2 = new DefaultSetting();

        // If the GUID is null or no persistence is found for it, settingsVisibility1 also stays a
        // plain DefaultSetting.
        GUID comparisonGuid = payload.getGuid();
        if( comparisonGuid != null ) {
            ComparePersistence persistence = PluginManager.getSingleInstance( PersistenceFactory.class ).getPersistence( comparisonGuid );
            if( persistence != null ) {
                // Starting from a copy of the owner's user settings gives a comparison with no
                // stored result its owner's preferences rather than bare defaults.
                settingsVisibility1 = (DefaultSetting)new UserSettingsImpl( persistence.getOwnerID() ).copy();
                ResultModel result = persistence.getResult();
                if( result != null ) {
                    // When a result exists, the settings stored with it replace the owner copy,
                    // because they are the ones the comparison was actually run with.
                    settingsVisibility1 = (DefaultSetting)result.getSettings();
                }
            }
        }

        // Without a profile, both lists go back empty and only the annotation highlight flag, read
        // from the comparison settings, is filled.
        if( payload.getProfileId() == null ) {
            boolean isAnnotationHighlightOn = settingsVisibility1.isEnabled( new Painter.HighlightColorSetting( "ANNOTATION" ) );
            return new LoadVisibilitySettingsResponse( metaOptions, customSettings, isAnnotationHighlightOn );
        }

        // The profile is looked up for the current user. If this yields null, pluginIDs stays null
        // below and no filter entry is produced.
        ProfilePersistence profilePersistence = PluginManager.getSingleInstance( ProfilePersistenceManager.class )
                .getUserProfile( UserManager.getInstance().getCurrentUserAccountID(), payload.getProfileId().toString() );

        // Builds one entry per modification type, in the order values() returns them, with the
        // localized name and a tooltip from the "Settings.<key>.tooltip" message.
        for( Modification.ModificationType type : Modification.ModificationType.values() ) {
            String tooltip = Msg.getMsg( "Settings." + type.getTranslationKey() + ".tooltip" );

            Color colorForVisibility1 = settingsVisibility1.getColor( type );
            Color colorForVisibility2 = settingsVisibility2.getColor( type );
            // A null color becomes a null string. Otherwise red, green and blue are written as
            // two-digit lowercase hex and alpha is dropped, so Color(255,128,5) gives "#ff8005".
            String colorHexString1 = colorForVisibility1 == null ? null
                    : String.format( "#%02x%02x%02x", colorForVisibility1.getRed(), colorForVisibility1.getGreen(),
                            colorForVisibility1.getBlue() );
            String colorHexString2 = colorForVisibility2 == null ? null
                    : String.format( "#%02x%02x%02x", colorForVisibility2.getRed(), colorForVisibility2.getGreen(),
                            colorForVisibility2.getBlue() );
            boolean isVisible1 = settingsVisibility1.isEnabled( type );
            boolean isVisible2 = settingsVisibility2.isEnabled( type );
            metaOptions.add( new VisibilitySetting( type.name(), type.getTyp(), type.getLocalizedName(), tooltip, colorHexString1,
                    colorHexString2, isVisible1, isVisible2 ) );
        }

        // The marker entry applies to all modifications, yet it takes its color from the marker
        // color of the add type.
        Color markerColorForVisibility1 = settingsVisibility1.getMarkerColor( Modification.ModificationType.add );
        Color markerColorForVisibility2 = settingsVisibility2.getMarkerColor( Modification.ModificationType.add );
        String markerColorHexString1 = String.format( "#%02x%02x%02x", markerColorForVisibility1.getRed(),
                markerColorForVisibility1.getGreen(), markerColorForVisibility1.getBlue() );
        String markerColorHexString2 = String.format( "#%02x%02x%02x", markerColorForVisibility2.getRed(),
                markerColorForVisibility2.getGreen(), markerColorForVisibility2.getBlue() );
        // marker is metaoption for all modifications
        metaOptions.add( new VisibilitySetting( Settings.METAOPTION.ALLOUTLINEMARKER.name(), Settings.METAOPTION.ALLOUTLINEMARKER.getTyp(),
                Msg.getMsg( "Settings." + Settings.METAOPTION.ALLOUTLINEMARKER.getTranslationKey() ),
                Msg.getMsg( "Settings." + Settings.METAOPTION.ALLOUTLINEMARKER.getTranslationKey() + ".tooltip" ), markerColorHexString1,
                markerColorHexString2, settingsVisibility1.isEnabled( Settings.METAOPTION.ALLOUTLINEMARKER ),
                settingsVisibility2.isEnabled( Settings.METAOPTION.ALLOUTLINEMARKER ) ) );

        // This option has no color, so both hex values are null and only the two visibility flags
        // matter.
        metaOptions.add( new VisibilitySetting( Settings.OPTION.ONLYPAGESWITHDIFFS.name(), Settings.OPTION.ONLYPAGESWITHDIFFS.getTyp(),
                Msg.getMsg( "Settings." + Settings.OPTION.ONLYPAGESWITHDIFFS.getTranslationKey() ),
                Msg.getMsg( "Settings." + Settings.OPTION.ONLYPAGESWITHDIFFS.getTranslationKey() + ".tooltip" ), null, null,
                settingsVisibility1.isEnabled( Settings.OPTION.ONLYPAGESWITHDIFFS ),
                settingsVisibility2.isEnabled( Settings.OPTION.ONLYPAGESWITHDIFFS ) ) );

        Set<String> pluginIDs = null;
        if( profilePersistence != null ) {
            String pluginsString = profilePersistence.getProfile().getString( PDFCProperty.FILTERS );
            pluginIDs = new HashSet<String>();
            // The FILTERS value is split at commas or semicolons together with the spaces around
            // them. "A , B;;C" yields "A", "B", "" and "C", and the empty piece is dropped.
            for( String s : pluginsString.split( "\\s*[,;]\\s*" ) ) {
                if( s.length() != 0 ) {
                    pluginIDs.add( s );
                }
            }
        }

        // Each filter factory registered with the server plugin manager is checked against the
        // profile's list by its extension name.
        List<ISortFilterFactory> filters = ServerPluginManager.getInstance().get( ISortFilterFactory.class );
        for( ISortFilterFactory filter : filters ) {
            String filterClassName = filter.getExtensionName();
            if( pluginIDs == null || !pluginIDs.contains( filterClassName ) ) {
                continue;
            }

            // The flag starts as true, so a factory whose trial instance throws is still listed.
            // Only a successfully created filter with no highlight provider is skipped.
            boolean usedInProfile = true;
            try {
                // The trial instance uses a new DefaultProfile because it only serves to ask
                // whether the filter supplies highlights.
                ISortFilter sortFilter = filter.createInstance( new DefaultProfile() );
                if( sortFilter.getHighlightProvider() == null ) {
                    usedInProfile = false;
                }
            } catch( Throwable ignored ) {
            }

            if( !usedInProfile ) {
                continue;
            }

            // these filters do not show up in the result
            switch( filterClassName ) {
                // These extension names are skipped even when enabled, because they do not show up
                // in the result.
                case "HIDEROTATEDTEXT":
                case "TEXTTRANSFORM":
                case "BIDI":
                    continue;
            }

            // Finds the ColorSetting whose name equals the extension name. Its type decides below
            // whether the filter is listed, and it is the key for the stored color and visibility.
            ColorSetting s = SettingUtil.getFilterSettings().stream() //
                    .filter( setting -> setting.name().equals( filterClassName ) ) //
                    .findFirst() //
                    .get();

            // Only settings of type "OPTION" become entries. Any other type is skipped.
            if( !"OPTION".equals( s.getTyp() ) ) {
                continue;
            }

            // The factory's name and tooltip and the null colors are the fallbacks kept when no
            // visualization is available.
            String displayName = filter.getFilterName();
            String tooltipName = filter.getFilterTooltip();
            String colorHexString1 = null;
            String colorHexString2 = null;
            try {
                // Any IllegalStateException in this block is swallowed, so the entry is still
                // added with whatever names and colors were set before the exception.
                SortFilterVisualization visualization = ServerPluginManager.getInstance().getSingleInstanceByName( SortFilterVisualization.class,
                        filterClassName, false );
                Color customColor = settingsVisibility1.getColor( s );
                Color defaultColor = visualization.getDefaultHighlightColor();
                // A color stored in the comparison settings overrides the visualization default
                // for the first value. The second value is always that default, matching the
                // default column of the fixed entries.
                if( customColor == null ) {
                    customColor = defaultColor;
                }
                colorHexString1 = String.format( "#%02x%02x%02x", customColor.getRed(), customColor.getGreen(), customColor.getBlue() );
                colorHexString2 = String.format( "#%02x%02x%02x", defaultColor.getRed(), defaultColor.getGreen(), defaultColor.getBlue() );
                displayName = visualization.getVisualizationName();
                tooltipName = visualization.getVisualizationDescription();
            } catch( IllegalStateException e ) {
                // if there is no color visualizer we don't fail
            }
            // The visibility flags use the same ColorSetting key, taken first from the comparison
            // settings and then from the defaults.
            customSettings.add( new VisibilitySetting( filterClassName, s.getTyp(), displayName, tooltipName, colorHexString1, colorHexString2,
                    settingsVisibility1.isEnabled( s ), settingsVisibility2.isEnabled( s ) ) );
        }

        // Filter entries are ordered by display name without regard to case, so "alpha" comes
        // before "Beta". The fixed entries keep their built order.
        customSettings.sort( ( x, y ) -> String.CASE_INSENSITIVE_ORDER.compare( x.getDisplayName(), y.getDisplayName() ) );

        // Same flag as in the early return, read from the comparison settings whether or not a
        // profile was found.
        boolean isAnnotationHighlightOn = settingsVisibility1.isEnabled( new Painter.HighlightColorSetting( "ANNOTATION" ) );
        return new LoadVisibilitySettingsResponse( metaOptions, customSettings, isAnnotationHighlightOn );
    }

    @Override
    public String getMethodName() {
        return "loadvisibilitysettings";
    }

    /**
     * Type code 1, shared with the publish handlers. PageImageMethod and PreviewMethod, which
     * write the response body themselves, return 2.
     */
    @Override
    public short getMethodType() {
        return 1;
    }

}
