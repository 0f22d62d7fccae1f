package com.inet.report;

/**
 * Database engine implementation for the Versant database.
 */
public class DatabaseVersant extends Database {

    private static final long serialVersionUID = -8848457970887703322L;

    /**
     * Modifies a SQL identifier.
     *
     * @param identifier The identifier to modify.
     * @param addQuotesToAll <code>true</code> to add quotation characters, <code>false</code> to not add quotation characters.
     * @return The modified identifier.
     * @see com.inet.report.Database#getSqlIdentifier(DatabaseTables, String, boolean)
     */
    @Override
    protected String getSqlIdentifier(DatabaseTables tables, String identifier, boolean addQuotesToAll) {
        String quote = configuration.getIdentifierQuoteString();
        if (quote == null || quote.length() == 0 || quote.equals(" ")) {// $NON-NLS$
            return identifier;
        }

        int i, j;
        int count = identifier.length();
        StringBuffer help;

        if (addQuotesToAll) {
          help = new StringBuffer(count + 2);
          help.append(quote).append(identifier).append(quote);
        }
        else {
            i = 0;
            j = 0;
            help = new StringBuffer(count * 2);
            
            // Same per-part quoting as PostgreSql: a.b becomes "a"."b", and a double dot is kept
            // bare between quoted parts.
            do {
                j = identifier.indexOf('.', i);
                help.append(quote);
                if (j != -1) {
                    help.append(identifier.substring(i, j));
                    help.append(quote);
                    if ((count > j + 1) && (identifier.charAt(j + 1) == '.')) {
                        help.append("..");
                        i = j + 2;
                        continue;
                    }
                    help.append('.');
                }
                else {
                    help.append(identifier.substring(i));
                    help.append(quote);
                }
                i = j + 1;
            } while (j != -1);
        }
        return help.toString();
    }

    /**
     * Modifies a SQL Alias identifier.
     *
     * @param identifier The identifier to modify.
     * @return The modified identifier.
     * @see com.inet.report.Database#getSqlIdentifier_Alias(DatabaseTables, String)
     */
    @Override
    public String getSqlIdentifier_Alias(DatabaseTables tables, String identifier) {
        // Aliases are quoted exactly like plain identifiers, part by part.
        return getSqlIdentifier(tables, identifier, false);
    }
}
