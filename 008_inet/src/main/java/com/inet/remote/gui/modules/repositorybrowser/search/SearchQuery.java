package com.inet.remote.gui.modules.repositorybrowser.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Search object which contains all settings of the search
 */
public class SearchQuery
{

    private List subQueries;

    private Map fieldValues;


    public SearchQuery()
    {
        this.subQueries = new ArrayList();
        this.fieldValues = new HashMap();
    }

    /**
     * @param searchQuery the search query which should be used in this query
     */
    public void addSubQuery( SearchQuery searchQuery )
    {
        subQueries.add(searchQuery);
    }

    /**
     * @param searchQuery the search query which should be removed from this query
     */
    public void removeSubQuery( SearchQuery searchQuery )
    {
        subQueries.remove(searchQuery);
    }

    /**
     * @return the sub queries of this query
     */
    public List getSubQueries()
    {
        return subQueries;
    }

    /**
     * @return all field restrictions with their values
     */
    public Map getFieldValues()
    {
        return fieldValues;
    }

    /**
     * define a field in which the value should be searched<br/>
     * the value is escaped automatically unless it is a range or a location
     * @param field the field for which a value should be entered
     * @param value the value
     */
    public void addField( String field, String value )
    {
        fieldValues.put(field, value);
    }

    /**
     * @return a query string based on the current values in this object
     */
    public String toQueryString()
    {
        StringBuffer ret = new StringBuffer();
        if( fieldValues.size() > 0 )
        {

            Iterator it = fieldValues.entrySet().iterator();
            while( it.hasNext() )
            {
                Map.Entry entry = (Map.Entry)it.next();
                if( ret.length() == 0 )
                {
                    ret.append("(");
                }
                else
                {
                    ret.append(" || ");
                }

                ret.append((String)entry.getKey()).append(":");

                String value = (String)entry.getValue();
                if( !value.startsWith("[") )
                {
                    // no range: open a group and escape the value unless it is a location
                    ret.append("(");
                    if( !"location".equals(entry.getKey()) )
                    {
                        value = value.toLowerCase().replaceAll("[\\\\+\\-\\!\\(\\)\\:\\^\\[\\]\\{\\}\\~]", "\\\\$0");
                    }
                }
                ret.append(value);
                if( !((String)entry.getValue()).startsWith("[") )
                {
                    // no range: close the group
                    ret.append(")");
                }
                if( value.equalsIgnoreCase("*") )
                {
                    ret.append("OR (*:* AND -").append((String)entry.getKey()).append(":*)");
                }
            }
            if( ret.length() > 0 )
            {
                ret.append(")");
            }
        }

        if( subQueries.size() > 0 )
        {
            Iterator it = subQueries.iterator();
            while( it.hasNext() )
            {
                SearchQuery sub = (SearchQuery)it.next();
                String subRet = sub.toQueryString();
                if( subRet.length() > 0 )
                {
                    if( ret.length() > 0 )
                    {
                        ret.append(" AND ");
                    }
                    ret.append(subRet);
                }
            }
        }

        return ret.toString();
    }

}
