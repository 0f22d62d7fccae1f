package com.inet.report;

/**
 * Database engine implementation for the PostgreSql database.
 */
public class DatabasePostgreSql extends Database {

    private static final long serialVersionUID = -7321909556334306435L;

    /**
     * Creates a new <code>Database</code>.
     */
    public DatabasePostgreSql() {
        super();
        // Table aliases are written with the AS keyword.
        configuration.setAliasToken("AS", false);
    }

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
        // A null, empty or single-space quote string means the identifier is passed through
        // unchanged.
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
          i = 0; j = 0;
          help = new StringBuffer(count * 2);

          // Each dot-separated part is quoted on its own, e.g. with a double quote, a.b becomes
          // "a"."b". A double dot is kept bare, so a..b becomes "a".."b".
          do {
              j = identifier.indexOf('.', i);
              help.append(quote);
              if (j != -1) {
                  help.append(identifier.substring(i, j));
                  help.append(quote);
                  if ((count > j + 1) && (identifier.charAt(j + 1) == '.')) {
                     help.append("..");
                     // Skips both dots; the loop condition still sees the found index, so the loop
                     // goes on with the next part.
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
        String quote = configuration.getIdentifierQuoteString();
        if (quote == null || quote.length() == 0 || quote.equals(" ")) {// $NON-NLS$
            return identifier;
        }

        // Like getSqlIdentifier, but the first part is left unquoted. With a double quote, t.c.d
        // becomes t."c"."d", and a name without a dot is not quoted at all.
        int i = 0, j;
        int count = identifier.length();
        StringBuffer help;

        boolean first = true;
        i = 0;
        j = 0;
        help = new StringBuffer(count * 2);

        do {
            j = identifier.indexOf('.', i);
            if (!first) {
              help.append(quote);
            }
            if (j != -1) {
                help.append(identifier.substring(i, j));
                if (!first) {
                    help.append(quote);
                }
                else {
                	// Flips only after the first part has been written, so every later part is
                	// quoted.
                	first = false;
                }
                if ((count > j + 1) && (identifier.charAt(j + 1) == '.')) {
                    help.append("..");
                    i = j + 2;
                    continue;
                }
                help.append('.');
            }
            else {
                help.append(identifier.substring(i));
                if (!first) {
                	help.append(quote);
                }
            }
            i = j + 1;
        } while (j != -1);
        return help.toString();
    }

    /**
     * Gets the maximum number of characters in an alias name.
     *
     * @return The maximum length of the alias column names.
     * @see com.inet.report.Database#getMaxAliasNameLength()
     */
    @Override
    public int getMaxAliasNameLength() {
        // Longest alias name allowed for this engine.
        return 200;
    }

    /**
     * Performs a Database-specific Add Operator on the String.
     *
     * @return The Add operator.
     * @see com.inet.report.Database#getAddOp()
     */
    @Override
    public String getAddOp() {
        return "||";// $NON-NLS$
    }

    /**
     * Concatenate two SQL expressions.
     *
     * @param str1 String to concatenate with <code>str2</code>.
     * @param str2 String to concatenate with <code>str1</code>.
     * @return The SQL expressions.
     * @see com.inet.report.Database#sqlConcat(Object, Object)
     */
    @Override
    public String sqlConcat(Object str1, Object str2) {
        // Inline || concatenation is used as soon as either operand is a String; otherwise the
        // generic form is used.
        if (str1 instanceof String || str2 instanceof String) {
            return str1 + "||" + str2;// $NON-NLS$
        }
        return super.sqlConcat(str1, str2);
    }

    /**
     * Converts a Date to String representation.
     *
     * @param year The year for the new Date.
     * @param month The month for the new Date.
     * @param day The day for the new Date.
     * @return The modified String identifier.
     */
    @Override
    public String convertToDate(String year, String month, String day) {
        // The year, month and day expressions are joined with || and converted with to_date.
        return "to_date(" + year + "||'/'||" + month + "||'/'||" + day + ",'YYYY/mm/dd')";
    }

    /**
     * Converts a Time to String representation.
     *
     * @param hour The hours for the new Time.
     * @param minutes The minutes for the new Time.
     * @param seconds The seconds for the new Time.
     * @return The modified String identifier.
     */
    @Override
    public String convertToTime(String hour, String minutes, String seconds) {
        return "cast(" + hour + "||':'||" + minutes + "||':'||" + seconds + " as time)";
    }

    /**
     * Converts a Datetime to String representation.
     *
     * @param year The year for the new Datetime.
     * @param month The month for the new Datetime.
     * @param day The day for the new Datetime.
     * @param hour The hours for the new Datetime.
     * @param minutes The minutes for the new Datetime.
     * @param seconds The seconds for the new Datetime.
     * @return The modified String identifier.
     */
    @Override
    public String convertToTimeStamp(String year, String month, String day, String hour, String minutes, String seconds) {
        // Year, month and day are joined with slashes, and the time parts are joined with slashes
        // too, to match the format mask given as the second argument.
        return "to_timestamp(" + year + "||'/'||" + month + "||'/'||" + day + "|| ' ' || " + hour + "||'/'||" + minutes + "||'/'||" + seconds + ",'YYYY/mm/dd HH24/MI/SS')";
    }

    /**
     * Converts an String to String representation.
     *
     * @param str1 The string to modify.
     * @return The modified String identifier.
     * @throws ReportException
     */
    @Override
    public String convertToString(String str1) throws ReportException {
        return "convert(" + str1 + " using iso_8859_1_to_utf_8)";
    }

    /**
     * Converts an String to Integer representation.
     *
     * @param str1 The string to modify.
     * @return The modified String identifier.
     * @throws ReportException
     */
    @Override
    public String convertToInt(String str1) throws ReportException {
        // Integer and double conversion are not supported on this engine and always throw error
        // code 150.
        throw new ReportException("Not Executable on Database.", 150);
    }

    /**
      * Converts an String to Double representation.
      *
      * @param str1 The string to modify.
      * @return The modified String identifier.
      * @throws ReportException
      */
    @Override
    public String convertToDouble(String str1) throws ReportException {
        throw new ReportException("Not Executable on Database.", 150);// $NON-NLS$
    }

}
