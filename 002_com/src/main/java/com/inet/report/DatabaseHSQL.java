/*
 * For HSQL, a table whose raw type is 3 keeps a non-blank origin name as its column name; every
 * other case uses the base class naming.
 */
package com.inet.report;

public class DatabaseHSQL extends Database {

    /**
     * Change the exceptional behaviour of HSQL Datbase.
     *
     * {@inheritDoc}
     */
    @Override
    protected String getColumnName(String ownerName, String originName, int rawDataType, TableSource forTable,
            int index) {
        if (forTable.getRawType() == 3 && (originName != null && originName.trim().length() > 0)) {
            return originName;
        }
        return super.getColumnName(ownerName, originName, rawDataType, forTable, index);
    }
}
