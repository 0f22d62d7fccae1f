/*
 * Keeps configuration values in an in-memory Properties table with the fixed scope 4. Most
 * mutators clear the dirty flag and pass the changed keys to notifyChanged. put and putAll also
 * store a "timestamp" entry holding the current time in milliseconds, which getProperties strips
 * out. Equality, hashing and ordering build on the name, the description and the visible
 * properties, so the timestamp never affects them.
 */
package com.inet.report.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A configuration that holds its values in memory.
 */
public class PropertiesConfiguration extends Configuration implements Comparable
{
  /**
   * The description is stored as an ordinary property under this key, so it also shows up in
   * getProperties and in equals.
   */
  private static String descriptionKey = "config.description";

  private String name;

  private Properties properties;

  /**
   * Set only by the constructor; every mutator except put of "timestamp" resets it to false.
   */
  private boolean dirty;

  /**
   * Initializes a configuration with the given name.
   * @param name the configuration or node name.
   */
  public PropertiesConfiguration( String name )
  {
    this( name, false );
  }

  PropertiesConfiguration( String name, boolean isDirty )
  {
    super( null, 4, name );
    this.name = name;
    properties = new Properties();
    this.dirty = isDirty;
  }

  /**
   * @return the name.
   */
  @Override
  public String getName()
  {
    return name;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getScope()
  {
    return 4;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String get( String key )
  {
    return properties.getProperty( key );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String get( String key, String defaultValue )
  {
    return properties.getProperty( key, defaultValue );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void put( final String key, String value )
  {
    // A null value removes the key, because a Properties table cannot hold null values.
    if( value == null )
    {
      properties.remove( key );
    }
    else
    {
      properties.put( key, value );
    }
    // Writing the timestamp key itself neither restamps nor touches dirty: put("timestamp", "5")
    // just stores "5".
    if( !key.equals( "timestamp" ) )
    {
      dirty = false;
      properties.put( "timestamp", String.valueOf( System.currentTimeMillis() ) );
    }
    // Listeners get a one-element list with the key, also when the key was removed.
    notifyChanged( new ArrayList(){{add(key);}} );
  }

  /**
   * @return the all properties.
   */
  @Override
  public Properties getProperties()
  {
    // A copy is returned, so callers' edits don't reach the stored table. Dropping the timestamp
    // lets two configurations with the same values but different write times be equal.
    Properties props = (Properties)properties.clone();
    props.remove( "timestamp" );
    return props;
  }

  @Override
  public String toString()
  {
    return ConfigurationKeys.toScopedName( getScope(), getName() );
  }

  /**
  * {@inheritDoc}
  */
  @Override
  public void putAll( Map<String,String> mp )
  {
    putAll( mp, false );
  }

  /**
  * Kopiert alle Werte aus map in die Konfiguration.
  *
  * @param mp alle Werte, die hinzugefuegt werden
  * @param clearFlag true=ruft nach dem Kopieren applyClearFlag() auf
  */
  @Override
  public void putAll(Map<String,String> mp, boolean clearFlag)
  {
    dirty = false;
    properties.putAll( mp );
    // Stamped after the copy, so a "timestamp" entry in mp is overwritten.
    properties.put( "timestamp", String.valueOf( System.currentTimeMillis() ) );
    if ( clearFlag )
      applyClearFlag();
    List changedP = new ArrayList<String>();
    for( String key : mp.keySet() )
    {
      changedP.add( key );
    }
    notifyChanged( changedP );
  }

  @Override
  public String getDescription()
  {
    return get( descriptionKey );
  }

  @Override
  public void setDescription( String description )
  {
    dirty = false;
    put( descriptionKey, description );
  }

  @Override
  public boolean equals( Object o )
  {
    if( !( o instanceof PropertiesConfiguration ) )
      return false;

    PropertiesConfiguration config = (PropertiesConfiguration)o;

    return config.getScope() == getScope()

        && config.getName().equals( getName() )

        && ( config.getDescription() == null ? getDescription() == null : config.getDescription().equals(
                                                                                                                getDescription() ) )

        && config.getProperties().equals( getProperties() );
  }

  @Override
  public int hashCode()
  {
    // Hashes the same parts that equals compares; a null description adds the text "null".
    return ( getName() + getDescription() + getProperties().toString() + getScope() ).hashCode();
  }

  /**
  * {@inheritDoc}
  */
  public int compareTo( Object other )
  {
    if( !( other instanceof Configuration ) )
    {
      // For other objects the name is compared with their toString() text.
      return getName().compareTo( other.toString() );
    }
    Configuration oc = (Configuration)other;
    return getName().compareTo( oc.getName() );
  }

  /**
   * Removes all mappings from the configuration.
   */
  @Override
  public void clear()
  {
    dirty = false;
    List changedP = new ArrayList<String>();
    for( Iterator iter = properties.keySet().iterator(); iter.hasNext(); )
      changedP.add( (String)iter.next() );
    // The timestamp is cleared with everything else but not reported as changed.
    changedP.remove( "timestamp" );
    properties.clear();
    notifyChanged( changedP );
  }

  @Override
  public boolean isEmpty()
  {
    // Counts the timestamp entry: after put("a", null) on a new instance only the timestamp is
    // stored, so this returns false.
    return properties.isEmpty(); 
  }

  public boolean isDirty() {
    return dirty;
  }
}
