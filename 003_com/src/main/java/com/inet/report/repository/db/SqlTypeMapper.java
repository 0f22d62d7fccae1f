package com.inet.report.repository.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A type name mapper for database independent types.
 */
public class SqlTypeMapper {

    private HashMap<String, String> typeNames = new HashMap<String, String>();

    /**
     * Create a new mapper and read the type informations from a database.
     *
     * @param connection a database connection
     * @throws SQLException if a error occurs
     */
    public SqlTypeMapper(Connection connection) throws SQLException {
        loadTypeNames(connection);
    }

    /**
     * Load the database type names for the needed database types.
     * @param connection the database connection
     */
    private void loadTypeNames(Connection connection) throws SQLException {
        ResultSet typeInfo = connection.getMetaData().getTypeInfo();
        while (typeInfo.next()) {
            String type = typeInfo.getString(1);
            int jdbcType = typeInfo.getShort(2);
            // Auto-increment types are skipped so identity columns are never chosen as the plain
            // type for a kind.
            boolean autoIncrement = typeInfo.getBoolean(12);
            if (autoIncrement) {
                continue;
            }
            if (type == null) {
                // no type name
                continue;
            }
            switch (jdbcType) {
                case Types.VARBINARY:
                    // Once a type literally named VARBINARY is found it is kept; otherwise the
                    // last reported binary type wins.
                    if (!"VARBINARY".equalsIgnoreCase(typeNames.get("VARBINARY"))) {
                        //default is last loaded
                        typeNames.put("VARBINARY", type);
                    }
                    break;
                case Types.BINARY:
                    // A BINARY type named BYTEA serves for both long and short binary columns.
                    if (type.toUpperCase().equals("BYTEA")) {
                        typeNames.put("LONGVARBINARY", type);
                        typeNames.put("VARBINARY", type);
                    }
                    break;
                case Types.LONGVARBINARY:
                    typeNames.put("LONGVARBINARY", type);
                    break;
                case Types.INTEGER:
                    // Same rule as for VARBINARY: a type named INT is preferred, otherwise the
                    // last one reported is used.
                    if (!"INT".equalsIgnoreCase(typeNames.get("INT"))) {
                        //default is last loaded
                        typeNames.put("INT", type);
                    }
                    break;
                case Types.SMALLINT:
                    typeNames.put("SMALLINT", type);
                    break;
                case Types.TINYINT:
                    typeNames.put("TINYINT", type);
                    break;
                case Types.TIMESTAMP:
                    typeNames.put("TIMESTAMP", type);
                    break;
                case 11:
                    // a DATETIME type reported with type code 11 is used as timestamp
                    if (type.toUpperCase().equals("DATETIME")) {
                        typeNames.put("TIMESTAMP", type);
                    }
                    break;
            }
        }
        typeInfo.close();
        if (!typeNames.containsKey("INT")) {
            typeNames.put("INT", "INT");
        }
        // TINYINT falls back to SMALLINT and then to INT, so it is always mapped after this block.
        if (!typeNames.containsKey("TINYINT")) {
            String name = typeNames.get("SMALLINT");
            if (name == null) {
                name = typeNames.get("INT");
            }
            typeNames.put("TINYINT", name);
        }
        if (!typeNames.containsKey("VARCHAR")) {
            typeNames.put("VARCHAR", "VARCHAR");
        }
        if (!typeNames.containsKey("LONGVARBINARY")) {
            typeNames.put("LONGVARBINARY", "LONGVARBINARY");
        }
        if (!typeNames.containsKey("TIMESTAMP")) {
            typeNames.put("TIMESTAMP", "TIMESTAMP");
        }

        // Binary columns declared as VARCHAR ... FOR BIT DATA need a dedicated form for the
        // 510-size column.
        boolean databaseSupportBitData = typeNames.containsKey("VARBINARY")
                && typeNames.get("VARBINARY").indexOf("BIT DATA") != -1; //$NON-NLS-1$ //$NON-NLS-2$

        String dbName = connection.getMetaData().getDatabaseProductName().toLowerCase();
        // Databases whose product name starts with mysql get TINYBLOB for the sized column and
        // MEDIUMBLOB for long binaries, overriding earlier picks.
        boolean noSizeForLongVarbinary = dbName.startsWith("mysql");

        boolean charByte = typeNames.containsKey("VARBINARY")
                && typeNames.get("VARBINARY").indexOf("VARCHAR() BYTE") != -1;

        boolean isBytea = typeNames.containsKey("VARBINARY") && typeNames.get("VARBINARY").equalsIgnoreCase("BYTEA");

        // by default the field is varbinary with a length of 510
        String length = (databaseSupportBitData ? "VARCHAR (510) FOR BIT DATA" : typeNames.get("VARBINARY") //$NON-NLS-1$ //$NON-NLS-2$
            + "(510)"); //$NON-NLS-1$

        if (noSizeForLongVarbinary) {
            length = "TINYBLOB";
            typeNames.put("LONGVARBINARY", "MEDIUMBLOB");
        }

        // The later checks override earlier ones, so a BYTEA mapping always yields plain BYTEA
        // without a size.
        if (charByte) {
            length = "VARCHAR(510) BYTE";
        }

        if (isBytea) {
            length = "BYTEA";
        }

        typeNames.put("VARBINARY510", length);
    }

    /**
     * Replace the keywords in the form $VARBINARY510$ with correct database types.
     *
     * @param sql an SQL query
     * @return the replaced SQL
     */
    public String resolveTypeNames(String sql) {
        // A key is any text between two dollar signs; unknown keys are replaced by the bare key,
        // e.g. $FOO$ becomes FOO.
        Pattern pattern = Pattern.compile("\\$[^\\$]+\\$");
        Matcher matcher = pattern.matcher(sql);
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        while (matcher.find()) {
            pos = matcher.end();
            String key = matcher.group().substring(1, matcher.group().length() - 1);
            // The mapped text is used as a replacement string, so a dollar sign or backslash
            // inside a type name would be treated specially by the matcher.
            matcher.appendReplacement(sb, typeNames.containsKey(key) ? typeNames.get(key) : key);
        }
        // Appends the text after the last match; with no match pos stays 0 and the whole input is
        // copied.
        sb.append(sql.substring(pos));
        return sb.toString();
    }

}
