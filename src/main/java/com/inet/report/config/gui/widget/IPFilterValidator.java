package com.inet.report.config.gui.widget;

import com.inet.report.config.structure.MsgAdmin;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * Checks the entries of an IP filter: a single IPv4 or IPv6 address, or a range "from - to" of two addresses of the
 * same kind where the first is not greater than the second.
 */
class IPFilterValidator {

    private static final Pattern IPV4 = Pattern.compile( "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}" );

    private static final Pattern IPV6 = Pattern.compile( "[0-9a-fA-F:.]*:[0-9a-fA-F:.]*" );

    /**
     * Checks a single address.
     *
     * @param text the entered text
     * @return the error message or null if the address is valid
     */
    String checkSingle( String text ) {
        return parse( text ) == null ? MsgAdmin.getInstance().getMsg( "IPFilterPanel.errorInvalidIP", text == null ? "" : text.trim() ) : null;
    }

    /**
     * Checks a range in the form "from - to".
     *
     * @param text the entered text
     * @return the error message or null if the range is valid
     */
    String checkRange( String text ) {
        String[] fromTo = text == null ? new String[0] : text.trim().split( "\\s*-\\s*" );
        if( fromTo.length != 2 ) {
            return MsgAdmin.getInstance().getMsg( "IPFilterPanel.errorInvalidRange", text == null ? "" : text.trim() );
        }
        byte[] from = parse( fromTo[0] );
        if( from == null ) {
            return MsgAdmin.getInstance().getMsg( "IPFilterPanel.errorInvalidIP", fromTo[0] );
        }
        byte[] to = parse( fromTo[1] );
        if( to == null ) {
            return MsgAdmin.getInstance().getMsg( "IPFilterPanel.errorInvalidIP", fromTo[1] );
        }
        if( from.length != to.length || new BigInteger( 1, from ).compareTo( new BigInteger( 1, to ) ) > 0 ) {
            return MsgAdmin.getInstance().getMsg( "IPFilterPanel.errorInvalidRange", text.trim() );
        }
        return null;
    }

    /**
     * Parses a literal address without any name lookup.
     *
     * @param text the text
     * @return the bytes of the address or null if it is not an IPv4 or IPv6 literal
     */
    private static byte[] parse( String text ) {
        if( text == null ) {
            return null;
        }
        String ip = text.trim();
        if( !IPV4.matcher( ip ).matches() && !IPV6.matcher( ip ).matches() ) {
            return null;
        }
        try {
            // only literals reach this point, so no DNS query is made
            return InetAddress.getByName( ip ).getAddress();
        } catch( UnknownHostException e ) {
            return null;
        }
    }
}
