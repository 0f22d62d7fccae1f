package com.inet.report;

/**
 * Datenbankzugriff für MS Access.
 */
public class DatabaseAccess extends Database {

    /**
     * Initialisiert ein Datenbank Object
     */
    public DatabaseAccess() {
        configuration.setAliasToken( "AS", false );
    }

    /**
     * Ist extra Quoting notwendig.
     *
     * @param name Name
     * @return True bei exta Quoting
     */
    @Override
    protected boolean needQuote( String name ) {
        // A name starting with a digit is always quoted. An empty name throws
        // StringIndexOutOfBoundsException here.
        switch( name.charAt( 0 ) ) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return true;
            default:
                return super.needQuote( name );
        }
    }


    /**
     * Parse Table name
     *
     * @param name Name
     * @return Array
     */
    @Override
    protected String[] parseSourceName( String name ) {
        String[] result = super.parseSourceName( name );
        // Index 1 of the parsed name is always null here, whatever the superclass parsed.
        result[1] = null;
        return result;
    }


    /**
     * Konvertiert ausdruck nach String.
     *
     * @param value Ausdruck darzustellen
     * @return Den ausdruck
     */
    @Override
    public String convertToString( String value ) {
        return "Cstr(" + value + ")";
    }


    /**
     * Konvertiert ausdruck nach Zahl.
     *
     * @param value Ausdruck darzustellen
     * @return Den ausdruck
     */
    @Override
    public String convertToInt( String value ) {
        return "int( " + value + ")";
    }


    /**
     * Konvertiert Ausdruck nach einem Double.
     *
     * @param value Ausdruck darzustellen
     * @return Den ausdruck
     */
    @Override
    public String convertToDouble( String value ) {
        return "Cdbl( " + value + ")";
    }


    /**
     * Konvertiert einen Ausdruck nach Datum.
     *
     * @param day   Ausdruck darzustellen
     * @param month Ausdruck darzustellen
     * @param year  Ausdruck darzustellen
     * @return Den ausdruck
     */
    @Override
    public String convertToDate( String day, String month, String year ) {
        // The date string is built in day/month/year order, for example
        // Cvdate(Cstr(d)+'/'+Cstr(m)+'/'+Cstr(y)).
        return "Cvdate(Cstr(" + day + ")+'/'+Cstr(" + month + ")+'/'+Cstr(" + year + "))";
    }


    /**
     * Gibt den Ausdruck als Zeit zurueck.
     *
     * @param hour   Ausdruck darzustellen
     * @param minute Ausdruck darzustellen
     * @param second Ausdruck darzustellen
     * @return Den ausdruck
     */
    @Override
    public String convertToTime( String hour, String minute, String second ) {
        return "Cvdate(Cstr(" + hour + ")+':'+Cstr(" + minute + ")+':'+Cstr(" + second + "))";
    }


    /**
     * Konvertiert einen String nach Time.
     *
     * @param value Ausdruck darzustellen
     * @return Den ausdruck
     * @throws ReportException immer, da nicht unterstützt
     */
    @Override
    public String convertToTime( String value ) throws ReportException {
        // Converting a single string to a time is never supported for this database.
        throw new ReportException( "Not Executable on Database.", 150 );
    }


    /**
     * Konvertiert einen Ausdruck nach TimesTamp
     *
     * @param year   Ausdruck darzustellen
     * @param month  Ausdruck darzustellen
     * @param day    Ausdruck darzustellen
     * @param hour   Ausdruck darzustellen
     * @param minute Ausdruck darzustellen
     * @param second Ausdruck darzustellen
     * @return Den ausdruck
     */
    @Override
    public String convertToTimeStamp( String year, String month, String day, String hour, String minute, String second ) {
        // Parts are joined as year/month/day with a time part. convertToDate instead uses
        // day/month/year order.
        return "Cvdate(Cstr(" + year + ")+'/'+Cstr(" + month + ")+'/'+Cstr(" + day + ")+ ' ' + Cstr(" + hour + ")+':'+Cstr(" + minute + ")+':'+Cstr(" + second + "))";
    }


    /**
     * Die Maximale länge des Alias wird zurückgegeben.
     *
     * @return Maximale Länge
     */
    @Override
    public int getMaxAliasNameLength() {
        return 256;
    }
}
