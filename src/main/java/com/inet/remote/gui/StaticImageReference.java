package com.inet.remote.gui;

import com.inet.report.BaseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nextapp.echo2.app.Extent;
import nextapp.echo2.app.ResourceImageReference;

/**
 * An image reference that fetches its data from a resource of the updateable class loader or, if not found there,
 * of the context class loader of the current thread.
 * 
 */
public class StaticImageReference extends ResourceImageReference
{

    /**
     * @param resource {@inheritDoc}
     */
    public StaticImageReference( String resource )
    {
        super( resource );
    }

    /**
     * @param resource {@inheritDoc}
     * @param rolloverResource {@inheritDoc}
     * @param width {@inheritDoc}
     * @param height {@inheritDoc}
     */
    public StaticImageReference( String resource, String rolloverResource, Extent width, Extent height )
    {
        super( resource, rolloverResource, width, height );
    }

    /**
     * @see nextapp.echo2.app.ResourceImageReference#getRenderId()
     */
    @Override
    public String getRenderId()
    {
        return this.getResource().replace( "/", "" ).replace( "_", "" );
    }

    /**
     * @see nextapp.echo2.app.ResourceImageReference#render(java.io.OutputStream)
     */
    @Override
    public void render( OutputStream out ) throws IOException
    {
        InputStream in = null;
        byte[] buffer = new byte[4096];
        int c = 0;
        try
        {
            in = BaseUtils.getUpdateableClassLoader().getResourceAsStream( this.getResource() );
            if( in == null )
            {
                in = Thread.currentThread().getContextClassLoader().getResourceAsStream( this.getResource() );
            }

            if( in == null )
            {
                throw new IllegalArgumentException( "Specified resource does not exist: " + this.getResource() + "." );
            }
            do
            {
                c = in.read( buffer );
                if( c > 0 )
                {
                    out.write( buffer, 0, c );
                }
            }
            while( c > 0 );
        }
        finally
        {
            if( in != null )
            {
                try
                {
                    in.close();
                }
                catch( IOException e )
                {// ignore
                }
            }
        }
    }

}
