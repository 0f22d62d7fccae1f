package com.inet.report.adhoc.webgui.handler;

import com.inet.annotations.JsonData;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.AdHocRenderService;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.api.renderer.RenderListener;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;
import com.inet.report.adhoc.webgui.handler.data.RenderComponentRequest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Service class for rendering ad hoc component
 */
public class RenderComponentHandler extends ServiceMethod<RenderComponentRequest, Void>
{
  /**
   * Calls the render service and forwards the result (html, errors) to the front end.
   *
   * @param req
   *          the http request
   * @param response
   *          the response
   * @param requestChartInput
   *          the client input data
   * @return always null
   * @throws IOException
   *           IOException if the callback cannot be written.
   */
  public Void renderComponent( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse response, RenderComponentRequest requestChartInput )
      throws IOException
  {
    String clientId = requestChartInput.getClientId();
    String theme = requestChartInput.getTheme();
    GUID componentId = requestChartInput.getComponentId();
    String componentType = requestChartInput.getComponentType();
    Map<String, String> properties = requestChartInput.getProperties();
    // The row limit is at least 1000; requesting more data adds another 1000, e.g. a limit of 1500
    // with moreData gives 2500.
    int limit = Math.max( requestChartInput.getLimit(), 1000 ) + ( requestChartInput.isMoreData() ? 1000 : 0 );

    // Every callback is sent as a WebSocket event to the requesting client, tagged with the
    // component id so the client can match it.
    RenderListener listener = new RenderListener()
    {
      @Override
      public void onError( @Nonnull Throwable error )
      {
        RenderError event;
        // Validation failures are expected input errors: logged at debug and sent with their
        // control key so the UI can point at the field.
        if( error instanceof ValidationException )
        {
          AdHocServerPlugin.LOGGER.debug( error );
          String errorMessage = error.getMessage();
          if( errorMessage == null )
            errorMessage = "";
          event = new RenderError( componentId, ( ( ValidationException )error ).getKey(), errorMessage );
        }
        else
        {
          AdHocServerPlugin.LOGGER.error( error );
          // Other failures are logged as errors and sent without a control key, using a
          // user-friendly message.
          event = new RenderError( componentId, null, StringFunctions.getUserFriendlyErrorMessage( error ) );
        }
        WebSocketEventHandler.getInstance().sendEvent( clientId, () -> new WebSocketEventData( "adhoc.render.error", event ) );
      }

      @Override
      public void onResult( @Nonnull String html, boolean moreData )
      {
        // The limit used for this render is returned so the client can base its next request on
        // it.
        RenderResult event = new RenderResult( componentId, html, limit, moreData );
        WebSocketEventHandler.getInstance().sendEvent( clientId, () -> new WebSocketEventData( "adhoc.render.result", event ) );
      }

      @Override
      public void onProgress( double value )
      {
        RenderProgress event = new RenderProgress( componentId, value );
        WebSocketEventHandler.getInstance().sendEvent( clientId, () -> new WebSocketEventData( "adhoc.render.progress", event ) );
      }
    };
    try
    {
      AdHocDefinition model = ComponentSettings.toServerModel( componentId, componentType, properties, true );
      AdHocRenderService.instance.render( model, theme, limit, listener );
    }
    catch( Throwable e )
    {
      listener.onError( e );
    }
    return null;
  }

  @Override
  public String getMethodName()
  {
    return "adhoc.rendercomponent";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Void invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, RenderComponentRequest param ) throws IOException
  {
    return renderComponent( req, resp, param );
  }

  /**
   * Send back an error.
   */
  @JsonData
  public static class RenderError
  {
    private GUID   componentId;

    private String controlKey;

    @Nonnull
    private String errorMessage;

    /**
     * Create new instance.
     *
     * @param componentId
     *          AdHoc component id.
     * @param controlKey
     *          component control key.
     * @param errorMessage
     *          the error message.
     */
    public RenderError( GUID componentId, String controlKey, @Nonnull String errorMessage )
    {
      super();
      this.componentId = componentId;
      this.controlKey = controlKey;
      this.errorMessage = errorMessage;
    }

  }

  /**
   * Send back the render result.
   */
  @JsonData
  public static class RenderResult
  {
    private GUID   componentId;

    @Nonnull
    private String componentHTML;

    private int    limit;

    private boolean partial;

    /**
     * Create new instance.
     *
     * @param componentId
     *          AdHoc component id.
     * @param componentHtml
     *          the rendered html.
     * @param nextLimit
     *          The limit for the next request.
     * @param partial
     *          whether the result is partial.
     */
    public RenderResult( GUID componentId, @Nonnull String componentHtml, int nextLimit, boolean partial )
    {
      super();
      this.componentId = componentId;
      this.componentHTML = componentHtml;
      this.limit = nextLimit;
      this.partial = partial;
    }

  }

  /**
   * Send back the render progress.
   */
  @JsonData
  public static class RenderProgress
  {
    private GUID componentId;

    private double progress;

    /**
     * Create new instance.
     *
     * @param componentId
     *          AdHoc component id.
     * @param progress
     *          the progress.
     */
    public RenderProgress( GUID componentId, double progress )
    {
      super();
      this.componentId = componentId;
      this.progress = progress;
    }

  }
}
