package com.inet.pdfc.results.painter;

import com.inet.annotations.InternalApi;
import com.inet.cache.PersistenceKey;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.generator.message.AnnotationHighlight;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.rendercache.PageImageCache;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.LocationUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws highlights, typically rectangles of known modifications.
 *
 */
@InternalApi
public class HighlightPainter {

	/**
	 * Cache of resolved highlight colors keyed by highlight type; it must be emptied whenever the
	 * settings change, or stale colors keep being used.
	 */
	private Map<String, Color> colorsByType = new HashMap<>();

	private Settings settings;

	/**
	 * Creates a HighlightPainter
	 * 
	 * @param settings the Settings
	 */
	public HighlightPainter( final Settings settings )
	{
		this.settings = settings;
	}

	/**
	 * Sets the settings
	 * 
	 * @param settings the settings
	 */
	public void setSettings( Settings settings )
	{
		this.settings = settings;
		// The cached colors were resolved from the old settings, so they are dropped to be looked
		// up again.
		colorsByType.clear();
	}

	/**
	 * Clears the cached colors.
	 */
	public void clear()
	{
		colorsByType.clear();
	}

	/**
	 * Draws the highlights for a page.
	 * 
	 * @param g2 the Graphics2D
	 * @param scale the current scale for the zoom
	 * @param horizontalOffset the horizontal offset where the highlights should be drawn
	 * @param pageBounds the bounds of the page where highlights should be drawn
	 * @param highlights the list of highlights to draw
	 * @param pageImageCache the PageImageCache containing the result
	 * @param export the boolean value describing if the drawing is done in an export
	 * @param first a boolean value indicating whether the call comes from the left result-side
	 */
	public void drawHighlights( Graphics2D g2, double scale, int horizontalOffset, Rectangle pageBounds,
								List<HighlightData.Highlight> highlights, PageImageCache pageImageCache, boolean export, boolean first )
	{
		if( highlights != null && highlights.size() > 0 )
		{
			Shape originalClip = g2.getClip();
			// Works on a copy so clip, stroke, font and hints set below never leak into the
			// caller's graphics; the copy is disposed at the end.
			g2 = (Graphics2D)g2.create();

			/*
			 * The painter uses text to draw the descriptions of a
			 * highlight. This text is rendered with the font defined
			 * by Painter.labelFont scaled by scale factor.
			 */
			Font markerFont = Painter.labelFont;
			// Example: a 10pt label font at scale 1.5 becomes 15pt.
			markerFont = markerFont.deriveFont( (float)( markerFont.getSize2D() * scale ) );

			/*
			 * To improve the performance a map of string bounds is kept. With this map, the string bounds
			 * for String s are only calculated once. The string bounds are always determined for full size.
			 * In the case of a smaller graphics context, the font is shrinked and the bounds are than computed
			 * from the saved bounds.
			 */
			Map<String, Rectangle2D> stringBoundMap = new HashMap<>();

			g2.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
			g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );

			FontMetrics fm = g2.getFontMetrics( markerFont );
			// The scope selects the left or right document for the session while the highlights of
			// that side are painted, and is closed even if painting fails.
			try (PdfcSession.DocumentScope scope = PdfcSession.getSession().createScope( first );)
			{
				for( HighlightData.Highlight focalPoint : highlights )
				{
					if( focalPoint.isAnnotation() )
					{
						AnnotationHighlight ah = (AnnotationHighlight)focalPoint;
						// Annotations that are replies (non-negative IRT id) or hidden are not
						// painted on their own.
						if( ah.getIrtID() >= 0 || !ah.isVisible() )
						{
							continue;
						}
					}
					Rectangle rect = LocationUtils.scaleRect( scale, focalPoint );
					Rectangle rectHighlight = new Rectangle( pageBounds.x + rect.x + horizontalOffset, pageBounds.y + rect.y, rect.width, rect.height );
					if( originalClip != null )
					{
						// Each highlight is clipped to its own rectangle within the caller's clip;
						// highlights entirely outside the visible clip are skipped.
						Rectangle intersection = originalClip.getBounds().intersection( rectHighlight );
						if( intersection.width <= 0 || intersection.height <= 0 )
						{
							continue;
						}
						g2.setClip( intersection );
					}
					else
					{
						g2.setClip( rectHighlight );
					}

					String renderCacheKey = focalPoint.getRenderCacheKey();
					if( renderCacheKey != null )
					{
						// one of the cached page images such as an annotation
						AffineTransform originalAt = g2.getTransform();
						// Cached images are rendered in unscaled page coordinates, so the origin
						// moves to the highlight corner and the zoom is applied before rendering.
						g2.translate( rectHighlight.getX(), rectHighlight.getY() );
						g2.scale( scale, scale );
						Graphics2D g = (Graphics2D)g2.create();
						pageImageCache.renderPage( first, PersistenceKey.create( renderCacheKey, Boolean.valueOf( first ) ), g );
						g.dispose();
						// The transform is restored before the next highlight, which is positioned
						// in device coordinates.
						g2.setTransform( originalAt );
						continue;
					}

					switch( focalPoint.getAppearance() )
					{
						// No break here on purpose: a filled rectangle also gets the more opaque
						// outline of the RECTANGLE case.
						case FILLED_RECTANGLE :
							g2.setColor( withAlpha( resolveColor( focalPoint ), 100 ) );
							g2.fill( rectHighlight );
						case RECTANGLE :
							g2.setColor( withAlpha( resolveColor( focalPoint ), 160 ) );
							// Width and height are reduced by one so the outline stays inside the
							// clip set to rectHighlight.
							g2.drawRect( pageBounds.x + rect.x + horizontalOffset, pageBounds.y + rect.y, rect.width - 1, rect.height - 1 );
							break;
						case STRIKEOUT : {
							g2.setColor( resolveColor( focalPoint ) );
							g2.setStroke( new BasicStroke( (float)scale ) );
							g2.drawLine( (int)rectHighlight.getX(), (int)rectHighlight.getCenterY(), (int)rectHighlight.getMaxX(),
									(int)rectHighlight.getCenterY() );
							break;
						}
						case UNDERLINE : {
							g2.setColor( resolveColor( focalPoint ) );
							g2.setStroke( new BasicStroke( (float)scale ) );
							// The underline sits 4 pixels above the bottom edge so it stays inside
							// the clip.
							g2.drawLine( (int)rectHighlight.getX(), (int)rectHighlight.getMaxY() - 4, (int)rectHighlight.getMaxX(),
									(int)rectHighlight.getMaxY() - 4 );
							break;
						}
					}

					if( focalPoint.getCaption() != null && !focalPoint.isAnnotation() )
					{
						/*
						 * The description is only drawn for "normal" highlights
						 */
						g2.setColor( withAlpha( resolveColor( focalPoint ), 160 ) );
						Rectangle2D sb = stringBoundMap.get( focalPoint.getCaption() );
						if( sb == null )
						{
							sb = fm.getStringBounds( focalPoint.getCaption(), g2 );
							// The descent is removed from the height so the caption is placed by
							// its cap height; the frame is moved to the origin since only the size
							// is reused.
							sb.setFrame( 0, 0, sb.getWidth(), sb.getHeight() - fm.getDescent() );
							stringBoundMap.put( focalPoint.getCaption(), sb );
						}
						double sWidth = sb.getWidth();
						double sHeight = sb.getHeight();
						// if the description does not fit into the highlight, it is drawn with a smaller font
						if( rectHighlight.width < sWidth + 10 || rectHighlight.height < sHeight + 10 )
						{
							// Shrink factor so text plus a 5 pixel margin on each side fits.
							// Example: a 50 pixel wide rect and a 90 pixel caption give 50 / 100 =
							// 0.5.
							double scaleHeight = Math.min( rectHighlight.width / ( sWidth + 10 ),
									rectHighlight.height / ( sHeight + 10 ) );
							sHeight = sb.getHeight() * scaleHeight;
							float newFontSize = (float)( markerFont.getSize2D() * ( scaleHeight ) );

							if( newFontSize < 7 )
							{
								// Below 7pt the caption becomes unreadable, so the size is clamped
								// and the text may then overflow the clip.
								newFontSize = 7;
								sHeight = sb.getHeight() * 7 / markerFont.getSize2D();
							}

							double yStart = 5;
							if( rectHighlight.height < yStart + sHeight )
							{
								// Moves the caption up so its baseline stays inside the rect, but
								// never above 1 pixel from the top.
								yStart = Math.max( 1, rectHighlight.height - sHeight );
							}
							g2.setFont( markerFont.deriveFont( newFontSize ) );
							g2.drawString( focalPoint.getCaption(), rectHighlight.x + 5, (int)( rectHighlight.y + yStart + sHeight ) );

							// set the original font
							g2.setFont( markerFont );
						}
						else
						{
							// draws the description for the highlight
							g2.setFont( markerFont );
							g2.drawString( focalPoint.getCaption(), rectHighlight.x + 5, (int)( rectHighlight.y + 5 + sb.getHeight() ) );
						}
					}

					// draw the image of the highlight if it has any
					Image anchor = focalPoint.getImage();
					if( !export )
					{
						if( anchor != null )
						{
							// The anchor image is drawn above the highlight, outside its
							// rectangle, so the caller's clip is restored first; images are left
							// out of exports.
							g2.setClip( originalClip );
							g2.drawImage( anchor, (int)rectHighlight.getX(), (int)( rectHighlight.getY() - anchor.getHeight( null ) ),
												null );
						}
					}
				}
			}
			g2.dispose();
		}
	}

	private static Color withAlpha( Color base, int alpha )
	{
		return new Color( base.getRed(), base.getGreen(), base.getBlue(), alpha );
	}

	/**
	 * Order: a highlight without type uses its own color; otherwise the configured color for the
	 * type, falling back to the highlight's color. The result is cached per type, including the
	 * fallback.
	 */
	private Color resolveColor( HighlightData.Highlight highlight )
	{
		if( highlight.getType() == null )
		{
			return highlight.getColor();
		}
		Color color = colorsByType.get( highlight.getType() );
		if( color != null )
		{
			return color;
		}
		color = settings.getColor( new Painter.HighlightColorSetting( highlight.getType() ) );
		if( color == null )
		{
			color = highlight.getColor();
		}
		colorsByType.put( highlight.getType(), color );
		return color;
	}

}
