/*
 * Holds one user's comparison settings, stored as JSON in the user field SETTINGS, and falls back
 * to a separate defaults object for values the user has not set. The public constructor reads the
 * field and runs two key migrations on the parsed object. Only after both migrations does it
 * assign the result. If there is no account, no stored value or the JSON cannot be parsed, reset()
 * creates fresh settings and writes them back. Setters change only the in-memory settings, and
 * nothing is persisted until save() is called.
 */
package com.inet.pdfc.persistence;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.ColorSetting;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.ObjectSetting;
import com.inet.pdfc.config.SettingUtil;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.SettingsControl;
import com.inet.pdfc.config.UserSettings;
import com.inet.pdfc.config.VisibilitySetting;
import com.inet.pdfc.generator.filter.SortFilterVisualization;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.results.painter.DiffConstants;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Color;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the settings
 * {@link com.inet.pdfc.config.Settings} and the defaults settings for a user. If the user has no
 * settings yet, new default settings are created and stored.
 */
@JsonData
@InternalApi
public class UserSettingsImpl implements UserSettings
{

  /**
   * Marks changes to this field as not loggable, through the anonymous subclass overriding
   * isValueChangeLoggable.
   */
  public static final UserField<String> SETTINGS = new UserField<String>( "pdfc.setting" )
  {
    @Override
    public boolean isValueChangeLoggable()
    {
      return false;
    }
  };

  /**
   * Fallback used by the getters when the user's settings lack a value; each instance seeds it
   * with the highlight colors of all SortFilterVisualization plugins.
   */
  private DefaultSetting defaults = new DefaultSetting();

  /**
   * User-specific values; after the public constructor this is never null, because reset() assigns
   * it before saving.
   */
  private DefaultSetting settings;

  private GUID userID;

  /**
   * Leaves userID and settings unset; only the plugin colors are applied to defaults.
   */
  private UserSettingsImpl()
  {
    // for setting the color from plugins
    for( SortFilterVisualization sortFilter : ServerPluginManager.getInstance().get( SortFilterVisualization.class ) )
    {
      defaults.setColor( sortFilter.getDefaultHighlightColor(), sortFilter.getSettingsKey() );
    }
  }

  /**
   * Load existing user settings for given user. New default settings are created and stored if such
   * do not exist.
   *
   * @param userID the user ID for loading user settings
   */
  public UserSettingsImpl( GUID userID )
  {
    // for setting the color from plugins
    for( SortFilterVisualization sortFilter : ServerPluginManager.getInstance().get( SortFilterVisualization.class ) )
    {
      defaults.setColor( sortFilter.getDefaultHighlightColor(), sortFilter.getSettingsKey() );
    }

    this.userID = userID;
    try
    {
      UserAccount userAccount = UserManager.getInstance().getUserAccount( userID );
      // With no account or no stored value, settings stays null and the reset below supplies and
      // stores new defaults.
      if( userAccount != null )
      {
        String value = userAccount.getValue( SETTINGS );
        if( value != null )
        {
          DefaultSetting newsettings = new Json().fromJson( value, DefaultSetting.class );
          // Both migrations run before assignment, so settings never holds an unmigrated object.
          // Legacy keys are handled first, then group-based keys.
          migration( newsettings );
          migrationTo25( newsettings );
          settings = newsettings;
        }
      }
    }
    catch( JsonException e )
    {
      // A parse failure is only logged; settings stays null, so the stored value is replaced by
      // defaults below.
      PDFCCore.LOGGER_CORE.error( Msg.getMsg( "Error.Usersetting.load", String.valueOf( userID ) ) );
    }

    if( settings == null )
    {
      try
      {
        reset();
      }
      catch( IOException e )
      {
        // Even if saving fails, reset() has already assigned new settings, so the instance stays
        // usable.
        PDFCCore.LOGGER_CORE.error( Msg.getMsg( "Error.Usersetting.save", String.valueOf( userID ) ) );
      }
    }
  }

