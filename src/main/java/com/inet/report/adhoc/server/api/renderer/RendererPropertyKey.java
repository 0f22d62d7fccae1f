package com.inet.report.adhoc.server.api.renderer;

import com.inet.annotations.JsonData;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A key to get or set a property for a renderer factory or {@link AbstractDataViewRenderer}.
 *
 * @param <JSONIZABLE_VALUE> The type of the value this key returns. The type need to be jsonizable. This means only the
 *          interfaces {@link java.util.List} and {@link Map} and the classes {@link String}, {@link Boolean}, {@link Number}
 *          and classed annotated with {@link JsonData} or known by jsonizers are allowed. Null values are not allowed.
 */
@JsonData
public class RendererPropertyKey<JSONIZABLE_VALUE> {

  /**
   * Registry of every key ever created, by name; guarded by its own monitor on insert.
   */
  private static final Map<String, RendererPropertyKey<?>> values = new HashMap<>();

  @Nonnull
  private String name;

  @Nonnull
  private Class<@Nonnull JSONIZABLE_VALUE> type;

  @SuppressWarnings("unused")
  private RendererPropertyKey() {
    // for framework
  }

  /**
   * Key for the {@link AbstractDataViewRenderer} or a renderer factory.
   *
   * @param name the name of the key as string
   * @param type the type of the value this key returns. The type need to be jsonizable. This means only the
   *          interfaces {@link java.util.List} and {@link Map} and the classes {@link String}, {@link Boolean}, {@link Number}
   *          and classed annotated with {@link JsonData} or known by jsonizers are allowed. Null values are not allowed.
   * @throws IllegalStateException if a key with the same name already exists
   */
  @SuppressWarnings("unchecked")
  public RendererPropertyKey( @Nonnull String name, @Nonnull Class<? super @Nonnull JSONIZABLE_VALUE> type ) {
    this.name = name;
    // Unchecked cast: the constructor accepts a supertype class, so cast() checks against that
    // wider type.
    this.type = (Class<JSONIZABLE_VALUE>)type;
    // Check and insert happen under one lock so two threads cannot register the same name.
    synchronized( values ) {
      if( values.containsKey( name ) ) {
        throw new IllegalStateException( "Duplicate key: " + name );
      }
      // Registration publishes the key before the constructor finishes; a second key with this
      // name will throw.
      values.put( name, this );
    }
  }

  /**
   * @return the name of the property
   */
  @Nonnull
  public String getName() {
    return name;
  }

  /**
   * @return the class of the type of the value
   * @see #RendererPropertyKey(String, Class)
   */
  @Nonnull
  public Class<@Nonnull JSONIZABLE_VALUE> getType() {
    return type;
  }

  /**
   * Cast a value to the fitting type of this key.
   *
   * @param value the value to cast
   * @return the casted value
   */
  public JSONIZABLE_VALUE cast( @Nonnull Object value ) {
    // isInstance rejects null as well as wrong types, so a null value ends in the exception below,
    // whose message then fails with NullPointerException.
    if( type.isInstance( value ) ) {
      return type.cast( value );
    }
    throw new ClassCastException( "Cannot cast " + value.getClass().getName() + " to " + type.getName() );
  }

  @Override
  @Nonnull
  public String toString() {
    return name;
  }

  @Override
  public boolean equals( @Nullable Object obj ) {
    if( obj == null ) {
      return false;
    }
    if( getClass() != obj.getClass() ) {
      return false;
    }
    // Equality is by name only, matching the registry's uniqueness rule; the type is not compared.
    return name.equals( ( (RendererPropertyKey<?>)obj ).name );
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  /**
   * Returns a {@link RendererPropertyKey} with the given {@code String} value. An unknown name creates a new key of
   * type {@link String}.
   *
   * @param name a name of the key
   * @return the RendererPropertyKey with the specified name, null if the name is null
   * @see #getName()
   */
  public static RendererPropertyKey<?> valueOf( String name )
  {
    if( name == null )
    {
      return null;
    }
    // Lookup is unsynchronized, unlike the insert in the constructor.
    RendererPropertyKey<?> key = values.get( name );
    if( key == null )
    {
      // An unknown name registers a new String-typed key, so later valueOf calls with that name
      // return the same key.
      key = new RendererPropertyKey<>(name, String.class);
    }
    return key;
  }
}
