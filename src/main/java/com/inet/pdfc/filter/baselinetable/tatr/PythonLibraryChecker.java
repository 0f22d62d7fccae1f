package com.inet.pdfc.filter.baselinetable.tatr;

import com.inet.lib.core.OS;
import com.inet.lib.util.IOFunctions;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.filter.baselinetable.BaselineTablePlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Check if the required python libraries are installed.
 */
public class PythonLibraryChecker {

    /**
     * The script process of the current check; null when no check is running.
     */
    private Process process;

    @Nullable
    private Thread readerThread;

    private File scriptFile;

    /**
     * Null while no check has finished yet; FALSE or TRUE afterwards.
     */
    private Boolean checksPassed = null;

    private Boolean installRequired = null;

    private String message = "Python and library check is still running";

    private Consumer<PythonLibraryChecker> listener;

    /**
     * @return true if all required python libraries are installed.
     */
    public Boolean getChecksPassed() {
        return checksPassed;
    }

    /**
     * @return true if an installation is necessary.
     */
    public Boolean getInstallRequired() {
        return installRequired;
    }

    /**
     * @return null if the check passed, otherwise a message about the current state. If state of the libraries not
     *         complete a error message is part of the string.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets a listener that is called in another thread.
     * 
     * @param listener
     *            listener
     */
    public void setListener( @Nonnull Consumer<PythonLibraryChecker> listener ) {
        this.listener = listener;
    }

    /**
     * Calls python with a script that checks if the required libraries are installed.
     * 
     * @param checkOnly
     *            the installation may take a minute. If check only is true we assume this is the first call from the
     *            UI. Therefore we don not want to block the UI longer.
     * @throws Exception
     *             if call of programms or reading stream finished with error
     */
    @SuppressFBWarnings(
            value = "COMMAND_INJECTION",
            justification = "The command is fixed and gerated by code. There is no user interaction or configuration that may modify this command." )
    public synchronized void runCheck( boolean checkOnly ) throws Exception {
        // A check still running from an earlier call is ended before a new one starts.
        if( process != null ) {
            process.destroy();
            if( readerThread != null ) {
                readerThread.interrupt();
            }
            readerThread = null;
        }
        String python = (OS.isWindows() ? "python.exe" : "python");
        Process test = new ProcessBuilder( python, "--version" ).start();
        // If python does not end within 5 seconds exitValue throws, which the caller reports as an
        // error.
        test.waitFor( 5, TimeUnit.SECONDS );
        int rcPython = test.exitValue();
        test.destroy();
        if( rcPython != 0 ) {
            checksPassed = Boolean.FALSE;
            installRequired = Boolean.TRUE;
            message = BaselineTablePlugin.MSG.getMsg( "error.noPython" );
            if( listener != null ) {
                listener.accept( this );
            }
            return;
        }
        if( scriptFile == null ) {
            // The script is copied from the class resources once and reused until a finished check
            // deletes it.
            scriptFile = File.createTempFile( "TATRCheck", "py" );
            try( InputStream in = getClass().getResourceAsStream( "checklibs.py" ); OutputStream out = new FileOutputStream( scriptFile ) ) {
                IOFunctions.copyData( in, out );
            }
        }
        // Python runs unbuffered (-u) so output arrives while the script runs; --check-only skips
        // installing.
        ProcessBuilder scriptCall = checkOnly ? new ProcessBuilder( python, "-u", scriptFile.getPath(), "--check-only" ) : new ProcessBuilder( python, "-u", scriptFile.getPath() );
        process = scriptCall.start();
        try {
            StringBuilder outError = new StringBuilder();
            StringBuilder outText = new StringBuilder();
            // Finishing on process exit covers a script that outlives the wait below; finishCheck
            // ignores the call once the process was reset to null.
            process.onExit().whenCompleteAsync( ( p, e ) -> {
                finishCheck( outText, outError );
            } );
            // The error stream is read on its own thread so a full error pipe cannot block the
            // script while stdout is read here.
            readerThread = new Thread( () -> {
                Thread.currentThread().setName( "Error stream reader" );
                try( InputStream inError = process.getErrorStream() ) {
                    int c;
                    while( (c = inError.read()) >= 0 ) {
                        outError.append( (char)c );
                    }
                } catch( IOException e ) {
                    PDFCCore.LOGGER_COMPARE.error( e );
                }
            } );
            readerThread.start();

            try( InputStream inRead = process.getInputStream() ) {
                int c;
                while( (c = inRead.read()) >= 0 ) {
                    outText.append( (char)c );
                }
            } catch( IOException e ) {
                PDFCCore.LOGGER_COMPARE.error( e );
            }

            // if checkonly is active we wait five seconds, otherwise we give the installation five minutes
            process.waitFor( 5, checkOnly ? TimeUnit.SECONDS : TimeUnit.MINUTES );
            // Reached after stdout closed; if the process has not exited yet exitValue throws
            // inside finishCheck.
            finishCheck( outText, outError );
        } finally {
            process.destroy();
            process = null;
        }
    }

    private synchronized void finishCheck( @Nonnull StringBuilder outText, @Nonnull StringBuilder outError ) {
        // Both the exit hook and runCheck call this; whichever comes after the reset to null does
        // nothing.
        if( process == null ) {
            return; // this happens if the check was already finished and the process was reset
        }
        if( process.exitValue() == 0 ) {
            message = null;
            installRequired = Boolean.FALSE;
            checksPassed = Boolean.TRUE;
        } else {
            checksPassed = Boolean.FALSE;
            installRequired = Boolean.TRUE;
            // On failure the message holds the script output followed by its error output.
            message = outText + "\n" + outError;
        }

        // The temp script is deleted after each finished check, so a later check on this instance
        // copies it again.
        scriptFile.delete();
        scriptFile = null;
        readerThread = null;
        if( listener != null ) {
            listener.accept( this );
        }
    }

}
