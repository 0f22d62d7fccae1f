package com.inet.report.config.checker;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigValue;
import com.inet.lib.list.StringList;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.config.ConfigKey;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.annotation.Nullable;

/**
 * Parses a comma-separated host filter. An entry with a leading "-" denies a host, "a-b" gives an
 * inclusive range, and any other entry allows a host or an address prefix.
 */
@InternalApi
public class IPFilterChecker {

    /**
     * Compared by identity in isAllowedHost: only an empty or null filter sets this exact array,
     * which means allow everything.
     */
    private static final String[] EMPTY = new String[0];

    private String[] allowedHosts = EMPTY;
    private String[] deniedHosts = null;
    private String[][] allowedRanges = null;

    private static final ConfigValue<String> filterValue = new ConfigValue<String>(ConfigKey.REMOTE_INTERFACE_IPFILTER) {
        @Override
        protected void setValue(@Nullable String strValue) throws IllegalArgumentException {
            // Each new configuration value re-parses the filter of the shared instance in place.
            getInstance().parseFilter(strValue);
        }
    };
    private static IPFilterChecker instance;

    private IPFilterChecker() {

    }

    private IPFilterChecker(String filter) {
        parseFilter(filter);
    }

    /**
     * Parses the filter value into allowed hosts, denied hosts and allowed ranges.
     *
     * @param filter the filter
     */
    private void parseFilter(String filter) {
        if (filter == null || filter.length() == 0) {
            allowedHosts = EMPTY;
            return;
        }

        // remove any whitespace
        filter = filter.replaceAll("\\s", "");
        StringList shosts = new StringList();
        StringList discarded_hosts = new StringList();
        Vector<String[]> ranges = new Vector<String[]>();
        // Delimiters are returned as tokens. The "," tokens, together with any one-character
        // entry, are dropped by the length check below.
        StringTokenizer st = new StringTokenizer(filter, ",", true);
        while (st.hasMoreElements()) {
            String host = st.nextToken().trim();
            if (host.length() <= 1) {
                continue;
            }
            if (host.charAt(0) == '-') { // discard this host
                if (host.length() > 1) {
                    host = host.substring(1, host.length());
                    discarded_hosts.addElement(host);
                }
                continue;
            }
            // The entry is split at the first '-'. A second '-' in the end part makes the whole
            // entry invalid, and it is ignored.
            if (host.indexOf('-') != -1) {
                String start = host.substring(0, host.indexOf('-'));
                String end = host.substring(host.indexOf('-') + 1, host.length());
                if (end.indexOf('-') == -1) {
                    ranges.add(new String[] { start, end });
                } else {
                    // the host looks like (a.b.c1-c2-d) and in not valid
                    if (com.inet.report.BaseUtils.isWarning()) {
                        com.inet.report.BaseUtils.warning("The ip address filter '" + host + "' is not valid and will not be used for filtering.");
                    }
                }
            } else {
                shosts.addElement(host);
            }
        }
        allowedHosts = shosts.toArray();
        deniedHosts = discarded_hosts.toArray();
        allowedRanges = new String[ranges.size()][2];
        for (int s = 0; s < allowedRanges.length; s++) {
            allowedRanges[s] = ranges.elementAt(s);
        }
    }

    /**
     * Check the current filter for allowing the remote host.
     *
     * @param hostAddress the remote host address
     * @return true, if connection is allowed
     */
    public boolean isAllowedHost(String hostAddress) {
        // shortcut for no filter
        if (allowedHosts == EMPTY) {
            return true;
        }

        try {
            if (deniedHosts != null && deniedHosts.length > 0) {

                for (String host : deniedHosts) {
                    if (IOFunctions.compareIPAdress(host, hostAddress) == 0 || matchesAddressPrefix(host, hostAddress.toString())) {
                        return false;
                    }
                }
            }
            if (allowedHosts != null && allowedHosts.length > 0) {

                for (String host : allowedHosts) {
                    if (IOFunctions.compareIPAdress(host, hostAddress) == 0 || matchesAddressPrefix(host, hostAddress.toString())) {
                        return true;
                    }
                }
            }
            // Both range ends are inclusive. A start comparing as -1 and an end comparing as 1 is
            // taken to mean the address lies between them.
            for (String[] range : allowedRanges) {
                int com_start = IOFunctions.compareIPAdress(range[0], hostAddress);
                if (com_start == 0) {
                    return true;
                }
                int com_end = IOFunctions.compareIPAdress(range[1], hostAddress);
                if (com_end == 0) {
                    return true;
                }

                if (com_start == -1 && com_end == 1) {
                    return true;
                }
            }
        } catch (Throwable e) {
            com.inet.report.BaseUtils.warning(e);
            return false;
        }
        // When no allow entries or ranges remain, only denials were configured, so every host not
        // denied is allowed.
        return allowedHosts.length == 0 && allowedRanges.length == 0;
    }

    /**
     * Checks whether the address starts with the given entry, ending at a segment boundary of the address.
     *
     * @param host the filter entry
     * @param hostAddress the remote host address
     * @return true, if the entry is a leading part of the address made of whole segments
     */
    private static boolean matchesAddressPrefix(String host, String hostAddress) {
        if (host.length() == 0 || !hostAddress.startsWith(host)) {
            return false;
        }
        if (hostAddress.length() == host.length()) {
            return true;
        }
        char last = host.charAt(host.length() - 1);
        char next = hostAddress.charAt(host.length());
        // The match succeeds if the entry ends with a separator or if the address continues with
        // one.
        return last == '.' || last == ':' || next == '.' || next == ':';
    }

    /**
     * Check the current filter for allowing the remote host
     *
     * However, if the forwardedAddress is set, then it is ensured that both addresses are allowed, if no permission is
     * prevented on eiter, the connection is allowed.
     *
     * @param hostAddress the remote host address
     * @param forwardedAddress the forwarded address
     *
     * @return true, if connection is allowed
     */
    public boolean isAllowedHost(String hostAddress, String forwardedAddress) {
        boolean allowed = isAllowedHost(hostAddress);
        // A blank forwarded address is ignored. Otherwise the forwarded address must pass as well,
        // so a denial of either address denies the connection.
        if (allowed && forwardedAddress != null && forwardedAddress.trim().length() > 0) {
            hostAddress = forwardedAddress.substring(forwardedAddress.lastIndexOf(',') + 1).trim();
            allowed = isAllowedHost(hostAddress);
        }
        return allowed;
    }

    /**
     * Get the current filter instance
     *
     * @return the instance
     */
    public static IPFilterChecker getInstance() {
        if (instance == null) {
            instance = new IPFilterChecker();
        }

        return instance;
    }

    /**
     * Checks for a given ip address and forward IP address and a filter, if the access is allowed
     *
     * @param remoteAddress the remote IP address
     * @param forwardAddress the forwarded address, can be null
     * @param filter the filter value, can be null or empty for allow all
     * @return true, if access is allowed
     */
    public static boolean performTheoreticalCheck(String remoteAddress, String forwardAddress, String filter) {
        // Uses a separate instance, so testing a filter never changes the shared filter.
        return new IPFilterChecker(filter).isAllowedHost(remoteAddress, forwardAddress);
    }

}
