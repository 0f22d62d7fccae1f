package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.ProfileValidator;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.resultfilter.IResultFilterFactory;
import com.inet.pdfc.i18n.Msg;
import com.inet.plugin.ServerPluginManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the config, meta data and GUID of a profile.
 */
@JsonData
public class ProfilePersistence
{
  /**
   * Scope of a persisted profile.<br>
   * USER: the default scope for a profile.
   */
  @InternalApi
  public enum SCOPE
  {
    /**
     * USER is the fallback used by the constructor and by setScope( null ); only DEFAULT changes
     * how hasProblems validates the profile.
     */
    DEFAULT, PUBLIC, USER;
  }

  /**
   * metadata key for time in ms of last profile modification
   */
  public static final String KEY_LASTMODIFIED = "lastmodified";

  /**
   * metadata key for the flag that says if it is a default profile
   */
  public static final String KEY_DEFAULT = "default";

  /**
   * metadata key for id of the source default profile
   */
  public static final String KEY_SOURCE_DEFAULT_ID = "sourceDefaultProfileId";

  /**
   * Never replaced by null through the shown code; setMetaData stores the given Properties itself,
   * so later changes by the caller show up here.
   */
  @Nonnull
  private Properties metaData = new Properties();

  /**
   * Transient, so a deserialized instance starts with USER again until setScope is called.
   */
  private transient SCOPE scope = SCOPE.USER;

  @Nullable
  private GUID ownerID;

  @Nonnull
  private GUID guid;

  @Nullable
  private Set<ComparePersistence.UserOrGroup> publishing;

  @Nonnull
  private DefaultProfile profile;

  /**
   * Cached validation result: null means not yet computed, and the profile change listener resets
   * it to null on every property update.
   */
  private transient Boolean hasErrors;

  /**
   * Generated descriptions per locale. The profile change listener clears it on every property
   * update.
   */
  private transient Map<Locale, String> descCache = new HashMap();

  /**
   * Created once and reused, so setProfile can detach it from the old profile before attaching it
   * to the new one.
   */
  private transient DefaultProfile.ProfileChangeListener listener;

  private ProfilePersistence()
  {
  }

  /**
   * Creates a new ProfilePersistence. The scope default is SCOPE.USER.
   * 
   * @param guid GUID of the profile persistence storage location
   * @param ownerID userID for the storage
   * @param profile profile representing the configuration
   */
  public ProfilePersistence( @Nonnull GUID guid, GUID ownerID, @Nonnull DefaultProfile profile )
  {
    // Must come before the fields are used elsewhere; it also registers the listener that keeps
    // hasErrors current.
    setProfile( profile );
    this.guid = guid;
    this.ownerID = ownerID;
  }

  /**
   * returns a description of the stored configuration.
   * 
   * @param canCreateDescription if true and the description field is not set then a description is created from current
   *          values in the user language.
   * @return the description
   */
  public String getDescription( boolean canCreateDescription )
  {
    return getDescription( ClientLocale.getThreadLocale(), canCreateDescription );
  }

  /**
   * Returns description of a the persisted profile.
   *
   * @param locale a created description is written in the specified locale.
   * @param canCreateDescription if true and the description field is not set then a description is created from current
   *          values.
   *
   * @return the description
   */
  public String getDescription( @Nonnull Locale locale, boolean canCreateDescription )
  {
    String desc = profile.getString( "PROFIL_DESCRIPTION" );
    // An explicit PROFIL_DESCRIPTION wins; only an empty or blank one is replaced when generation
    // is allowed.
    if( canCreateDescription && ( desc == null || desc.trim().length() == 0 ) )
    {
      // A cached text for this locale is returned until the next property update.
      if( descCache.containsKey( locale ) )
      {
        return descCache.get( locale );
      }
      StringBuilder str = new StringBuilder();
      str.append( Msg.getMsg( "Settings.Feature", locale ) ).append( ": " );
      appendProperty( str, PDFCProperty.COMPARE_TYPES, locale );
      str.append( " \n" ).append( Msg.getMsg( "Settings.Filters", locale ) ).append( ": " );
      appendProperty( str, PDFCProperty.FILTERS, locale );
      desc = str.toString();
      descCache.put( locale, desc );
    }
    return desc;
  }

