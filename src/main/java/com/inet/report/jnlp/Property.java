package com.inet.report.jnlp;

/**
 * A system property that Java Web Start sets for the started application: the property tag in the resources of a
 * JNLP file.
 */
public class Property implements JnlpResource {

    private final String name;

    private final String value;

    /**
     * Create a property.
     *
     * @param name the name of the system property
     * @param value the value
     */
    public Property( String name, String value ) {
        this.name = name;
        this.value = value;
    }

    /**
     * @return the name of the system property
     */
    public String getName() {
        return name;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    @Override
    public String renderResourceTag( String sessionData ) {
        return "<property name=\"" + escapeXml( name ) + "\" value=\"" + escapeXml( value ) + "\"/>";
    }

    /**
     * Escape a value for an XML attribute.
     *
     * @param str the value, can be null
     * @return the escaped value, empty for null
     */
    private static String escapeXml( String str ) {
        if( str == null ) {
            return "";
        }
        StringBuilder sb = new StringBuilder( str.length() );
        for( int i = 0; i < str.length(); i++ ) {
            char c = str.charAt( i );
            switch( c ) {
                case '&':
                    sb.append( "&amp;" );
                    break;
                case '<':
                    sb.append( "&lt;" );
                    break;
                case '>':
                    sb.append( "&gt;" );
                    break;
                case '"':
                    sb.append( "&quot;" );
                    break;
                case '\'':
                    sb.append( "&apos;" );
                    break;
                default:
                    sb.append( c );
            }
        }
        return sb.toString();
    }
}
