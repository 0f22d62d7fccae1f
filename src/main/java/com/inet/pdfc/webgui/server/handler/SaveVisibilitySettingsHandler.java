/*
 * Stores the visibility and color choices for filters and difference types sent under the
 * "savevisibilitysettings" method. They go to two places: the settings of the comparison named by
 * the request guid, and the stored user settings of that comparison's owner.
 * saveVisibilitySettings first loads both settings objects and their raw properties, then applies
 * each VisibilitySetting item to whichever of them exist. Finally it sets the annotation
 * visibility on both and persists them. If the guid is null or matches no comparison, neither
 * target exists and nothing is stored.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.SettingUtil;
import com.inet.pdfc.config.SettingsControl;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.results.painter.Painter;
import com.inet.pdfc.webgui.server.model.SaveVisibilitySettingsRequestData;
import com.inet.pdfc.webgui.server.model.VisibilitySetting;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

public class SaveVisibilitySettingsHandler extends ServiceMethod<SaveVisibilitySettingsRequestData, Void>
{

    @Override
    public String getMethodName()
    {
        return "savevisibilitysettings";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    public Void saveVisibilitySettings( HttpServletRequest request, HttpServletResponse response,
                                        SaveVisibilitySettingsRequestData rData ) throws IOException
    {
        // These stay null unless the guid resolves to a comparison; every later write checks for
        // null, so a missing comparison turns the loop into no-ops.
        GUID owner = null;
        DefaultSetting myPersistenceSettings = null;
        Properties myPersistenceRaw = null;
        DefaultSetting persistenceSettings = null;
        Properties persistenceRaw = null;
        ComparePersistence persistence = null;
        GUID guid = rData.getGuid();
        if( guid != null )
        {
            persistence = PluginManager.getSingleInstance( PersistenceFactory.class )
                                                             .getPersistence( guid );
            if( persistence != null )
            {
                owner = persistence.getOwnerID();
                // The owner's settings, not the current user's, are edited here; they are stored
                // back only by the updateUserData call at the end.
                myPersistenceSettings = (DefaultSetting)new UserSettingsImpl( owner ).copy();
                myPersistenceRaw = SettingsControl.getRawSettings( myPersistenceSettings );
                persistenceSettings = (DefaultSetting)persistence.getSettings();
                persistenceRaw = SettingsControl.getRawSettings( persistenceSettings );
            }

        }

        // Filter and difference items are handled alike; the difference items are appended to the
        // list object returned for the filters.
        ArrayList<VisibilitySetting> visibilitySettings = rData.getFilterVisibilities();
        visibilitySettings.addAll( rData.getDifferenceVisibilities() );
        for( VisibilitySetting item : visibilitySettings )
        {
            // Keys combine type and id, so type "x" and id "y" give "visible.x.y" and "color.x.y".
            String visibleKey = "visible." + item.getType() + "." + item.getId();
            // update myPersistence settings
            if( myPersistenceRaw != null )
            {
                myPersistenceRaw.setProperty( visibleKey, String.valueOf( item.isActive() ) );
            }

            // update current persistence settings
            if( persistenceRaw != null )
            {
                persistenceRaw.setProperty( visibleKey, String.valueOf( item.isActive() ) );
            }

            String colorKey = "color." + item.getType() + "." + item.getId();
            String colorValue = item.getColor();

            // A null color removes the color entry from both property sets.
            if( colorValue == null )
            {
                if( myPersistenceRaw != null )
                {
                    myPersistenceRaw.remove( colorKey );
                }
                if( persistenceRaw != null )
                {
                    persistenceRaw.remove( colorKey );
                }
            }
            else
            {

                int alpha = 45;
                if( item.getId().equals( "ALLOUTLINEMARKER" ) )
                {
                    alpha = 13;
                }
                // The first character is skipped and the rest parsed as hex: "#FF0000" gives
                // 0xFF0000, an opaque red Color.
                int pos = Integer.parseInt( colorValue.substring( 1 ), 16 );
                Color color = new Color( pos );
                // The all-outline marker color goes through SettingUtil into the settings objects
                // rather than into the raw color key.
                if( item.getId().equals( "ALLOUTLINEMARKER" ) )
                {
                    if( myPersistenceSettings != null )
                    {
                        SettingUtil.setAllOutlineMarkerSetting( color, myPersistenceSettings );
                    }

                    if( persistenceSettings != null )
                    {
                        SettingUtil.setAllOutlineMarkerSetting( color, persistenceSettings );
                    }
                }
                else
                {
                    // Other colors get alpha 45 and are stored as the signed ARGB int: red becomes
                    // 0x2DFF0000, written as "771686400".
                    color = new Color( color.getRed(), color.getGreen(), color.getBlue(), alpha );
                    colorValue = String.valueOf( color.getRGB() );

                    if( myPersistenceRaw != null )
                    {
                        myPersistenceRaw.setProperty( colorKey, colorValue );
                    }
                    if( persistenceRaw != null )
                    {
                        persistenceRaw.setProperty( colorKey, colorValue );
                    }
                }
            }
        }

        if( persistence != null && persistenceSettings != null )
        {
            // Annotation visibility is set on the settings object after the raw edits, just before
            // it is stored in the comparison.
            persistenceSettings.setEnabled( rData.isShowAnnotations(),
                                            new com.inet.pdfc.config.VisibilitySetting[]{ new Painter.HighlightColorSetting( "ANNOTATION" ) } );
            persistence.setSettings( persistenceSettings );
        }

        if( myPersistenceSettings != null && owner != null )
        {
            // The owner's settings are serialized to JSON under UserSettingsImpl.SETTINGS and
            // written to the owner's user data; a comparison without an owner id is skipped.
            MutableUserData data = new MutableUserData();
            myPersistenceSettings.setEnabled( rData.isShowAnnotations(),
                                              new com.inet.pdfc.config.VisibilitySetting[]{ new Painter.HighlightColorSetting( "ANNOTATION" ) } );
            data.put( UserSettingsImpl.SETTINGS, new Json().toJson( myPersistenceSettings ) );
            UserManager.getInstance().updateUserData( owner, data );
        }

        return null;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, SaveVisibilitySettingsRequestData rawData )
        throws IOException
    {
        return saveVisibilitySettings( request, response, rawData );
    }

}