  private void appendProperty( @Nonnull StringBuilder b, @Nonnull PDFCProperty<?> key, @Nonnull Locale locale )
  {
    String value = profile.getString( key );
    if( value == null || value.trim().length() == 0 )
    {
      b.append( Msg.getMsg( "Settings.ValueNone", locale ) );
      return;
    }
    // Both ';' and ',' separate entries, so "a;b,c" gives three names; blank pieces are skipped.
    String[] values = value.split( ";|," );
    boolean first = true;
    ServerPluginManager pm = ServerPluginManager.getInstance();
    for( String s : values )
    {
      if( s.length() == 0 || s.trim().length() == 0 )
      {
        continue;
      }
      s = s.trim();
      String translated;
      ISortFilterFactory factory = null;
      try
      {
        // A sort filter factory supplies its own display name; a missing one surfaces as
        // IllegalStateException and falls through to the message lookup.
        factory = pm.getSingleInstanceByName( ISortFilterFactory.class, s, false );
        translated = factory.getFilterName();
      }
      catch( IllegalStateException e )
      {
        if( key == PDFCProperty.FILTERS )
        {
          try
          {
            // result filters are not listed in the description
            pm.getSingleInstanceByName( IResultFilterFactory.class, s, false );
            continue;
          }
          catch( IllegalStateException e1 )
          {
            // ignore
          }
          String msgName = "Settings." + s;
          if( Msg.hasMsg( msgName, locale ) )
          {
            translated = Msg.getMsg( msgName, locale );
          }
          else
          {
            // Unknown filter names without a message are shown in lower case rather than failing.
            translated = s.toLowerCase();
          }
        }
        else
        {
          // Non-filter keys always go through Msg without a hasMsg check.
          translated = Msg.getMsg( "Settings." + s, locale );
        }
      }
      if( !first )
      {
        b.append( ", " );
      }
      first = false;
      b.append( translated );
    }
    // Still true here when every entry was blank or a skipped result filter, so the text reads
    // "none" rather than staying empty.
    if( first )
    {
      b.append( Msg.getMsg( "Settings.ValueNone", locale ) );
    }
  }

  /**
   * returns the name of the persisted configuration. Is never null.
   * 
   * @return name
   */
  public String getName()
  {
    return getName( ClientLocale.getThreadLocale() );
  }

  /**
   * returns the name of the persisted configuration. Is never null.
   *
   * @param locale the locale
   * @return name
   */
  public String getName( Locale locale )
  {
    String name = profile.getString( "PROFIL_NAME" );
    // The locale is not used; the fallback text keeps the result non-null.
    return name != null ? name : "<unnamed configuration>";
  }

  private @Nonnull Properties getMetaData()
  {
    return metaData;
  }

  /**
   * set the meta data
   * 
   * @param metaData data to store
   */
  public void setMetaData( @Nonnull Properties metaData )
  {
    this.metaData = metaData;
  }

  /**
   * Get the owner of this persistence
   * 
   * @return the userID that owns this persistence
   */
  public GUID getOwnerID()
  {
    return ownerID;
  }

  /**
   * Set a new owner for this persistence.
   * 
   * @param ownerID userID to set as owners
   */
  public void setOwnerID( GUID ownerID )
  {
    this.ownerID = ownerID;
  }

  /**
   * Gets the guid of the persistence
   * 
   * @return guid
   */
  public GUID getGUID()
  {
    return guid;
  }

  /**
   * @return the profile
   */
  public @Nonnull DefaultProfile getProfile()
  {
    return profile;
  }