  // migration of settings stored with the old keys to the new format
  private void migration( DefaultSetting newsettings )
  {
    // Reads the raw key/value view of the parsed settings, converts each legacy key it finds
    // through the typed setters, and removes that key.
    Properties rawSettings = SettingsControl.getRawSettings( newsettings );

    String prefixMarker = ".marker.";
    for( DiffGroup.GroupType type : DiffGroup.GroupType.values() )
    {
      // The key concatenates ".color." and ".marker.", giving ".color..marker." followed by the
      // type code and the enum name.
      String key = ".color." + prefixMarker + type.getTyp() + type.name();
      if( rawSettings.getProperty( key ) != null )
      {
        // The stored number is an ARGB int; the second Color argument keeps its alpha byte.
        newsettings.setMarkerColor( new Color( Integer.parseInt( rawSettings.getProperty( key, "0" ) ), true ), type );
        rawSettings.remove( key );
      }
    }

    String prefixVisibility = ".visible.";
    for( VisibilitySetting setting : SettingUtil.getAvailableVisibilitySetting() )
    {
      String key = prefixVisibility + setting.getTyp() + setting.name();
      if( rawSettings.getProperty( key ) != null )
      {
        // The fallback string is never used because the key is known to be present; only a
        // case-insensitive "true" enables the setting.
        newsettings.setEnabled( rawSettings.getProperty( key, "" + !setting.getTyp().equals( "OPTION" ) )
            .equalsIgnoreCase( "true" ), setting );
        rawSettings.remove( key );
      }
    }

    String prefixColor = ".color.";
    for( ColorSetting setting : SettingUtil.getAvailableColorSetting() )
    {
      String key = prefixColor + setting.getTyp() + setting.name();
      if( rawSettings.getProperty( key ) != null )
      {
        int color = Integer.parseInt( rawSettings.getProperty( key, "-1" ) );
        // A stored -1 applies no color, but the key is still removed.
        if( color != -1 )
        {
          newsettings.setColor( new Color( color, true ), setting );
        }
        rawSettings.remove( key );
      }
    }
  }

  // migration of group based settings to modification type based settings
  private void migrationTo25( DefaultSetting newsettings )
  {
    // Spreads each group-level value to every modification type that DiffConstants maps to the
    // group, then drops the group key.
    Properties rawSettings = SettingsControl.getRawSettings( newsettings );

    for( DiffGroup.GroupType type : DiffGroup.GroupType.values() )
    {
      if( SettingsControl.hasSetting( type, SettingsControl.PURPOSE.visibility, newsettings ) )
      {
        String key = SettingsControl.getKey( type, SettingsControl.PURPOSE.visibility );
        if( rawSettings.getProperty( key ) != null )
        {
          boolean setting = rawSettings.getProperty( key, Boolean.FALSE.toString() ).equalsIgnoreCase( "true" );
          for( Modification.ModificationType mod : DiffConstants.getModificationType( type ) )
          {
            newsettings.setEnabled( setting, mod );
          }
          rawSettings.remove( key );
        }
      }
      if( SettingsControl.hasSetting( type, SettingsControl.PURPOSE.color, newsettings ) )
      {
        String key = SettingsControl.getKey( type, SettingsControl.PURPOSE.color );
        // The value is parsed only after hasSetting; a missing key yields -1, which is turned into
        // a Color and applied like any stored value.
        int value = Integer.parseInt( rawSettings.getProperty( key, "-1" ) );
        Color setting = new Color( value, true );
        for( Modification.ModificationType mod : DiffConstants.getModificationType( type ) )
        {
          newsettings.setColor( setting, mod );
        }
        rawSettings.remove( key );
      }
      if( SettingsControl.hasSetting( type, SettingsControl.PURPOSE.marker, newsettings ) )
      {
        String key = SettingsControl.getKey( type, SettingsControl.PURPOSE.marker );
        int value = Integer.parseInt( rawSettings.getProperty( key, "-1" ) );
        Color setting = new Color( value, true );
        for( Modification.ModificationType mod : DiffConstants.getModificationType( type ) )
        {
          newsettings.setMarkerColor( setting, mod );
        }
        rawSettings.remove( key );
      }
      if( SettingsControl.hasSetting( type, SettingsControl.PURPOSE.outline, newsettings ) )
      {
        String key = SettingsControl.getKey( type, SettingsControl.PURPOSE.outline );
        int value = Integer.parseInt( rawSettings.getProperty( key, "-1" ) );
        Color setting = new Color( value, true );
        for( Modification.ModificationType mod : DiffConstants.getModificationType( type ) )
        {
          newsettings.setMarkerColor( setting, mod );
        }
        rawSettings.remove( key );
      }
    }
  }

  @Override
  public void reset() throws IOException
  {
    // Replaces every user value with a fresh DefaultSetting and persists it immediately.
    settings = new DefaultSetting();
    save();
  }

  @Override
  public void save() throws IOException
  {
    try
    {
      // Only the SETTINGS field is placed in the update, so other user data is not part of this
      // write.
      MutableUserData userData = new MutableUserData();
      // set value for settings
      String json = new Json().toJson( settings );
      userData.put( SETTINGS, json );
      UserManager.getInstance().updateUserData( userID, userData );
    }
    catch( IllegalArgumentException e )
    {
      // An IllegalArgumentException is logged at debug level and swallowed, so callers get no
      // failure for it.
      PDFCCore.LOGGER_CORE.debug( Msg.getMsg( "Error.Usersetting.store", String.valueOf( userID ), e.getMessage() ) );
    }
  }

  @Override
  public List<ObjectSetting<?>> getAllObjectSettingNames()
  {
    return settings.getAllObjectSettingNames();
  }

