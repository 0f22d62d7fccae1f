/*
 * Plugs the comparison RPC interface into the server. It registers a help entry, one websocket
 * event handler per incoming command, and a servlet advertised over mDNS at "/websocket". During
 * init it attaches the listener that cleans up comparisons when a connection closes. The handlers
 * and the listener share state only through the websocket session.
 */
package com.inet.pdfc.rpc;

import com.inet.http.MDNSServletService;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.rpc.model.EventCommand;
import com.inet.pdfc.rpc.websocket.CompareConnectionListener;
import com.inet.pdfc.rpc.websocket.events.CancelEvent;
import com.inet.pdfc.rpc.websocket.events.CompareConfigEvent;
import com.inet.pdfc.rpc.websocket.events.CompareConfigurationNameEvent;
import com.inet.pdfc.rpc.websocket.events.ComparePropertiesEvent;
import com.inet.pdfc.rpc.websocket.events.HandshakeEvent;
import com.inet.pdfc.rpc.websocket.events.PdfExpectedDataEvent;
import com.inet.pdfc.rpc.websocket.events.PdfExpectedEvent;
import com.inet.pdfc.rpc.websocket.events.ResultVerbosityEvent;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

//@formatter:off
@PluginInfo( id = "comparison.rpc",
        dependencies = "pdfc;pdfcserver;webserver",
        optionalDependencies = "configuration;help;theme",
        packages = "com.inet.pdfc.rpc",
        group = "interfaces;comparisons",
        version = "25.10.198",
        icon = "com/inet/pdfc/rpc/structure/json_api_48.png" )
//@formatter:on
public class PDFCRPCServerPlugin implements ServerPlugin {

    /**
     * Logger instance for the comparison RPC plugin.
     */
    public static final Logger LOGGER = LogManager.getLogger( "Comparison RPC" );

    /**
     * The help provider uses the plugin's id and is tied to the own-comparisons permission from
     * the comparison server plugin.
     */
    @Override
    public void registerHelp( HelpProviderContainer helpProviderContainer ) {
        //@formatter:off
        HelpProviderImpl helpProvider = new HelpProviderImpl( "comparison.rpc",
                2900,
                new Permission[] { PDFCServerPlugin.PERMISSION_OWN_COMPARISONS } ) {
        };
        //@formatter:on
        helpProviderContainer.add( helpProvider, new String[0] );
    }

    @Override
    public void registerExtension( ServerPluginManager pm ) {
        // Each command that a client may send needs its own handler registered here. A command
        // with no handler is not served by this plugin.
        pm.register( WebSocketEvent.class, new CancelEvent() );
        pm.register( WebSocketEvent.class, new CompareConfigEvent() );
        pm.register( WebSocketEvent.class, new CompareConfigurationNameEvent() );
        pm.register( WebSocketEvent.class, new ComparePropertiesEvent() );
        pm.register( WebSocketEvent.class, new HandshakeEvent() );
        pm.register( WebSocketEvent.class, new PdfExpectedEvent() );
        // PDF_ACTUAL reuses the expected-document handler and only overrides the command it
        // answers to. The same logic therefore stores either document name, told apart by the
        // command.
        pm.register( WebSocketEvent.class, new PdfExpectedEvent() {
            @Override
            public EventCommand getCommand() {
                return EventCommand.PDF_ACTUAL;
            }
        } );
        pm.register( WebSocketEvent.class, new PdfExpectedDataEvent() );
        // This applies the same pattern to the document data: the actual document's upload is
        // handled by the expected-data handler under the PDF_ACTUAL_DATA command.
        pm.register( WebSocketEvent.class, new PdfExpectedDataEvent() {
            @Override
            public EventCommand getCommand() {
                return EventCommand.PDF_ACTUAL_DATA;
            }
        } );
        pm.register( WebSocketEvent.class, new ResultVerbosityEvent() );
        // The advertised service type is the same string as MDNS_SERVICE_TYPE in Constants, so
        // clients can discover the websocket endpoint under that type.
        pm.register( MDNSServletService.class, new MDNSServletService() {
            @Override
            public String getPathSpec() {
                return "/websocket";
            }

            @Override
            public String getMDNSServiceType() {
                return "_pdfcrpc._tcp";
            }
        } );
    }

    @Override
    public void init( ServerPluginManager pm ) {
        // A single listener is added to the shared handler instance, so it sees the close of every
        // websocket connection.
        WebSocketEventHandler.getInstance().addConnectionListener( new CompareConnectionListener() );
    }

    /**
     * The plugin keeps no state of its own, so there is nothing to reset or restart.
     */
    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }

}
