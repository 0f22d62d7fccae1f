package com.inet.report;

import java.io.IOException;
import java.util.Properties;

/**
 * Creates the bridge of a {@link ReportBridge} to an engine of this VM and runs the bridge for a native host. The
 * bridge hands the calls of the ReportBridge to a {@link ReportBridgeContext}.
 */
final class BridgeFactory extends BridgeCore {

    /**
     * The local context the calls are handed to.
     */
    private final ReportBridgeBase context;

    /**
     * Creates a bridge for the given local context.
     *
     * @param context the context the calls are handed to
     */
    private BridgeFactory( ReportBridgeBase context ) {
        this.context = context;
    }

    /**
     * Creates a bridge to an engine of this VM for the given request properties.
     *
     * @param props the properties of the request
     * @return the bridge
     */
    static BridgeCore create( Properties props ) {
        return new BridgeFactory( new ReportBridgeContext( props ) );
    }

    /**
     * Creates a bridge to an engine of this VM for empty request properties, used when the native host calls a
     * ReportBridge that has no bridge yet.
     *
     * @return the bridge
     */
    static BridgeCore createDefault() {
        return create( new Properties() );
    }

    /**
     * Hands the names of the classes the native host may create to the host, each with its index: the given
     * arguments, or the ReportBridge itself if there are none. Needs the native bridge library of the host.
     *
     * @param argv the class names
     */
    static void runBridge( String[] argv ) {
        if( argv == null || argv.length == 0 ) {
            ReportBridge.a( 0, ReportBridge.class.getName() );
            return;
        }
        for( int i = 0; i < argv.length; i++ ) {
            ReportBridge.a( i, argv[i] );
        }
    }

    @Override
    public Engine getEngine() throws IOException, ReportException {
        return context.getEngine();
    }

    @Override
    public void connect() throws IOException, ReportException {
        context.execute();
    }

    @Override
    public byte[] getData() {
        return context.getResponseData();
    }

    @Override
    public void close() throws IOException {
        context.dispose();
    }
}