  /**
   * @param profile the profile to set
   */
  public void setProfile( @Nonnull DefaultProfile profile )
  {
    // Detach from the previous profile first, otherwise its updates would keep clearing hasErrors
    // of this object.
    if( this.profile != null && listener != null )
    {
      this.profile.removeProfileChangeListener( listener );
    }
    if( listener == null )
    {
      listener = new DefaultProfile.ProfileChangeListener()
      {

        @Override
        public void onPropertyUpdate( String key, Object value )
        {
          hasErrors = null;
          descCache.clear();
        }

        @Override
        public void onPropertyUpdate( PDFCProperty<?> key, Object value )
        {
          hasErrors = null;
          descCache.clear();
        }

      };
    }
    // Registered before the field is assigned; hasErrors is not reset here, so a result cached for
    // the old profile stays until the next property update.
    profile.addProfileChangeListener( listener );
    this.profile = profile;
  }

  /**
   * Returns a value of a meta property
   * 
   * @param propertyKey property name
   * @return the value
   */
  public String getMetaValue( @Nonnull String propertyKey )
  {
    // Assumes only String values were stored, as setMetaProperty guarantees; other values would
    // cause a ClassCastException.
    return (String)getMetaData().get( propertyKey );
  }

  /**
   * Sets a meta property. If the value is null the property is removed.
   * 
   * @param key key of the property to set
   * @param value value to set. If null the property is removed
   */
  public void setMetaProperty( @Nonnull String key, @Nullable String value )
  {
    if( value == null )
    {
      getMetaData().remove( key );
    }
    else
    {
      getMetaData().put( key, value );
    }
  }

  /**
   * Compares this object to the specified object. Decides if both objects are related to the same saved profile.
   *
   * @param obj the object to compare with
   * @return {@code true} if the objects are the same; {@code false} otherwise.
   */
  @Override
  public boolean equals( @Nullable Object obj )
  {
    if( this == obj )
    {
      return true;
    }
    // Exact class match, so subclasses never equal a ProfilePersistence; identity is the GUID
    // alone, as in hashCode.
    if( obj == null || getClass() != obj.getClass() )
    {
      return false;
    }
    ProfilePersistence other = (ProfilePersistence)obj;
    return guid.equals( other.guid );
  }

  @Override
  public int hashCode()
  {
    return guid.hashCode();
  }

  /**
   * Get the scope of this profile.
   * 
   * @return scope
   */
  public SCOPE getScope()
  {
    return scope;
  }

  /**
   * Set the scope. If null, USER is used.
   * 
   * @param scope the scope
   */
  void setScope( SCOPE scope )
  {
    this.scope = scope != null ? scope : SCOPE.USER;
  }

  /**
   * Get the publishing user/group state.
   * 
   * @return null if this configuration is not published to users or group; a copy of the Set with the users or groups that can use this
   *         configuration
   */
  public Set<ComparePersistence.UserOrGroup> getPublishing()
  {
    // A defensive copy, so callers cannot change the stored publishing set; null means not
    // published.
    return publishing != null ? new HashSet( publishing ) : null;
  }

  void setPublishing( @Nullable Set<ComparePersistence.UserOrGroup> publishing )
  {
    // Copied on input as well, so the caller's set can change afterwards without effect here.
    this.publishing = publishing != null ? new HashSet( publishing ) : null;
  }

  /**
   * check the profile settings.
   * 
   * @return true if the are problems with the settings and false otherwise.
   */
  public boolean hasProblems()
  {
    if( hasErrors == null )
    {
      ProfileValidator validator = new ProfileValidator();
      // Profiles in the DEFAULT scope are validated with the default-profile flag; any reported
      // problem counts as an error.
      hasErrors = !validator.verifyConfig( profile, getScope() == SCOPE.DEFAULT ).isEmpty();
    }
    return hasErrors;
  }
}
