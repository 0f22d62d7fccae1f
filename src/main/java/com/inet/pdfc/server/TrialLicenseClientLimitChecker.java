package com.inet.pdfc.server;

import com.inet.error.BaseErrorCode;
import com.inet.pdfc.LicenseModel;
import com.inet.pdfc.PDFCLicenseChecker;
import com.inet.pdfc.error.PdfcException;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Limits the number of clients of a server that runs with a trial license: the first {@link #MAX_TRIAL_CLIENTS}
 * remote addresses are served, every further address is refused as long as the server runs. Other licenses are not
 * limited here.
 */
public class TrialLicenseClientLimitChecker
{
    /**
     * The number of different client addresses a trial license serves.
     */
    public static final int MAX_TRIAL_CLIENTS = 3;

    private static final Set<String> CLIENTS = new LinkedHashSet<>();

    /**
     * Checks a request of a client against the client limit of a trial license. The address is counted if the limit
     * is not reached.
     *
     * @param remoteAddr the address of the client
     * @throws PdfcException if the server runs with a trial license and the address is beyond the limit
     */
    public static void throwIfExceedsClientLimit( @Nullable String remoteAddr ) throws PdfcException
    {
        LicenseModel license = PDFCLicenseChecker.getCurrentLicenseModel();
        if( !license.isTrial() )
        {
            return;
        }
        String client = remoteAddr == null ? "" : remoteAddr;
        synchronized( CLIENTS )
        {
            if( CLIENTS.contains( client ) )
            {
                return;
            }
            if( CLIENTS.size() < MAX_TRIAL_CLIENTS )
            {
                CLIENTS.add( client );
                return;
            }
        }
        throw PdfcException.create( BaseErrorCode.MaxClients, Integer.valueOf( MAX_TRIAL_CLIENTS ) );
    }
}
