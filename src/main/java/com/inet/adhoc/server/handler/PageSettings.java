package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.PasswordData;
import com.inet.report.Element;

import java.util.HashMap;

/**
 * Generic page settings for pages that show a tree of elements.
 */
public class PageSettings
{
	/** The hashmap of formulas or groups. */
	private HashMap<String, Element> elements;
	/** The name of the element. */
	private String name;
    /** The field names. */
    private String[] names;
    /** The field index. */
    private int[] indexes;
    /** The formula data. */
    private Object[][] data;
    /** The password. */
    private PasswordData password;

    /**
     * Sets the hashmap of formulas and groups.
     * @param elements elements
     */
    public void setElements( HashMap<String, Element> elements )
    {
        // The map is stored as given, not copied, so the caller's later changes to it show here.
        this.elements = elements;
    }

    /**
     * Gets the hashmap of formulas and groups.
     * @return the hashMap
     */
	public HashMap<String, Element> getElements()
	{
		// Null until setElements is called.
		return elements;
	}

	/**
     * Sets the name of the tree element.
     * @param name the name of the element
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * Gets the name of the tree element.
     * @return the name.
     */
	public String getName()
	{
		// Null until setName is called.
		return name;
	}

    /**
     * Sets the field names.
     * @param names field names
     */
    public void setNames( String[] names )
    {
        // The array is stored as given. It is presumably used together with the indexes array, but
        // its length is not checked against it.
        this.names = names;
    }

    /**
     * Gets the names of the fields
     * @return the fieldnames.
     */
    public String[] getNames()
    {
        return names;
    }

    /**
     * Sets the fields indexes
     * @param indexes the field indexes
     */
    public void setIndexes( int[] indexes )
    {
        // The array is stored as given and not copied.
        this.indexes = indexes;
    }

    /**
     * Gets the field indexes.
     * @return the fieldindexes
     */
    public int[] getIndexes()
    {
        return indexes;
    }

    /**
     * Sets the formula data.
     * @param data the formula data
     */
    public void setData( Object[][] data )
    {
        // The outer and inner arrays are stored as given, so the caller can still change their
        // contents.
        this.data = data;
    }

    /**
     * Gets the formula data
     * @return the formula data.
     */
    public Object[][] getData()
    {
        return data;
    }

    /**
     * Gets the current password data.
     * @return the password data
     */
	public PasswordData getPassword()
	{
		return password;
	}

	/**
     * Sets the current password data.
     * @param password the password data.
     */
	public void setPassword( PasswordData password )
	{
		// The reference is stored as given and can be null.
		this.password = password;
	}
}
