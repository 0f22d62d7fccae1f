/*
 * Serves the WebAssembly decoders that pdf.js loads for openjpeg and qcms, plus a JavaScript
 * fallback, from the bundled pdfjs-dist webjar under /pdfviewerwasm. The request path is reduced
 * to a bare file name and checked against a fixed allow-list before any resource is opened, and
 * anything else gets a 404. Allowed files are streamed with a wasm or JavaScript content type and
 * a one-year cache header.
 */
package com.inet.viewer.pdf;

import com.inet.http.PluginServlet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Serves the wasm files used by the pdfjs decoder for openjpeg and qcms.
 */
public class WasmServlet implements PluginServlet
{

    private final String wasmPath;

    /**
     * For example, "5.4.624" gives the base
     * "/META-INF/resources/webjars/pdfjs-dist/5.4.624/wasm/"; the trailing slash lets a file name
     * be appended directly.
     */
    WasmServlet( @Nonnull String version )
    {
        this.wasmPath = "/META-INF/resources/webjars/pdfjs-dist/" + version + "/wasm/";
    }

    /**
     * Only exact names match, so a request such as "/sub/openjpeg.wasm" is rejected before any
     * resource lookup.
     */
    private static final Set<String> ALLOWED_FILES = Set.of( "openjpeg.wasm", "qcms_bg.wasm", "openjpeg_nowasm_fallback.js" );

    @Override
    public void init( @Nonnull ServletConfig config ) throws ServletException
    {
    }

    @Override
    public void destroy()
    {
    }

    @Override
    public @Nonnull String getPathSpec()
    {
        return "/pdfviewerwasm";
    }

    @Override
    public void service( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response ) throws ServletException, IOException
    {
        String pathInfo = request.getPathInfo();
        // Strips one leading slash, so "/openjpeg.wasm" becomes "openjpeg.wasm". A null path
        // becomes "", which is not in the allow-list and therefore gets a 404.
        String fileName = pathInfo == null ? "" : pathInfo.startsWith( "/" ) ? pathInfo.substring( 1 ) : pathInfo;

        if( !ALLOWED_FILES.contains( fileName ) )
        {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }

        String resourcePath = wasmPath + fileName;

        try (InputStream in = WasmServlet.class.getResourceAsStream( resourcePath ))
        {
            // Null when the webjar does not contain the file at the versioned path.
            if( in == null )
            {
                response.sendError( HttpServletResponse.SC_NOT_FOUND );
                return;
            }

            // Browsers require application/wasm to compile WebAssembly straight from a streamed
            // response.
            String contentType = fileName.endsWith( ".wasm" )
                ? "application/wasm"
                : "application/javascript; charset=utf-8";

            response.setContentType( contentType );
            // A max-age of 31536000 seconds is 365 days.
            response.setHeader( "Cache-Control", "public, max-age=31536000, immutable" );

            OutputStream out = response.getOutputStream();
            byte[] buffer = new byte[8192];
            int bytesRead;
            // Copies in 8 KB chunks until read returns -1. The try block closes the input, but the
            // response stream is left open after flushing.
            while( (bytesRead = in.read( buffer )) != -1 )
            {
                out.write( buffer, 0, bytesRead );
            }
            out.flush();
        }
    }
}
