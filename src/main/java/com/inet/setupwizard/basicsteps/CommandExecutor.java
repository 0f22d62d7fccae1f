package com.inet.setupwizard.basicsteps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import com.inet.setupwizard.api.SetupLogger;

/**
 * Runs an operating system command and returns what it wrote.
 */
public class CommandExecutor
{
    /**
     * The command could not be started or ended with an exit code other than 0.
     */
    public static class UnsuccessfulExecutionException extends Exception
    {
        private final int exitCode;

        /**
         * @param message the description
         * @param exitCode the exit code of the command or -1 if it did not run
         * @param cause the cause or null
         */
        public UnsuccessfulExecutionException( String message, int exitCode, Throwable cause )
        {
            super( message, cause );
            this.exitCode = exitCode;
        }

        /**
         * @return the exit code of the command or -1 if it did not run
         */
        public int getExitCode()
        {
            return exitCode;
        }
    }

    /**
     * Run a command and wait until it ends.
     * @param command the program and its arguments
     * @return the output of the command, standard error merged in
     * @throws UnsuccessfulExecutionException if the command could not run or its exit code is not 0
     */
    @Nonnull
    public static String execute( @Nonnull String... command ) throws UnsuccessfulExecutionException
    {
        List<String> commandLine = Arrays.asList( command );
        SetupLogger.LOGGER.debug( "[CommandExecutor] " + commandLine );
        try
        {
            Process process = new ProcessBuilder( commandLine ).redirectErrorStream( true ).start();
            process.getOutputStream().close();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try( InputStream in = process.getInputStream() )
            {
                in.transferTo( output );
            }
            int exitCode = process.waitFor();
            String text = output.toString( Charset.defaultCharset() );
            if( exitCode != 0 )
            {
                throw new UnsuccessfulExecutionException( "Command " + commandLine + " ended with " + exitCode + ": " + text.trim(), exitCode, null );
            }
            return text;
        }
        catch( IOException ex )
        {
            throw new UnsuccessfulExecutionException( "Command " + commandLine + " can't be run", -1, ex );
        }
        catch( InterruptedException ex )
        {
            Thread.currentThread().interrupt();
            throw new UnsuccessfulExecutionException( "Command " + commandLine + " was interrupted", -1, ex );
        }
    }
}
