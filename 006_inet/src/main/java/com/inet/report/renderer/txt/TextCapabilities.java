/*
 * Describes what the plain-text renderer can do: it supports no images, transparency, printing or
 * embedded fonts, and offers one text font built from configuration. That font is reused for every
 * font request, built from the configured name (falling back to MONOSPACED) and the converted
 * configured size, and wrapped in full-width metrics.
 */
package com.inet.report.renderer.txt;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.font.cache.FontCache;
import com.inet.font.layout.AbstractFontLayout;
import com.inet.report.layout.FullWidthFontMetrics;
import com.inet.report.renderer.doc.DefaultRendererCapabilities;
import com.inet.report.renderer.doc.DocCapabilities;
import com.inet.report.renderer.doc.TextFont;

import javax.annotation.Nonnull;

/**
 * Capabilities of the text renderer.
 */
public class TextCapabilities extends DefaultRendererCapabilities
{

	private static final ConfigValue<String> fontNameConfig = new ConfigValue<String>( ConfigKey.TXT_FONTNAME );
	private static final ConfigValue<Number> fontSizeConfig = new ConfigValue<Number>( ConfigKey.TXT_FONTSIZE )
	{
		// Scales the configured value by 15 and rounds, with a floor of 45: a value of 4 gives 60,
		// and 2 gives 30, which is raised to 45.
		@Override
		@SuppressWarnings("boxing")
		protected Number convert( @Nonnull String strValue ) throws IllegalArgumentException
		{
			int vs = (int)Math.round( super.convert( strValue ).doubleValue() * 15 );
			if ( vs < 45 )
			{
				vs = 45;
			}
			return vs;
		}
	};

	
	/**
	 * Built on the first getFont call and cached for this instance; being transient, it is rebuilt
	 * lazily after deserialization.
	 */
	private transient FullWidthFontMetrics textFont;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canDrawImages()
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getScaledSize( int size, boolean horizontEl )
	{
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isPrinting()
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean supportsTransparency()
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TextFont getFont( String fontName, int style, int points, String color )
	{
		// Every argument is ignored and the same font is returned for any request, so
		// configuration changes after the first call are not seen by this instance.
		if ( textFont == null )
		{
			String fName = fontNameConfig.get();
			// A missing or empty configured name falls back to MONOSPACED.
			if ( fName == null || fName.length() == 0 )
			{
				fName = "MONOSPACED";
			}
			int sz = fontSizeConfig.get().intValue();
			
			AbstractFontLayout fl = null;
			fl = FontCache.getInstance().getFontProvider().getFontLayout( fName, 0, sz, false );
			textFont = new FullWidthFontMetrics( fl );
		}
		return TextFont.wrap( textFont );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DocCapabilities.RenderMode getRenderMode()
	{
		return DocCapabilities.RenderMode.Text;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isFontEmbedded() {
		return false;
	}

}
