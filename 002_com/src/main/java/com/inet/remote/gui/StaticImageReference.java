/*
 * Image reference that serves a classpath image under a render id derived from its resource path,
 * so the id stays the same across instances. render looks the resource up in the updateable class
 * loader, falls back to the thread's context class loader, and copies it to the stream.
 */
package com.inet.remote.gui;

import com.inet.report.BaseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nextapp.echo2.app.Extent;
import nextapp.echo2.app.ResourceImageReference;

/**
 * An image-reference with a static renderer-id.
 * <p>
 * This class generates the renderer-id from the resource.
 * </p>
 */
public class StaticImageReference extends ResourceImageReference
{

    /**
     * Creates a new StaticImageReference.
     * 
     * @param resource the resource to use
     */
    public StaticImageReference(String resource)
    {
        super(resource);
    }

    /**
     * {@inheritDoc}
     */
    public StaticImageReference(String resource, String renderId, Extent width, Extent height)
    {
        super(resource, renderId, width, height);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRenderId()
    {
        // Strips every "/" and "_": "/com/inet/a_b.png" gives "cominetab.png". Two paths that
        // differ only in those characters share an id.
        return getResource().replace("/", "").replace("_", "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void render(OutputStream os) throws IOException
    {
        // The stream is copied in 4096-byte chunks until read returns no more bytes; the input is
        // closed here, but the output stream is left open for the caller.
        InputStream in = null;
        byte[] buffer = new byte[4096];
        int read = 0;

        try
        {
            in = BaseUtils.getUpdateableClassLoader().getResourceAsStream(getResource());
            if (in == null)
            {
                in = Thread.currentThread().getContextClassLoader().getResourceAsStream(getResource());
            }
            if (in == null)
            {
                // A missing resource fails with IllegalArgumentException instead of writing an
                // empty image.
                throw new IllegalArgumentException("Specified resource does not exist: " + getResource() + ".");
            }
            do
            {
                read = in.read(buffer);
                if (read > 0)
                {
                    os.write(buffer, 0, read);
                }
            }
            while (read > 0);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ex)
                {
                    // Ignore.
                }
            }
        }
    }

}