  @Override
  public void setMarkerColor( Color color, DiffGroup.GroupType content )
  {
    // A group has no color of its own here; the color is written to each of its mapped
    // modification types.
    Modification.ModificationType[] modificationType = DiffConstants.getModificationType( content );
    for( Modification.ModificationType type : modificationType )
    {
      settings.setMarkerColor( color, type );
    }
  }

  @Override
  public void setColor( Color color, ColorSetting setting )
  {
    settings.setColor( color, setting );
  }

  @Override
  public void setEnabled( boolean value, VisibilitySetting... setting )
  {
    settings.setEnabled( value, setting );
  }

  @Override
  public boolean isEnabled( VisibilitySetting setting )
  {
    return settings.isEnabled( setting );
  }

  @Override
  public String toString()
  {
    return userID + ":" + settings.toString();
  }

  @Nonnull
  @Override
  public Color getMarkerColor( DiffGroup.GroupType type )
  {
    // Returns the user's color for the first mapped modification type without a hasSetting check;
    // the group default is reached only when the mapping is empty.
    for( Modification.ModificationType mod : DiffConstants.getModificationType( type ) )
    {
      return settings.getMarkerColor( mod );
    }
    return defaults.getMarkerColor( type );
  }

  @Override
  public void setMarkerColor( Color color, Modification.ModificationType content )
  {
    settings.setMarkerColor( color, content );
  }

  @Override
  public @Nonnull Color getMarkerColor( Modification.ModificationType type )
  {
    // Uses the user value only when one is stored for this type, otherwise the plugin-seeded
    // default.
    if( SettingsControl.hasSetting( type, SettingsControl.PURPOSE.marker, settings ) )
    {
      return settings.getMarkerColor( type );
    }

    return defaults.getMarkerColor( type );
  }

  @Override
  public @Nonnull Color getOutlineColor( Modification.ModificationType type )
  {
    if( SettingsControl.hasSetting( type, SettingsControl.PURPOSE.outline, settings ) )
    {
      return settings.getOutlineColor( type );
    }
    return defaults.getOutlineColor( type );
  }

  @Nonnull
  @Override
  public Color getColor( ColorSetting setting )
  {
    // Group types are answered from their first mapped modification type; an empty mapping falls
    // through to the generic lookup below.
    if( setting instanceof DiffGroup.GroupType )
    {
      for( Modification.ModificationType mod : DiffConstants.getModificationType( (DiffGroup.GroupType)setting ) )
      {
        return settings.getColor( mod );
      }
    }

    // The generic lookup falls back to the plugin-seeded defaults when the user has no color for
    // this setting.
    if( SettingsControl.hasSetting( setting, SettingsControl.PURPOSE.color, settings ) )
    {
      return settings.getColor( setting );
    }

    return defaults.getColor( setting );
  }

  @Override
  public void setSetting( @Nullable Object setting, String name ) throws IllegalArgumentException
  {
    settings.setSetting( setting, name );
  }

  @Override
  public @Nullable Object getSetting( String name )
  {
    return settings.getSetting( name );
  }

  /**
   * get the user settings
   *
   * @return user settings
   */
  public DefaultSetting getSettingsOverride()
  {
    // Returns the live object rather than a copy, so changes made through it alter this instance
    // and are stored by the next save().
    return settings;
  }

  @Override
  public @Nonnull Settings copy()
  {
    // Copies only the user settings; the plugin-seeded defaults field is not consulted.
    return settings.copy();
  }

  @Override
  @Deprecated
  public @Nonnull Color getOutlineColor( DiffGroup.GroupType type )
  {
    // Same pattern as the group marker color: first mapped modification type, default only for an
    // empty mapping.
    for( Modification.ModificationType mod : DiffConstants.getModificationType( type ) )
    {
      return settings.getOutlineColor( mod );
    }
    return defaults.getOutlineColor( type );
  }

  /**
   * helper method to set the all outline marker. This method sets the color without the opacity.
   *
   * @param color the color to set
   * @param settings the settings to set
   * @param setting the color setting. Only {@link com.inet.pdfc.config.Settings.METAOPTION#ALLOUTLINEMARKER} is processed
   */
  public static void setAllOutlineMarker( Color color, Settings settings, ColorSetting setting )
  {
    // Any other setting is ignored and the call changes nothing.
    if( setting == Settings.METAOPTION.ALLOUTLINEMARKER )
    {
      for( Modification.ModificationType t : Modification.ModificationType.values() )
      {
        // Keeps the given RGB but takes alpha from each type's default marker color; red 255,0,0
        // with a default alpha of 128 becomes 255,0,0,128 for that type.
        settings.setMarkerColor( new Color( color.getRed(), color.getGreen(), color.getBlue(),
                                            DiffConstants.getMarkerColor( t ).getAlpha() ), t );
      }
    }
  }
}
