/*
 * Serves the prompt dialog over GWT RPC by returning the server time and computing cascading
 * default values for one prompt field. Each request is wrapped in a ProxyHttpServletRequest before
 * GWT dispatches it. For cascading values, a new Engine loads the report under the session's
 * WebUserInfo and receives the prompt values already filled in. The target field's cascading
 * provider is then asked for its defaults. The protected hooks createEngine and getSession3 let a
 * subclass supply the engine and the session.
 */
package com.inet.report.prompts;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.inet.report.CascadingValueProvider;
import com.inet.report.DefaultValue;
import com.inet.report.Engine;
import com.inet.report.PromptField;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.prompt.client.PromptService;
import com.inet.report.servlet.ProxyHttpServletRequest;
import com.inet.report.util.FormatUtils;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class PromptServiceImpl extends RemoteServiceServlet implements PromptService{

  @Override
  public Date getTime() {
    return new Date();
  }

  @Override
  protected void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
    // GWT's own dispatch runs on the wrapped request, so later calls to getThreadLocalRequest see
    // the proxy.
    super.service( new ProxyHttpServletRequest( request ), response );
  }

  @Override
  public String[][] getCascadingDefaultValues( String reportFile, String fieldToFill, String[] values, String[] names ) {
    Engine engine = createEngine();
    try {
      // The user info is read from the session of the current RPC request and handed to
      // WebUserInfoFactory before the report file is loaded.
      WebUserInfo req = (WebUserInfo)getSession3().getAttribute( "WebUserInfo" );
      WebUserInfoFactory.setWebUserInfo( req );
      engine.setReportFile( reportFile );

      //set filled values so formulae referencing on them doesn't return just null
      for( int i = 0; i < names.length; i++ ) {
        String name = names[i];
        // names[i] is paired with values[i], so values needs at least as many entries as names;
        // any exception here ends in the empty array below.
        engine.getFields().getPromptField( name ).setPromptValueAsFormula( values[i] );
      }

      PromptField field = engine.getFields().getPromptField( fieldToFill );

      // If the field's provider is not a CascadingValueProvider, this cast throws and the caller
      // gets zero rows.
      CascadingValueProvider cascadingValueProvider = (CascadingValueProvider)field.getDefaultValueProvider();
      DefaultValue[] values1 = cascadingValueProvider.getDefaultValues();

      // Each row has the display string of a value at index 0 and its description at index 1.
      String[][] result = new String[values1.length][2];
      int i = 0;
      for( DefaultValue defaultValue : values1 ) {
        Object value = defaultValue.getValue();
        result[i][0] = FormatUtils.toDisplayString( value, field.getPromptType() );
        result[i++][1] = defaultValue.getDescription();
      }

      return result;
    } catch( Exception x ) {
      // Every failure is reported to the client only as an empty array, never as an exception.
      return new String[0][];
    }
  }

  protected Engine createEngine() {
    return new Engine();
  }

  protected HttpSession getSession3() {
    return getThreadLocalRequest().getSession();
  }

}
