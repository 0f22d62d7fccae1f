package com.inet.report;

import com.inet.lib.util.IOFunctions;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.util.ErrorPages;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helper Methods handling requests.
 */
public class ReportRequestHandler
{

  /**
   * private constructor
   */
  private ReportRequestHandler()
  {
    // use only static methods
  }

  private static final String LAST_MODIFIED = "last-modified";

  private static final String IF_MODIFIED_SINCE = "If-Modified-Since";

  /**
   * HTTP dates are always expressed in GMT.
   */
  private static final TimeZone GMT = TimeZone.getTimeZone( "GMT" );

  /**
   * Prefixes of the static resources that may be served.
   */
  public static final String[] STATIC_PREFIXES = new String[]{ "client/", "core/", "lib/" };

  /**
   * This serves files like jar files or files in the start page.
   *
   * @param servlet the servlet to run in
   * @param request the http request
   * @param response the http response
   * @param prop the properties to use
   * @throws IOException if the output stream is not usable
   */
  public static void serveResource( HttpServlet servlet, HttpServletRequest request, HttpServletResponse response, Properties prop ) throws IOException
  {
    // The stream is taken up front because the not-found page and the error page are written to it
    // too.
    ServletOutputStream out = response.getOutputStream();
    try
    {
      ServletContext context = servlet.getServletContext();
      String path = prop.getProperty( "report" );
      String startPage = EngineUtils.config.get( "startpage.location", "" );
      // Backslashes are converted so that the prefix checks and lastIndexOf('/') below work.
      startPage = startPage.replace( '\\', '/' ); // just needed for the Windows
      if( startPage.length() == 0 )
      {
        startPage = "startpage/";
      }
      boolean isVirtual = false;
      // The "public" prefix is stripped, and isVirtual is only passed on to sendStartPage.
      if( path.equals( "public" ) )
      {
        isVirtual = true;
        path = "";
      }
      else if( path.startsWith( "public/" ) )
      {
        isVirtual = true;
        path = path.substring( "public/".length() );
      }
      // Any ".." segment, with either separator, is refused before the path is resolved in any
      // branch.
      if( hasParentSegment( path ) )
      {
        sendNotFound( path, response, out );
        return;
      }
      boolean isDefaultStart = false;
      URL url;
      if( path.length() == 0 )
      {
        try
        {
          URL urlStartPage = new URL( startPage );
          // A start page with a non-file URL is answered by a redirect. A value that is not a URL
          // at all falls through to local resolution.
          if( !urlStartPage.getProtocol().equals( "file" ) )
          {
            response.sendRedirect( startPage );
            return;
          }
        }
        catch( MalformedURLException e )
        {
          // ignore
        }
        isDefaultStart = true;
        path = startPage + "index.html";
        url = resolveUrl( context, path );
        if( url == null )
        {
          // if the the index.html can not be found, then show an error page
          throw ReportExceptionFactory.createReportException( ErrorCode.NoRptFile );
        }
      }
      else if( path.toLowerCase().startsWith( "startpage/" ) )
      {
        // do not find the path directly, instead resolve it relative to the directory of the start page. Sample: 
        //  startPage: localRoot/startpage/myPage/index.html
        //  path: startpage/cars/myCar/image.jpg
        //  url: localRoot/startpage/myPage/cars/myCar/image.jpg
        int iStartPage = startPage.lastIndexOf( '/' );
        if( iStartPage >= 0 )
        {
          // The prefix test above ignores case. substring(9) drops "startpage" but keeps its
          // slash, so the rest joins the start page directory. If startPage has no '/', the path
          // stays unchanged.
          path = startPage.substring( 0, iStartPage ) + path.substring( 9 );
        }
        url = resolveUrl( context, path );
      }
      else if( path.startsWith( "lib/" ) || path.startsWith( "core/" ) )
      {
        // Only the file name is used, so "lib/a/b.jar" looks up "/WEB-INF/lib/b.jar".
        File file = new File( path );
        String fileName = file.getName();
        url = context.getResource( "/WEB-INF/lib/" + fileName );
        if( url == null )
        {
          // also support jar files unpacked in the base dir of the application
          url = context.getResource( "/" + path );
        }
      }
      else
      {
        url = context.getResource( "/" + path );
      }
      if( url == null )
      {
        sendNotFound( path, response, out );
        return;
      }
      // prevent access to html pages and everything not in the startpage
      boolean isValid = false;
      // Accepted prefixes are the static ones plus templates, tutorials, startpage and the
      // configured start page. The test runs on the path as rewritten above.
      String[] allPrefixes = new String[STATIC_PREFIXES.length + 4];
      System.arraycopy( STATIC_PREFIXES, 0, allPrefixes, 0, STATIC_PREFIXES.length );
      allPrefixes[allPrefixes.length - 4] = "templates/";
      allPrefixes[allPrefixes.length - 3] = "tutorials/";
      allPrefixes[allPrefixes.length - 2] = "startpage/";
      allPrefixes[allPrefixes.length - 1] = startPage;
      for( String accept : allPrefixes )
      {
        if( path != null && accept != null && path.startsWith( accept ) )
        {
          isValid = true;
          break;
        }
      }
      // The default start page skips the prefix test because its path comes from configuration,
      // not from the request.
      if( !isDefaultStart && !isValid )
      {
        sendNotFound( path, response, out );
        return;
      }

      String spath = url.getPath();
      spath = spath.toLowerCase();
      boolean isFileDir = "file".equals( url.getProtocol() ) ? new File( url.getPath() ).isDirectory() : false;
      // Report, JSP and XML files and file-system directories are refused, except when the path is
      // exactly "templates/" or "tutorials/". The lower-cased path keeps the case of the extension
      // from mattering.
      if( (spath.endsWith( ".rpt" ) || spath.endsWith( ".jsp" ) || spath.endsWith( ".xml" ) || isFileDir)
          && (path == null || (!path.equals( "templates/" ) && !path.equals( "tutorials/" ))) )
      {
        sendNotFound( path, response, out );
        return;
      }

      String mimeType = context.getMimeType( url.getFile() );
      if( mimeType != null )
      {
        response.setContentType( mimeType );
      }
      else if( BaseUtils.isDebug() )
      {
        BaseUtils.debug( "Unknown mime type for: " + url.getFile() );
      }
      URLConnection uc = url.openConnection();

      long lastModified = uc.getLastModified();
      // Locale.US gives the English day and month names that HTTP dates require. SimpleDateFormat
      // is not thread-safe, so a new one is created per request.
      SimpleDateFormat formatter = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US );
      formatter.setTimeZone( GMT );

      Date rptDate = new Date( lastModified );
      response.setHeader( LAST_MODIFIED, formatter.format( rptDate ) );

      String ifModifiedSince = request.getHeader( IF_MODIFIED_SINCE );
      if( ifModifiedSince != null )
      {
        try
        {
          // compare the times in seconds
          long ims = formatter.parse( ifModifiedSince ).getTime() / 1000;
          if( ims == rptDate.getTime() / 1000 )
          {
            // the browser has this cached, it doesn't change since last transfer
            try
            {
              // The status is skipped if the response no longer accepts it.
              response.setStatus( HttpServletResponse.SC_NOT_MODIFIED );
            }
            catch( IllegalStateException e )
            {
              // ignore
            }
            response.setContentLength( 0 );
            return;
          }
        }
        catch( ParseException e )
        {
          // ignore
        }
      }

      // Not cached, so send all of the data
      if( isDefaultStart )
      {
        sendStartPage( response, uc, out, prop, isVirtual );
      }
      else
      {
        int contentLength = uc.getContentLength();
        // The length is set only when the connection reports it; -1 means unknown.
        if( contentLength > 0 )
        {
          response.setContentLength( contentLength );
        }

        streamContent( uc, out );
      }
      out.flush();
    }
    catch( ReportException re )
    {
      BaseUtils.printStackTrace( re );

      ErrorPages.sendEngineErrorPage( request, response, re, out, prop );
    }
  }

  /**
   * Checks whether the path contains a segment that refers to a parent directory.
   *
   * @param path the requested path
   * @return true if a ".." segment is contained
   */
  private static boolean hasParentSegment( String path )
  {
    for( String segment : path.split( "[/\\\\]" ) )
    {
      if( segment.equals( ".." ) )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Resolve a url from a segment or just a file.
   *
   * @param context the servlet context
   * @param path the path to load
   * @return the url or null if it is not found
   * @throws MalformedURLException if loading fails for some reason
   */
  private static URL resolveUrl( ServletContext context, String path ) throws MalformedURLException
  {
    File file;
    if( path.startsWith( "file:" ) )
    {
      // A "file:" prefix is removed before the file system is checked.
      file = new File( path.substring( 5 ) );
    }
    else
    {
      file = new File( path );
    }
    boolean ok = false;
    try
    {
      // exists() can throw if access to the file is denied
      ok = file.exists();
    }
    catch( Exception e )
    {
      // ignore and try the servlet context
    }
    // A missing or inaccessible file is looked up in the servlet context with a leading slash.
    if( !ok )
    {
      return context.getResource( "/" + path );
    }
    return file.toURL();
  }

  /**
   * Send a simple not found page.
   *
   * @param path the path that was not found
   * @param response the http response
   * @param out the output stream to send the page to
   * @throws IOException if writing to the output stream fails
   */
  private static void sendNotFound( String path, HttpServletResponse response, OutputStream out ) throws IOException
  {
    // The path comes from the request and is echoed into HTML, so it is escaped.
    String safePath = escapeHtml( path );
    String text = "<html><head><title>File not found:" + safePath + "</title></head>\n<body><h1>404 File not found:" + safePath + "</h1></body></html>";
    try
    {
      response.setStatus( HttpServletResponse.SC_NOT_FOUND );
    }
    catch( IllegalStateException e )
    {
      // ignore
    }
    out.write( BaseUtils.getBytes( text ) );
  }

  /**
   * Escapes the characters that have a special meaning in HTML.
   *
   * @param text the text to escape, can be null
   * @return the escaped text or null
   */
  private static String escapeHtml( String text )
  {
    if( text == null )
    {
      return null;
    }
    StringBuilder sb = new StringBuilder( text.length() );
    for( int i = 0; i < text.length(); i++ )
    {
      char c = text.charAt( i );
      switch( c )
      {
        case '<':
          sb.append( "&lt;" );
          break;
        case '>':
          sb.append( "&gt;" );
          break;
        case '&':
          sb.append( "&amp;" );
          break;
        case '"':
          sb.append( "&quot;" );
          break;
        case '\'':
          sb.append( "&#39;" );
          break;
        default:
          sb.append( c );
      }
    }
    return sb.toString();
  }

  /**
   * Send the start page with a base href inserted after the head tag and the placeholders {0} and {1} replaced.
   *
   * @param response the http response
   * @param uc the Connection to the real data
   * @param out the output stream to send the page to
   * @param prop the properties
   * @param insertCredentials {@code true} if the page was requested below "public" (currently not evaluated)
   */
  private static void sendStartPage( HttpServletResponse response, URLConnection uc, OutputStream out, Properties prop, boolean insertCredentials )
  {
    try
    {

      String httpName = prop.getProperty( "http_server_port" );
      String context = prop.getProperty( "application_context", "" ) + prop.getProperty( "context", "/" );

      InputStream in = uc.getInputStream();
      byte[] bytes = IOFunctions.readBytes( in );
      in.close();
      // This constructor maps each byte to one char with a zero high byte, and the getBytes call
      // below reverses that. The content length therefore equals the character count.
      String page = new String( bytes, 0 );
      int ir = 0;
      Pattern p = Pattern.compile( "<head>", Pattern.CASE_INSENSITIVE );
      Matcher m = p.matcher( page );
      // Without a <head> tag, the base element is inserted at the very start of the page.
      if( m.find() )
      {
        ir = m.end();
      }
      StringBuilder sb = new StringBuilder();
      sb.append( page.substring( 0, ir ) );
      sb.append( "\n<base href='" );
      sb.append( httpName );
      sb.append( context );
      sb.append( "startpage/'>\n" );
      sb.append( page.substring( ir ) );
      page = sb.toString();
      page = page.replace( "{0}", httpName );
      page = page.replace( "{1}", context );

      bytes = new byte[page.length()];
      page.getBytes( 0, bytes.length, bytes, 0 );
      response.setContentLength( bytes.length );
      out.write( bytes );
    }
    catch( Throwable t )
    {
      BaseUtils.error( t );
    }
  }

  /**
   * Stream content from URL
   *
   * @param uc Connection to the real data
   * @param out The ServletOutputStream to send data
   * @throws ReportException if IOException occurs
   */
  private static void streamContent( URLConnection uc, OutputStream out ) throws ReportException
  {
    if( BaseUtils.isParanoid() )
    {
      BaseUtils.paranoid( "StaticServletContent - Requested content: " + uc.getURL() );
    }

    InputStream in = null;
    try
    {
      byte buf[] = new byte[4096];
      int read;
      in = uc.getInputStream();
      // read returns -1 at the end; 0 can only occur for an empty buffer.
      while( (read = in.read( buf )) > 0 )
      {
        out.write( buf, 0, read );
      }
    }
    catch( Throwable e )
    {
      // Errors of a class named EofException are not logged. No failure is rethrown, so the caller
      // never sees the ReportException named in the signature.
      if( !e.getClass().getSimpleName().equalsIgnoreCase( "EofException" ) )
      {
        BaseUtils.error( e );
      }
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
        {
          // ignore
        }
      }
    }
  }

}
