package com.inet.report.jnlp;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract jnlp file class that represents the contents of a jnlp file. Fill the instance with the JnlpElement
 * and set a main class then create a jnlp file using {@link #toXml(String)}.
 */
public class JnlpDescriptor
{
    private String vendor = "Acme Corp";
    private final String title;
    private String codebase;
    private List<JnlpElement> resources = new ArrayList<JnlpElement>();
    private List<PropertyElement> properties;
    private List<String> securityEntries = new ArrayList<String>();
    private ApplicationDescriptor application;
    private String iconHref;

    /**
     * Creates a new instance.
     * @param title the title of the application for the jnlp title section.
     */
    public JnlpDescriptor( String title )
    {
        this.title = title;
    }

    /** "Codebase" attribute of the jnlp element.
     * @param codebase the value for the codebase.
     */
    public void setCodebase( String codebase )
    {
        this.codebase = codebase;
    }

    /** Sets the href of the icon resource for the application.
     * @param iconHref the href.
     */
    public void setIconHref( String iconHref )
    {
        this.iconHref = iconHref;
    }

    /** Adds an xml fragment to be inserted in the security section of the jnlp file.
     * @param securityEntry the xml of the security entry
     */
    public void addSecurityEntry( String securityEntry )
    {
        securityEntries.add( securityEntry );
    }

    /**
     * Adds a resources entry like j2se or "jar" elements.
     * @param element the element to add.
     */
    public void addResource( JnlpElement element )
    {
        resources.add( element );
    }

    /**
     * Adds a list of "property" elements to the resources section.
     * @param properties the entries to add.
     */
    public void setProperties( List<PropertyElement> properties )
    {
        this.properties = properties;
    }

    /**
     * Set the main class for the application.
     * @param application the main class.
     */
    public void setApplication( ApplicationDescriptor application )
    {
        this.application = application;
    }

    /**
     * @return the application set before for the jnlp file or null if a component was set.
     */
    public ApplicationDescriptor getApplication()
    {
        return application;
    }

    /**
     * Form a complete jnlp file and return it as string.
     * @param sessionExt session extension in the href elements
     * @return the complete jnlp file as string.
     */
    public String toXml( String sessionExt )
    {
        StringBuilder result = new StringBuilder();
        result.append( "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" );
        result.append( "<jnlp codebase=\"" );
        if( codebase != null )
        {
            result.append( codebase );
        }
        result.append( "\">\n" );
        result.append( "\t<information>\n" );
        if( title != null )
        {
            result.append( "\t\t<title>" ).append( title ).append( "</title>\n" );
        }
        if( vendor != null )
        {
            result.append( "\t\t<vendor>" ).append( vendor ).append( "</vendor>\n" );
        }
        if( iconHref != null )
        {
            result.append( "\t\t<icon " );
            result.append( "href=\"" ).append( iconHref ).append( "\" " );
            result.append( "/>\n" );
        }
        result.append( "\t</information>\n" );
        if( securityEntries.size() > 0 )
        {
            result.append( "\t<security>\n" );
            for( String securityEntry : securityEntries )
            {
                result.append( "\t\t" ).append( securityEntry ).append( "\n" );
            }
            result.append( "\t</security>\n" );
        }
        if( resources.size() > 0 || ( properties != null && properties.size() > 0 ) )
        {
            result.append( "\t<resources>\n" );
            if( resources.size() > 0 )
            {
                for( JnlpElement resource : resources )
                {
                    result.append( "\t\t" ).append( resource.toXml( sessionExt ) ).append( "\n" );
                }
            }
            if( properties != null && properties.size() > 0 )
            {
                for( PropertyElement property : properties )
                {
                    result.append( "\t\t" ).append( property.toXml( sessionExt ) ).append( "\n" );
                }
            }
            result.append( "\t</resources>\n" );
        }
        if( application != null )
        {
            result.append( "\t<application-desc main-class=\"" ).append( application.getMainClass() ).append( "\">\n" );
            List<String> arguments = application.getArguments();
            if( arguments.size() > 0 )
            {
                for( String argument : arguments )
                {
                    result.append( "\t\t<argument>" ).append( escapeXml( argument ) ).append( "</argument>\n" );
                }
            }
            result.append( "\t</application-desc>\n" );
        }
        else
        {
            result.append( "\t<component-desc/>\n" );
        }
        result.append( "</jnlp>\n" );
        properties = null;
        return result.toString();
    }

    /**
     * Escapes the XML special characters of a text taken from the request.
     * @param text the text, can be null
     * @return the escaped text or null
     */
    private static String escapeXml( String text )
    {
        if( text == null )
        {
            return null;
        }
        return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
    }
}
