package com.inet.pdfc.remote.client.impl;

import com.inet.pdfc.generator.message.PageData;
import com.inet.pdfc.generator.rendercache.PageImageCache;
import com.inet.pdfc.remote.client.RPCClient;
import com.inet.pdfc.rpc.model.PageKey;
import com.inet.pdfc.textselection.TextInfo;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;
import javax.imageio.ImageIO;

/**
 * An implementation of {@link PageImageCache} that is used when PDFC is used via RPC.
 * It stores page images as files and returns them when needed for rendering.
 */
public class RPCImageStore implements PageImageCache {

	private Path root;
	private Map<PageKey, PageData> pageData = new HashMap<>();

	/**
	 * Creates a new instance.
	 */
	@SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No path traversal. A fixed path is constructed to create a temp folder for cached images.")
	public RPCImageStore() {
		try {
			// If the system temp folder cannot be used, a uniquely named folder in the working
			// directory is tried instead; if both fail, root stays null and later file access
			// fails.
			root = Files.createTempDirectory( "PDFCRPC" );
		} catch( IOException e ) {
			try {
				root = Files.createDirectory( new File( "PDFCRPC" + UUID.randomUUID() ).toPath() );
				RPCClient.getLogger().warn( "Unable to use a temp folder, using local folder " + root + " instead." );
			} catch( IOException e1 ) {
				RPCClient.getLogger().error( e );
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clear() {
		try {
			// Only direct children are deleted, so the root itself can be removed afterwards; a
			// nested folder would make the final delete fail.
			Files.list( root ).forEach( p -> {
				try {
					Files.delete( p );
				} catch( Exception e1 ) {
					RPCClient.getLogger().error( e1 );
				}
			} );
			Files.delete( root );
		} catch( IOException e ) {
			RPCClient.getLogger().error( e );
		}
	}

	/**
	 * Store page data for a page in the cache.
	 * 
	 * @param data The data to be stored.
	 */
	public void storePageData( @Nonnull PageData data ) {
		boolean first = data.isFirst();
		// Pages are keyed by index and side, so index 3 of the first and index 3 of the second
		// document are separate entries; a later page with the same key replaces the earlier one.
		PageKey key = new PageKey( data.getPageIndex(), first );
		pageData.put( key, data );
	}

	/**
	 * Store a image in the cache under a specific key.
	 * 
	 * @param key The key to store the image under.
	 * @param data The image data as byte array.
	 */
	public void storeImage( @Nonnull String key, @Nonnull byte[] data ) {
		try( OutputStream out = Files.newOutputStream( resolveKey( key ) ) ) {
			out.write( data );
		} catch( IOException e ) {
			RPCClient.getLogger().error( e );
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasPage( boolean first, int pageIndex ) {
		PageData data = pageData.get( new PageKey( pageIndex, first ) );
		return data != null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BufferedImage getPageImage( boolean first, int pageIndex, double scaleX, double scaleY ) {
		String key = new PageKey( pageIndex, first ).getStringKey();
		return getImageForKey( key, scaleX, scaleY );
	}

	/**
	 * Resolve a image for a specific key in the cache.
	 * 
	 * @param key The key of the image.
	 * @param scaleX The x-scale for which the image should be returned.
	 * @param scaleY The y-scale for which the image should be returned.
	 * @return The image.
	 */
	public BufferedImage getImageForKey( String key, double scaleX, double scaleY ) {
		try( InputStream in = Files.newInputStream( resolveKey( key ) ) ) {
			BufferedImage img = ImageIO.read( in );
			// Stored images are taken to be rendered at scale 2, so other scales are derived by
			// resizing: at scale 1 a 1000x1400 image becomes 500x700, and fractions round up.
			if( scaleX != 2 || scaleY != 2 ) {
				int width = (int)Math.ceil( img.getWidth() * ( scaleX / 2 ) );
				int height = (int)Math.ceil( img.getHeight() * ( scaleY / 2 ) );
				int type = img.getType();
				// Type 0 is TYPE_CUSTOM, which the BufferedImage constructor rejects, so ARGB is
				// used instead.
				BufferedImage output = new BufferedImage( width, height, type == 0 ? BufferedImage.TYPE_INT_ARGB : type );
				output.getGraphics().drawImage( img, 0, 0, width, height, null );
				return output;
			}
			return img;
		} catch( IOException e ) {
			RPCClient.getLogger().error( e );
		}
		// Read or resize failures are logged and give null, so callers must allow a missing image.
		return null;
	}

	/**
	 * Resolve the file for a key inside the cache folder.
	 * 
	 * @param key The key of the image.
	 * @return The file path inside the cache folder.
	 * @throws IOException if the key does not denote a file inside the cache folder.
	 */
	private Path resolveKey( String key ) throws IOException {
		// Keys come from outside, so the resolved path must stay strictly inside the cache folder;
		// "../x" or an empty key is refused.
		Path base = root.normalize();
		Path child = base.resolve( key ).normalize();
		if( !child.startsWith( base ) || child.equals( base ) ) {
			throw new IOException( "Invalid image key: " + key );
		}
		return child;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void renderPage( boolean first, int pageIndex, double scale, Graphics2D g ) {
		g.drawImage( getPageImage( first, pageIndex, scale, scale ), 0, 0, null );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void renderPage( Object key, Graphics2D g2 ) {

	}

	/**
	 * Draws the image that the server sent for the key; the images of this store belong to both documents alike.
	 */
	@Override
	public void renderPage( boolean currentDocument, Object key, Graphics2D g ) {
		BufferedImage img = getImageForKey( String.valueOf( key ), 1, 1 );
		if( img != null ) {
			g.drawImage( img, 0, 0, null );
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Nullable
	public List<? extends TextInfo> getTextSelectionData( boolean first, int pageIndex ) {
		return new ArrayList<TextInfo>();
	}

}
