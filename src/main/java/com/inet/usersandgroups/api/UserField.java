package com.inet.usersandgroups.api;

import com.inet.annotations.InternalApi;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.UsersAndGroups;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a field of a user.
 *
 * @param <VALUE> the type of the field value.
 */
@InternalApi
public abstract class UserField<VALUE> extends Field<VALUE>
{

  /**
   * @param key The key that represents the field.
   */
  public UserField( String key )
  {
    this( key, null);
  }

  /**
   * @param key The key that represents the field.
   * @param defaultValue default value
   */
  public UserField( String key, VALUE defaultValue )
  {
    super( key, defaultValue );
  }

  /**
   * @param searchTag The search tag that represents the field.
   */
  public UserField( SearchTag searchTag )
  {
    this( searchTag, null );
  }

  /**
   * @param searchTag The search tag that represents the field.
   * @param defaultValue default value
   */
  public UserField( SearchTag searchTag, VALUE defaultValue )
  {
    super( searchTag, defaultValue );
  }

  /**
   * {@inheritDoc}
   */
  public boolean isCustomField()
  {
    // Fields defined by this class are built-in user fields and never custom ones.
    return false;
  }

  /**
   * Creates a new field instance
   *
   * @param key The key that represents the field.
   * @param searchTag The search tag that represents the field.
   * @param defaultValue The default value.
   * @param valueType The class of the field type the file should support.
   */
  protected UserField( @Nonnull String key, @Nullable SearchTag searchTag, @Nullable VALUE defaultValue, @Nonnull Class<VALUE> valueType )
  {
    super( key, searchTag, defaultValue, valueType );
  }

  /**
   * @return the label of the field. It means the human readable translated string.
   */
  @Override
  public String getLabel()
  {
    // The label is looked up by the field key, so two fields with the same key show the same name.
    return UsersAndGroups.getFieldDisplayName( getKey() );
  }

}
