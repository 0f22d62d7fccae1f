package com.inet.report.formula.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.Objekt;

/**
 * The formula signatures self check: it passes for the built-in functions and reports a signature whose return type
 * does not match what the type check computes.
 */
@TestMethodOrder( MethodOrderer.MethodName.class ) // the self check has to set up the log first
public class SignaturesAndMappingTest
{
    @TempDir
    Path folder;

    @Test
    public void selfCheckReportsMismatches() throws Exception
    {
        Path config = folder.resolve( "config.properties" );
        Files.writeString( config, "log.levels={\"Reporting\":3}\n" );
        System.setProperty( "java.util.prefs.userRoot", folder.resolve( "prefs" ).toString() );
        System.setProperty( "clearreports.configfile", config.toString() );
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try
        {
            System.setOut( new PrintStream( log, true ) );
            SignaturesAndMapping.main( new String[0] );
            // abs(number) returning a string: the type check computes a number
            SignaturesAndMapping.addSignature( SignaturesAndMapping.getSymbolForIdentifier( "abs" ), 11, 6 );
            SignaturesAndMapping.main( new String[0] );
            // the log writes in its own thread (and may drop lines before the configured levels apply): wait for the
            // "Done" of the second run's type check
            for( int i = 0; i < 400 && !log.toString().matches( "(?s).*Unexpected result.*\\] Done.*" ); i++ )
            {
                Thread.sleep( 50 );
            }
        }
        finally
        {
            System.setOut( out );
        }
        String text = log.toString();
        assertTrue( text.matches( "(?s).*Unexpected result.*\\] Done.*" ), text );
        // the built-in signatures pass, the added one is the only mismatch
        assertEquals( 2, text.split( "failed", -1 ).length, text );
        assertTrue( text.contains( "abs:" + SignaturesAndMapping.getSymbolForIdentifier( "abs" )
            + " type check failed for parameter number 1. Unexpected result" ), text );
    }

    @Test
    public void shortCallsAreTyped() throws Exception
    {
        Position pos = new Position( 0, 0, 0, 0 );
        // mid(text, start) gives a string
        Evaluable[] args = { new Objekt( "abc", 11, pos ), new Objekt( Integer.valueOf( 2 ), 6, pos ) };
        assertEquals( 11, SignaturesAndMapping.getFunctionReturnType( SignaturesAndMapping.getSymbolForIdentifier( "mid" ), args,
            null, new Token( 301, 0, 0, "", 0, 0, "mid" ) ) );
        // left(text, count) with the text alone matches no signature
        Evaluable[] one = { args[0] };
        assertThrows( ReportException.class, () -> SignaturesAndMapping.getFunctionReturnType(
            SignaturesAndMapping.getSymbolForIdentifier( "left" ), one, null, new Token( 301, 0, 0, "", 0, 0, "left" ) ) );
    }
}
