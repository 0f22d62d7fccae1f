package com.inet.report.repository.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps the generic SQL types to DBMS specific ones.
 */
public class SqlTypeMapper {

    /**
     * The mapping from a generic type to a DBMS specific type.
     */
    private HashMap<String,String> typeNames = new HashMap<String,String>();

    /**
     * Create a new instance.
     *
     * @param connection from where the DBMS-Type information is requested.
     * @throws SQLException if information about the supported types can not be loaded.
     */
    public SqlTypeMapper(Connection connection) throws SQLException {
        loadTypeNames( connection );
    }

    /**
     * Load the DBMS specific names for some generic types. If a type is not supported use
     * the default names.
     *
     * The {@link #typeNames} structure map generic types to DBMS Specific types, e.g.
     * VARBINARY->BYTEA.
     *
     * @param connection from where the DBMS-Type information is requested.
     * @throws SQLException if information about the supported types can not be loaded
     * from the connection.
     */
    private void loadTypeNames(Connection connection) throws SQLException {
        String sVarBinaryType;
        DatabaseMetaData dbMetaData = connection.getMetaData();
        ResultSet rs = dbMetaData.getTypeInfo();
        while (rs.next()) {
            String type = rs.getString(1);
            short iSqlType = rs.getShort(2);
            boolean autoIncrement = rs.getBoolean(12);
            // Auto-increment variants are skipped so an identity type never becomes the plain INT
            // or SMALLINT mapping.
            if (autoIncrement || type == null) {
                continue;
            }
            switch (iSqlType) {
                // A BINARY type named BYTEA serves both binary mappings, and the later VARBINARY
                // branch will not overwrite it unless a type literally named VARBINARY turns up.
                case Types.BINARY:
                    if (type.toUpperCase().equals("BYTEA")) {
                        typeNames.put("LONGVARBINARY", type);
                        typeNames.put("VARBINARY", type);
                    }
                    break;
                case Types.VARBINARY:
                    // Once a type named VARBINARY is found it is kept; any other name is replaced
                    // by later VARBINARY rows.
                    if (!"VARBINARY".equalsIgnoreCase(typeNames.get("VARBINARY"))) {
                        typeNames.put("VARBINARY", type);
                    }
                    break;
                case Types.LONGVARBINARY:
                    typeNames.put("LONGVARBINARY", type);
                    break;
                case Types.TIMESTAMP:
                    typeNames.put("TIMESTAMP", type);
                    break;
                case Types.TINYINT:
                    typeNames.put("TINYINT", type);
                    break;
                case Types.SMALLINT:
                    typeNames.put("SMALLINT", type);
                    break;
                case Types.INTEGER:
                    // Same rule for INTEGER: a type named INT wins over any alias reported before
                    // or after it.
                    if (!"INT".equalsIgnoreCase(typeNames.get("INT"))) {
                        typeNames.put("INT", type);
                    }
                    break;
                case Types.TIME:
                    //We don't use a DB neutral TIME type
                    break;
                case Types.DATE:
                    //We don't use a DB neutral DATE type
                    break;
                // Column 2 holds 11 for a DATETIME type; only a type with that exact name replaces
                // the TIMESTAMP mapping.
                case 11: // a DATETIME type has to be mapped to a DB specific TIMESTAMP data type.
                    if (type.toUpperCase().equals("DATETIME")) {
                        typeNames.put("TIMESTAMP", type);
                    }
                    break;
            }
        }
        rs.close();
        // use the default names
        if (!typeNames.containsKey("INT")) {
            typeNames.put("INT", "INT");
        }
        // Without a TINYINT the next wider type is used, SMALLINT and then INT, which was set just
        // above so this is never null.
        if (!typeNames.containsKey("TINYINT")) {
            String sTinyInt = typeNames.get("SMALLINT");
            if (sTinyInt == null) {
                sTinyInt = typeNames.get("INT");
            }
            typeNames.put("TINYINT", sTinyInt);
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

        // The indexOf tests look for templates that place a size marker inside the type name, as
        // in "VARCHAR() FOR BIT DATA", where appending "(510)" would give an invalid type.
        boolean hasForBitAsSecondParameter = typeNames.containsKey("VARBINARY") && typeNames.get("VARBINARY").indexOf("BIT DATA") != -1;
        boolean mySQL = connection.getMetaData().getDatabaseProductName().toLowerCase().startsWith("mysql");
        boolean hasForByteAsSecondParameter = typeNames.containsKey("VARBINARY") && typeNames.get("VARBINARY").indexOf("VARCHAR() BYTE") != -1;
        boolean hasOtherTypeAsSecondParameter = typeNames.containsKey("VARBINARY") && typeNames.get("VARBINARY").equalsIgnoreCase("BYTEA");
        // When there is no VARBINARY mapping at all, this gives "null(510)", unless one of the
        // overrides below applies.
        sVarBinaryType = hasForBitAsSecondParameter ? "VARCHAR (510) FOR BIT DATA" : typeNames.get("VARBINARY") + "(510)";

        // The overrides run in this order, so BYTEA wins over the BYTE form, which wins over the
        // MySQL blob types.
        if (mySQL) {
            sVarBinaryType = "TINYBLOB";
            typeNames.put("LONGVARBINARY", "MEDIUMBLOB");
        }
        if (hasForByteAsSecondParameter) {
            sVarBinaryType = "VARCHAR(510) BYTE";
        }
        if (hasOtherTypeAsSecondParameter) {
            sVarBinaryType = "BYTEA";
        }
        typeNames.put("VARBINARY510", sVarBinaryType);
    }


    /**
     * Replaces $TYPE$ placeholders with DBMS specific types.
     * @param statement a SQL statement containing placeholders.
     * @return the SQL statement with replaced placeholders.
     */
    public String replacePlaceholders(String statement) {
        // A placeholder is any text between two dollar signs, for example $INT$; unknown names
        // lose only their dollar signs and are inserted as written.
        Matcher matcher = Pattern.compile("\\$[^\\$]+\\$").matcher(statement);
        StringBuffer buffer = new StringBuffer();
        int lastEnd = 0;
        while (matcher.find()) {
            lastEnd = matcher.end();
            String type = matcher.group().substring(1, matcher.group().length() - 1);
            if (typeNames.containsKey(type)) {
                type = typeNames.get(type);
            }
            // The type name is used as the replacement text, so a "$" or "\" inside a mapped name
            // would be read as a group reference.
            matcher.appendReplacement(buffer, type);
        }
        // appendReplacement has already copied everything up to the last match, so only the tail
        // after lastEnd remains to be added.
        buffer.append(statement.substring(lastEnd)); // fill in everything to the end
        return buffer.toString();
    }

}
