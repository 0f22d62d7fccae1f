package com.inet.report.config.structure;

import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.LicenseKeyInfo;

import java.util.Collection;

/**
 * Checks the given license keys, adds the result to the shared results and notifies all waiting threads.
 */
public class LicenseCheckTask implements Runnable
{
    private String ip;
    private int version;
    private String keys;
    private final Collection<LicenseCheckResult> results;
    /**
     * Per-task monitor. Threads in LicenseChecker wait on it for this task's result.
     */
    private final Object lock = new Object();
    private LicenseCheckResult result;

    /**
     * @param ip the ip for the check
     * @param version the server version
     * @param results the collection the result is added to
     * @param keys the comma separated keys
     */
    public LicenseCheckTask(String ip, int version, Collection<LicenseCheckResult> results, String keys)
    {
        this.ip = ip;
        this.version = version;
        this.results = results;
        this.keys = keys;
    }


    /*
     * (non-Javadoc)
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        try
        {
            boolean plus = false;
            // With null keys the result still gets stored, with plus false.
            if (keys != null)
            {
                // Keys are comma separated and each is trimmed. " k1, k2 " becomes "k1" and "k2".
                String[] keysList = keys.trim( ).split( "," );
                for( String k : keysList )
                {
                    LicenseKeyInfo licenseKeyInfo = ConfigurationManager.getInstance( ).getLicenseKeyInfo( k.trim( ) );
                    // The first key passing all five checks decides. plus takes that key's flag
                    // even if a later key would be Plus.
                    if( licenseKeyInfo.isValid( ) && !licenseKeyInfo.isExpired( ) && licenseKeyInfo.isValidCPUCount( ) && licenseKeyInfo.isValidIPAddress( ) && licenseKeyInfo.isValidVersion( ) )
                    {
                        plus = licenseKeyInfo.isPlus( );
                        break;
                    }
                }
            }
            // The result is set before the notify in finally, so woken waiters can read it through
            // getResult.
            result = new LicenseCheckResult(ip, version, plus, keys);
            results.add( result);
        } finally
        {
            // Waiters are woken even if a lookup throws. In that case result stays null and
            // nothing is added to results.
            synchronized( lock )
            {
                this.lock.notifyAll( );
            }
        }
    }


    /**
     * @return the ip
     */
    public String getIp()
    {
        return ip;
    }


    /**
     * @return the version
     */
    public int getVersion()
    {
        return version;
    }

    public Object getLock()
    {
        return lock;
    }

    /**
     * @return the result, or null if the check has not finished
     */
    public LicenseCheckResult getResult()
    {
        return result;
    }

    /**
     * @return the keys
     */
    public String getKeys()
    {
        return keys;
    }

}
