/*
 * Copies an input stream into a servlet response without blocking. The constructor switches the
 * request into async mode, registers itself as write listener and starts pumping. pumpInput writes
 * 64 KiB chunks while the output reports ready, then returns; the container resumes it through
 * onWritePossible. At end of input or on a write error, finish completes the async context and
 * closes the input before the optional callback runs.
 */
package com.inet.shared.servlet;

import com.inet.logging.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.AsyncContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A AsyncWriter which fill the response. If the request needs to much time then the input will read
 * non blocking and only written to the output stream if isReady.
 *
 */
public class AsyncResponseWriter implements WriteListener
{

    private final AsyncContext asyncContext;

    private final InputStream input;

    private final ServletOutputStream output;

    private final Runnable onSuccess;

    private final Consumer<Throwable> onError;

    AsyncResponseWriter( @Nonnull InputStream input, @Nonnull HttpServletRequest request,
                         @Nonnull HttpServletResponse response, @Nullable Runnable onSuccess, @Nullable Consumer<Throwable> onError ) throws IOException
    {
        // Must come before setWriteListener, because the servlet API only accepts a write listener
        // on a request in async mode.
        this.asyncContext = request.startAsync( request, response );
        this.input = input;
        this.output = response.getOutputStream();
        this.onSuccess = onSuccess;
        this.onError = onError;
        output.setWriteListener( this );
        // Zero disables the container's async timeout, so a slow client is not cut off
        // mid-transfer.
        asyncContext.setTimeout( 0 );
        pumpInput();
    }

    @Override
    public void onWritePossible() throws IOException
    {
        pumpInput();
    }

    @Override
    public void onError( Throwable t )
    {
        finish();
        if( onError != null )
        {
            // The cause is wrapped in a new Throwable before it is handed to the callback.
            onError.accept( new Throwable( t ) );
        }
    }

    void pumpInput() throws IOException 
    {
        while( output.isReady() )
        {
            byte[] buf = new byte[65536];
            int len = input.read( buf );
            if( len < 0 )
            {
                finish();
                
                if( onSuccess != null )
                {
                    onSuccess.run();
                }
                return;
            }
            output.write( buf, 0, len );
        }
    }

    private void finish()
    {
        asyncContext.complete();
        try
        {
            input.close();
        }
        catch( IOException e )
        {
            LogManager.getConfigLogger().error( e );
        }
    }

}
