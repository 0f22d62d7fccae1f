package com.inet.report.config.structure;

import java.util.Date;

/**
 * The LicenseCheckResult is the result of the license check.
 *
 * @see LicenseChecker
 */
public class LicenseCheckResult
{

    /**
     * No setters exist, so all fields keep their constructor values.
     */
    private String ip;
    private int version;
    private String keys;
    /**
     * Reflects only the first key that passed every check in LicenseCheckTask, not any key in the
     * list.
     */
    private boolean plus;
    private Date timestamp;

    /**
     * This is the LicenseCheckResult
     *
     * @param ip
     *            the ip for the check
     * @param version
     *            the server version
     * @param plus
     *            true, if a valid plus license was found
     * @param keys
     *            the checked keys
     */
    public LicenseCheckResult( String ip, int version, boolean plus, String keys )
    {
        this.ip = ip;
        this.version = version;
        this.plus = plus;
        this.keys = keys;
        // Creation time. LicenseChecker discards the result once it is more than 30 minutes older
        // than the current time.
        this.timestamp = new Date( );
    }

    /**
     * @return the ip, used for the check
     */
    public String getIp()
    {
        return ip;
    }

    /**
     * @return the version, the server version, given to the check
     */
    public int getVersion()
    {
        return version;
    }

    /**
     * @return true, if it is a valid plus license
     */
    public boolean isPlus()
    {
        return plus;
    }

    /**
     * Internal: Used to save the keys used on this check
     * @return the keys
     */
    public String getKeys()
    {
        return keys;
    }

    /**
     * Internal field used to remove outdated entries
     * @return the timestamp
     */
    public Date getTimestamp()
    {
        return timestamp;
    }
}
