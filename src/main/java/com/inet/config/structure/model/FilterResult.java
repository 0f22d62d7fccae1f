/*
 * Records where a filter match sits in the configuration tree: a category, then optionally a
 * property group and a property, each as a key plus a label. The constructor fills the category
 * level, and setPropertyGroup and setProperty fill the deeper levels, leaving unset levels null.
 * equals and hashCode compare all six fields, so two results for the same location count as
 * duplicates in hash-based collections.
 */
package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import java.util.Objects;

@JsonData
public class FilterResult
{

    private String categoryKey;

    private String categoryLabel;

    private String propertyGroupKey;

    private String propertyGroupLabel;

    private String propertyKey;

    private String propertyLabel;

    /**
     * Leaves every field null until the setters run, and the category has no setter.
     */
    public FilterResult()
    {
    }

    /**
     * @param categoryKey    the categoryKey
     * @param categoryLabel  the category label
     */
    public FilterResult( String categoryKey, String categoryLabel )
    {
        super();
        this.categoryKey = categoryKey;
        this.categoryLabel = categoryLabel;
    }

    /**
     * @param propertyGroupKey   the propertyGroup key
     * @param propertyGroupLabel the propertyGroupLabel
     */
    public void setPropertyGroup( String propertyGroupKey, String propertyGroupLabel )
    {
        // Overwrites any group set before, and nothing checks that a category was set first.
        this.propertyGroupKey = propertyGroupKey;
        this.propertyGroupLabel = propertyGroupLabel;
    }

    /**
     * set the property name (configProperty)
     *
     * @param propertyKey   the property key
     * @param propertyLabel the property label
     */
    public void setProperty( String propertyKey, String propertyLabel )
    {
        this.propertyKey = propertyKey;
        this.propertyLabel = propertyLabel;
    }

    public String getCategoryKey()
    {
        return categoryKey;
    }

    public String getCategoryLabel()
    {
        return categoryLabel;
    }

    public String getPropertyGroupKey()
    {
        return propertyGroupKey;
    }

    public String getPropertyGroupLabel()
    {
        return propertyGroupLabel;
    }

    public String getPropertyKey()
    {
        return propertyKey;
    }

    public String getPropertyLabel()
    {
        return propertyLabel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        // hashCode below uses the same fields, so equal results land in the same hash bucket.
        if( !( obj instanceof FilterResult ) )
        {
            // This also covers null, since instanceof is false for it, while subclasses of
            // FilterResult pass the check.
            return false;
        }
        FilterResult other = (FilterResult)obj;
        // Null fields compare equal to null, so a category-only result equals another
        // category-only result with the same key and label.
        return Objects.equals( categoryKey, other.categoryKey ) && //
            Objects.equals( categoryLabel, other.categoryLabel ) && //
            Objects.equals( propertyGroupKey, other.propertyGroupKey ) && //
            Objects.equals( propertyGroupLabel, other.propertyGroupLabel ) && //
            Objects.equals( propertyKey, other.propertyKey ) && //
            Objects.equals( propertyLabel, other.propertyLabel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Objects.hash accepts null fields, so partly filled results still get a stable code.
        return Objects.hash( categoryKey, categoryLabel, propertyGroupKey, propertyGroupLabel, propertyKey, propertyLabel );
    }

}
