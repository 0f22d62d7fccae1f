/*
 * Tests the report cache with an engine factory that counts its calls. An engine rendered directly
 * is stored under a key built from the request. An equal request must then find that key and its
 * pages without any factory call. Changing one prompt value yields a different key, and the lookup
 * calls the factory once. A second test makes a properties checker throw and expects key creation
 * to fail with a ReportException. A third test checks that the read-ahead stream returns bytes in
 * order across read, skip and read calls.
 */
package com.inet.report.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.report.Engine;
import com.inet.report.ExportTestRun;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.i18n.ErrorCode;

/**
 * A rendered report put into the memory cache is served from there for the same request; another prompt value makes a
 * new key and asks the factory for a new engine, whose run stops at the licence check.
 */
public class ReportCacheTest {

    @Test
    void secondRequestComesFromTheCache( @TempDir Path folder ) throws Exception {
        ExportTestRun.useConfigFolder( folder );
        // A one-element array so the anonymous factory can count calls to a local that must stay
        // effectively final.
        int[] runs = new int[1];
        EngineFactory factory = new EngineFactoryImpl() {
            @Override
            public Engine createEngine( Properties request ) throws ReportException {
                runs[0]++;
                try {
                    // createEngine may only throw ReportException, so other failures of create are
                    // wrapped unchecked.
                    return ExportTestRun.create( request.getProperty( "export_fmt" ) );
                } catch( Exception e ) {
                    throw new IllegalStateException( e );
                }
            }
        };
        Properties request = new Properties();
        request.setProperty( "report", "file:items.rpt" );
        request.setProperty( "export_fmt", Engine.EXPORT_CSV );
        request.setProperty( "prompt0", "1" );
        Cache cache = Cache.getCache();
        ReportCacheKey key = cache.createKey( request, null, factory, null );
        // The engine is rendered here, not by the factory, so the counter stays at 0 until a cache
        // miss.
        Engine engine = ExportTestRun.render( ExportTestRun.create( Engine.EXPORT_CSV ), null );
        cache.addEngine( engine, key );

        // A clone proves the lookup matches the request by content, not by the same Properties
        // object.
        assertEquals( key, cache.getKey( (Properties)request.clone(), null, factory, null ) );
        assertEquals( 0, runs[0], "served from the cache, no engine made" );
        assertEquals( engine.getPageCount(), cache.getPageCountAndWait( key ) );
        assertArrayEquals( engine.getPageData( 1 ), cache.getPageAndWait( key, 1 ) );

        Properties other = (Properties)request.clone();
        other.setProperty( "prompt0", "2" );
        assertNotEquals( key, cache.createKey( other, null, factory, null ) );
        // This miss makes getKey call the factory, raising the count to 1; the engine it gets then
        // stops with the LicenseInvalid code checked next.
        ReportException refused = assertThrows( ReportException.class, () -> cache.getKey( other, null, factory, null ) );
        assertEquals( ErrorCode.LicenseInvalid.getErrorCodeNumber(), refused.getErrorCode(), "stops at the licence check" );
        assertEquals( 1, runs[0], "another prompt value is not in the cache" );
    }

    @Test
    void failingCheckerStopsTheKey( @TempDir Path folder ) throws Exception {
        ExportTestRun.useConfigFolder( folder );
        PropertiesChecker checker = new PropertiesChecker() {
            @Override
            public void checkProperties( Properties props, Object filter ) {
                // Both overloads throw, so createKey fails whichever one it calls.
                throw new IllegalStateException( "checker failed" );
            }

            @Override
            public void checkProperties( Engine engine, Properties props, Object filter ) {
                throw new IllegalStateException( "checker failed" );
            }

            @Override
            public void checkHtmlPageProperties( Properties props ) {
            }
        };
        Properties request = new Properties();
        request.setProperty( "report", "file:items.rpt" );
        assertThrows( ReportException.class, () -> Cache.getCache().createKey( request, checker, new EngineFactoryImpl(), null ) );
    }

    @Test
    void readAheadStreamKeepsTheOrderOfBufferedBytes() throws Exception {
        ReadAheadInputStream in = new ReadAheadInputStream( new ByteArrayInputStream( new byte[] { 1, 2, 3, 4, 5, 6 } ) );
        byte[] b = new byte[2];
        // From bytes 1 to 6: this read yields 1 and 2, read() yields 3, skip passes over 4, and
        // the last read fills b with 5 and 6.
        assertEquals( 2, in.read( b, 0, 2 ) );
        assertEquals( 3, in.read() );
        assertEquals( 1, in.skip( 1 ) );
        assertEquals( 2, in.read( b ) );
        assertArrayEquals( new byte[] { 5, 6 }, b );
    }
}
