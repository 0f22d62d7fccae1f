package com.izforge.izpack.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.izforge.izpack.installer.InstallData;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * At the end of a setup the statistics handler posts the choices of the setup to the statistics host, here a
 * receiver on the loopback address that the setting izpack.statistics.url points to.
 */
public class StatisticHandlerTest
{
    /**
     * The post carries the choices, form encoded, and a checksum as the last pair.
     * @throws Exception if the receiver can't start or gets nothing
     */
    @Test
    public void cleanUpPostsTheChoicesWithAChecksum() throws Exception
    {
        CompletableFuture<String> received = new CompletableFuture<>();
        HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        server.createContext( "/install", exchange -> {
            received.complete( new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ) );
            exchange.sendResponseHeaders( 200, -1 );
            exchange.close();
        } );
        server.start();
        System.setProperty( "izpack.statistics.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/install" );
        try
        {
            InstallData data = new InstallData() {
                private static final long serialVersionUID = 1L;
            };
            data.setVariable( "APP_VER", "26.10" );
            data.setVariable( "HEADLESS", "true" );

            new StatisticHandler( data ).cleanUp();

            String body = received.get( 30, TimeUnit.SECONDS );
            assertTrue( body.contains( "opt_Statistic=CC+Setup" ), body );
            assertTrue( body.contains( "CCVersion=26.10" ), body );
            assertTrue( body.contains( "opt_Setuptyp=Headless" ), body );
            assertTrue( body.matches( ".*&checksum=[0-9a-f]{32}" ), body );
        }
        finally
        {
            System.clearProperty( "izpack.statistics.url" );
            server.stop( 0 );
        }
    }
}
