package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * Holds the profile properties.
 */
@PublicApi
public interface IProfile extends Serializable {

    /**
     * Profile-Property for Profile Name.
     */
    public static final String KEY_NAME = "PROFIL_NAME";

    /**
     * Profile-Property for Profile Description.
     */
    public static final String KEY_DESCRIPTION = "PROFIL_DESCRIPTION";

    /**
     * Returns the value of the property, adjusted depending on property type and number format.
     * 
     * @param property the property to get
     * @return the value
     * @see #getString(PDFCProperty)
     */
    public Object getObject( PDFCProperty<?> property );

    /**
     * Returns the string value of the property.
     * 
     * <br>If the value is not set the default value is returned.
     * 
     * @param property the property to get
     * @return the string that represents the value
     * @see #putValue(PDFCProperty, String)
     */
    public String getString( PDFCProperty<?> property );

    /**
     * Returns the int value of the property.
     * 
     * <br>If the value is not set the default value is returned.
     * 
     * @param property the property to get
     * @return the int value of the property
     * @see #putValue(PDFCProperty, String)
     */
    public int getInt( PDFCProperty<?> property );

    /**
     * Returns the double value of the property.
     * 
     * <br>If the value is not set the default value is returned.
     * 
     * @param property the property to get
     * @return the double value
     * @see #putValue(PDFCProperty, String)
     */
    public double getDouble( PDFCProperty<?> property );

    /**
     * Returns the boolean value of the property.
     * 
     * <br>If the value is not set the default value is returned.
     * 
     * @param property the property to get
     * @return the boolean value
     * @see #putValue(PDFCProperty, String)
     */
    public boolean getBool( PDFCProperty<?> property );

    /**
     * Stores the property with the given value into this properties.
     * 
     * @param property the property to store
     * @param value the value to store
     */
    public void putValue( PDFCProperty<?> property, String value );

    /**
     * Returns the list value of a property as normalized tokens in profile order.
     *
     * @param property the list property
     * @return normalized entries without duplicates
     */
    default List<String> getList( PDFCProperty<?> property ) {
        // Throws IllegalArgumentException for a null or non-list property before anything is read.
        // The raw string is then split, trimmed and de-duplicated, so with no valid values set "a;
        // b,A" yields [a, b].
        PDFCPropertiesHelper.requireListProperty( property );
        return PDFCPropertiesHelper.getListValues( property, getString( property ) );
    }

    /**
     * Stores a normalized list value.
     *
     * @param property the list property
     * @param values   values to normalize and store
     */
    default void putList( PDFCProperty<?> property, Collection<String> values ) {
        // Entries are trimmed, matched against the valid values and de-duplicated before storing.
        // A null or empty collection stores an empty string.
        PDFCPropertiesHelper.requireListProperty( property );
        putValue( property, PDFCPropertiesHelper.toListValue( property, values ) );
    }

    /**
     * Stores a normalized list value.
     *
     * @param <T>      the property type
     * @param property the list property
     * @param values   values to normalize and store
     */
    @SuppressWarnings("unchecked")
    default <T> void putList( PDFCProperty<T> property, T... values ) {
        PDFCPropertiesHelper.requireListProperty( property );
        List<String> list = new ArrayList<>();
        // A null array stores an empty list. Null elements are dropped, and every other element
        // goes in through its toString().
        if( values != null ) {
            for( Object object : values ) {
                if( object != null ) {
                    list.add( object.toString() );
                }
            }
        }
        putValue( property, PDFCPropertiesHelper.toListValue( property, list ) );
    }

    /**
     * Checks if a list contains the given value case-insensitive.
     *
     * @param property must be a list property
     * @param key value to search for
     * @return true if list contains
     */
    default boolean containsListValue( PDFCProperty<?> property, String key ) {
        PDFCPropertiesHelper.requireListProperty( property );
        // A null key is never contained.
        if( key == null ) {
            return false;
        }
        for( String current : getList( property ) ) {
            // Stored entries are already trimmed by normalization, so only the key needs trimming.
            // The comparison ignores case, so " ENG " matches a stored "eng".
            if( current.equalsIgnoreCase( key.trim() ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds one valid entry to a list property and stores the normalized result.
     *
     * @param property the list property
     * @param key      the entry to add
     * @return true if the entry was added
     */
    default boolean addListValue( PDFCProperty<?> property, String key ) {
        PDFCPropertiesHelper.requireListProperty( property );
        // Null, blank or non-valid entries are refused. The contains check makes an existing entry
        // return false; putList alone would silently drop the duplicate but still report true.
        if( !PDFCPropertiesHelper.isValidListEntry( property, key ) || containsListValue( property, key ) ) {
            return false;
        }
        List<String> list = getList( property );
        // The raw key is appended here. putList then trims it and replaces it with the matching
        // valid value's spelling. The default getList builds a new list, so the profile is
        // unchanged until putList runs.
        list.add( key );
        putList( property, list );
        return true;
    }

    /**
     * Removes one entry from a list property and stores the normalized result.
     *
     * @param property the list property
     * @param key      the entry to remove
     * @return true if the entry was removed
     */
    default boolean removeListValue( PDFCProperty<?> property, String key ) {
        PDFCPropertiesHelper.requireListProperty( property );
        if( key == null ) {
            return false;
        }
        List<String> list = getList( property );
        // Removes every case-insensitive match of the trimmed key, not just the first.
        boolean removed = list.removeIf( current -> current.equalsIgnoreCase( key.trim() ) );
        // The profile is written back only when something was removed, so a miss leaves the stored
        // raw string as it was.
        if( removed ) {
            putList( property, list );
        }
        return removed;
    }

    /**
     * Returns the value of the property, adjusted depending on property type and number format.
     *
     * @param profileKey the name of the property to get
     * @return the value
     * @see #getString(PDFCProperty)
     */
    public Object getObject( String profileKey );

    /**
     * Returns the string value of the property.
     *
     * <br>If the value is not set the default value is returned.
     *
     * @param profileKey the name of the property to get
     * @return the string that represents the value
     * @see #putValue(String, String)
     */
    public String getString( String profileKey );

    /**
     * Returns the int value of the property.
     *
     * <br>If the value is not set the default value is returned.
     *
     * @param profileKey the name of the property to get
     * @return the int value of the property
     * @see #putValue(String, String)
     */
    public int getInt( String profileKey );

    /**
     * Returns the double value of the property.
     *
     * <br>If the value is not set the default value is returned.
     *
     * @param profileKey the name of the property to get
     * @return the double value
     * @see #putValue(String, String)
     */
    public double getDouble( String profileKey );

    /**
     * Returns the boolean value of the property.
     *
     * <br>If the value is not set the default value is returned.
     *
     * @param profileKey the name of the property to get
     * @return the boolean value
     * @see #putValue(String, String)
     */
    public boolean getBool( String profileKey );
    
    /**
     * Stores the property with the given value into this properties.
     *
     * @param profileKey the name of the property to store
     * @param value the value to store
     */
    public void putValue( String profileKey, String value );

    /**
     * Stores the given properties.
     * 
     * @param properties the properties to set
     */
    public void putValues( Properties properties );

}
