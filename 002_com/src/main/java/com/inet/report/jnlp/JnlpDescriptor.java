/*
 * Collects the parts of a JNLP file and writes them out in toXml. The output has an information
 * block with title, vendor and icons, an optional security block of raw lines, and a resources
 * block listing resources before properties. It ends with either an application-desc with escaped
 * arguments or an empty component-desc. The servlet sets codebase, icons, properties and arguments
 * just before each toXml call. toXml clears properties afterwards, so they must be set again
 * before the next call.
 */
package com.inet.report.jnlp;

import java.util.ArrayList;
import java.util.List;

/**
 * A container class for a jnlp xml file which builds the xml file content.
 *
 */
public class JnlpDescriptor {
	/**
	 * Has no setter, so the vendor element is written on every call.
	 */
	private String vendor = "i-net software";
	private final String title;
	private String codebase;
	private List<JnlpResource> resources = new ArrayList<JnlpResource>();
	/**
	 * Stays null until setProperties; toXml treats null and empty alike and resets it to null at
	 * the end.
	 */
	private List<JnlpProperty> properties;
	private List<String> securityEntries = new ArrayList<String>();
	private ApplicationDescriptor applicationDescriptor;
	private String[] icons;

	public JnlpDescriptor( String title )
	{
		this.title = title;
	}

	public void setCodebase( String codebase )
	{
		this.codebase = codebase;
	}

	/**
	 * Add all icons to the xml.
	 * @param icons the hrefs of the icons
	 */
	public void setIcons(String... icons )
	{
		this.icons = icons;
	}

	/**
	 * Add a new line below the XML <security> tag.
	 */
	public void addSecurityEntry( String entry )
	{
		securityEntries.add( entry );
	}

	/**
	 * Add a resource. For example a jar.
	 */
	public void addResource( JnlpResource resource )
	{
		resources.add( resource );
	}

	public void setProperties( List<JnlpProperty> properties )
	{
		this.properties = properties;
	}

	public void setApplicationDescriptor( ApplicationDescriptor applicationDescriptor )
	{
		this.applicationDescriptor = applicationDescriptor;
	}

	public ApplicationDescriptor getApplicationDescriptor()
	{
		return applicationDescriptor;
	}

	/**
	 * session is passed unchanged to each resource's toJnlpXml; the resources element is written
	 * only when there is at least one resource or property.
	 */
	public String toXml( String session )
	{
		StringBuilder xml = new StringBuilder();
		xml.append( "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" );
		xml.append( "<jnlp codebase=\"" );
		if( codebase != null )
		{
			xml.append( codebase );
		}
		xml.append( "\">\n" );
		xml.append( "\t<information>\n" );
		{
			if( title != null )
			{
				xml.append( "\t\t<title>" ).append( title ).append( "</title>\n" );
			}
			if( vendor != null )
			{
				xml.append( "\t\t<vendor>" ).append( vendor ).append( "</vendor>\n" );
			}
			if( icons != null )
			{
				for( String icon : icons )
				{
					xml.append( "\t\t<icon " ).append( "href=\"" ).append( icon ).append( "\" " ).append( "/>\n" );
				}
			}
		}
		xml.append( "\t</information>\n" );
		if( securityEntries.size() > 0 )
		{
			xml.append( "\t<security>\n" );
			for( String entry : securityEntries )
			{
				xml.append( "\t\t" ).append( entry ).append( "\n" );
			}
			xml.append( "\t</security>\n" );
		}
		if( resources.size() > 0 || properties != null && properties.size() > 0 )
		{
			xml.append( "\t<resources>\n" );
			if( resources.size() > 0 )
			{
				for( JnlpResource resource : resources )
				{
					xml.append( "\t\t" ).append( resource.toJnlpXml(session) ).append( "\n" );
				}
			}
			if( properties != null && properties.size() > 0 )
			{
				for( JnlpResource resource : properties )
				{
					xml.append( "\t\t" ).append( resource.toJnlpXml(session) ).append( "\n" );
				}
			}
			xml.append( "\t</resources>\n" );
		}
		// Without an application descriptor the file declares a component-desc instead.
		if( applicationDescriptor != null )
		{
			xml.append( "\t<application-desc main-class=\"" ).append( applicationDescriptor.getMainClass() ).append( "\">\n" );
			List<String> arguments = applicationDescriptor.getArguments();
			if( arguments.size() > 0 )
			{
				for( String argument : arguments )
				{
					xml.append( "\t\t<argument>" ).append( escapeXml( argument ) ).append( "</argument>\n" );
				}
			}
			xml.append( "\t</application-desc>\n" );
		}
		else
		{
			xml.append( "\t<component-desc/>\n" );
		}
		xml.append( "</jnlp>\n" );
		// Properties set for one call are therefore not written by a later call unless set again.
		properties = null;
		return xml.toString();
	}

	/**
	 * Escapes the characters that have a special meaning in XML text.
	 */
	private static String escapeXml( String text )
	{
		// Replaces &, < and > for text inside argument elements; & goes first so the entities
		// added for the others are not escaped twice.
		if( text == null )
		{
			return null;
		}
		return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
	}
}
