package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;

/**
 * This is the java type representation of a summaryentry.
 * Implementing this interface it is possible to provide custom data.
 *
 */
@InternalApi
public interface TakeoutDataEntry
{
    /**
     * The type decides how the array from getData() is to be displayed.
     */
    public enum TakeoutDataType
    {
        text, // the data is displayed as text in one line
        /**
         * For zip entries the data holds base64 text rather than readable lines.
         */
        zip, // the data is in base64-encoded zip file
        image, // the data is an image url
        url, // the data is a hyperlink
        tableheader; // the data is displayed inside a table head cell and bold
    }

    /**
     * @return the label of this data entry
     */
    String getLabel();

    /**
     * @return the data like text as a string array where every entry presents a line
     */
    Object[] getData();

    /**
     * @return the {@link TakeoutDataType} associated with this entry
     */
    TakeoutDataType getType();

    /**
     * @return the priority
     */
    int getPriority();

}
