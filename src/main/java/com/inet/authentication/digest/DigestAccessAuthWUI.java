/*
 * Implements HTTP digest access authentication as a remote login processor that keeps per-instance
 * challenge state between two requests. requestLoginData must run first: it clears the previous
 * login, creates a fresh nonce, remembers the request URI and sends a 401 with a WWW-Authenticate
 * challenge. On the following request, transferClientLoginData parses the Authorization header. It
 * then passes the header to isAuthorized, which checks realm, URI, nonce, nonce count and qop and
 * recomputes the response from the subclass's stored hash. Only a matching response sets the login
 * ID.
 */
package com.inet.authentication.digest;

import com.inet.annotations.InternalApi;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.RemoteLoginProcessor;
import com.inet.plugin.ApplicationDescription;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.UUID;

import javax.annotation.SuppressFBWarnings;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Http digest access authentication
 */
@InternalApi
public abstract class DigestAccessAuthWUI extends RemoteLoginProcessor {

    /**
     * Shared by every instance; filled from the application name on the first challenge and
     * compared with the realm in each header.
     */
    private static String realm;

    private String loginId;
    private String nonce;
    /**
     * Stays true until one header has been checked against the current nonce, so a nonce is usable
     * only once per challenge.
     */
    private boolean firstRequest = true;
    /**
     * Captured at challenge time including the query, e.g. "/app/login?x=1"; the header's uri must
     * match it exactly.
     */
    private String requestUri;

    /**
     * @param accountProvider the authentication description
     */
    protected DigestAccessAuthWUI( AuthenticationDescription accountProvider ) {
        super( accountProvider );
    }

    @Override
    public String getLoginID() {
        return loginId;
    }

    @Override
    public boolean isMasterPassword() {
        return false;
    }

    @Override
    public void requestLoginData( HttpServletRequest request, HttpServletResponse response ) {
        if( realm == null ) {
            realm = ApplicationDescription.get().getApplicationName();
        }
        // Clearing the login ID keeps transferClientLoginData from short-circuiting on an earlier
        // login.
        loginId = null;
        firstRequest = true;
        // Nanotime plus a random UUID makes each nonce distinct; Base64 keeps it free of quotes
        // and commas in the header.
        String nonceData = System.nanoTime() + ":" + UUID.randomUUID().toString();
        nonce = Base64.getEncoder().encodeToString( nonceData.getBytes( StandardCharsets.UTF_8 ) );
        requestUri = request.getRequestURI();
        if( request.getQueryString() != null ) {
            requestUri += '?' + request.getQueryString();
        }

        StringBuilder response_builder = new StringBuilder();
        response_builder.append( "Digest " );
        response_builder.append( "realm=\"" ).append( realm ).append( "\"" ).append( "," );
        response_builder.append( "qop=\"auth\"" ).append( "," );
        response_builder.append( "nonce=\"" ).append( nonce ).append( "\"" );
        response.addHeader( "WWW-Authenticate", response_builder.toString() );
        try {
            // An IOException here is only logged, so the challenge header may not reach the
            // client.
            response.sendError( HttpServletResponse.SC_UNAUTHORIZED );
        } catch( IOException e ) {
            LOGGER.debug( e );
        }
    }

    @Override
    public boolean transferClientLoginData( HttpServletRequest request, HttpServletResponse response ) {
        // Once a login ID is known, later requests pass without reparsing the header.
        if( getLoginID() != null ) {
            return true;
        }
        String authorization = request.getHeader( "Authorization" );
        DigestAuthorizationHeader authorizationHeader = DigestAuthorizationHeader.from( authorization );
        if( authorizationHeader == null ) {
            LOGGER.error( "Wrong authorization header: " + authorization );
            // Returns true without a login ID, so getLoginID stays null and the login does not
            // succeed.
            return true;
        }
        if( isAuthorized( request.getMethod(), authorizationHeader ) ) {
            loginId = authorizationHeader.getUsername();
        } else {
            LOGGER.debug( "Unsuccessful authentication with header: " + authorization );
        }
        // Set after any parsed header, successful or not, so a retry with the same nonce fails
        // until a new challenge is issued.
        firstRequest = false;
        return true;
    }

    /**
     * Returns the user's hashed password. HA1 = MD5(A1) = MD5(username:realm:password). This value depends only on the
     * username, realm and password. It can, therefore, be pre-calculated; this is useful, for example, when the MD5
     * algorithm is used to store passwords rather than plain text in a password file. On login, the password is hashed
     * and compared against the stored hash.
     *
     * @param username The user
     * @param realm    One scope of a web resource
     * @return The hash value of MD5(A1) or null if there is no user
     */
    protected abstract String getHashValueOfA1( String username, String realm );

    private boolean isAuthorized( String method, DigestAuthorizationHeader header ) {
        // check the header
        if( !header.getRealm().equals( realm ) ) {
            return false;
        }
        if( !header.getUri().equals( requestUri ) ) {
            return false;
        }
        if( nonce == null || !nonce.equals( header.getNonce() ) ) {
            return false;
        }
        try {
            // nc is hexadecimal, e.g. "00000001" parses to 1; only 1 is accepted, and only on the
            // first attempt.
            long nc = Long.parseLong( header.getNc(), 16 );
            if( !firstRequest || nc != 1 ) {
                return false;
            }
        } catch( NumberFormatException e ) {
            return false;
        }
        if( !header.getQop().equals( "auth" ) ) {
            return false;
        }
        String a1 = getHashValueOfA1( header.getUsername(), header.getRealm() );
        if( a1 == null ) {
            return false;
        }
        // With method GET and uri "/app", A2 is "GET:/app"; the expected response is MD5 of HA1,
        // nonce, nc, cnonce, qop and MD5(A2) joined by colons.
        String a2 = String.format( "%s:%s", method, header.getUri() );
        String hash = md5( String.format( "%s:%s:%s:%s:%s:%s",
            a1, header.getNonce(), header.getNc(), header.getCnonce(), header.getQop(), md5( a2 ) ) );
        return hash.equals( header.getResponse() );
    }

    @SuppressFBWarnings(value = "WEAK_MESSAGE_DIGEST_MD5", justification = "legacy protocol required MD5")
    protected static String md5( String value ) {
        try {
            MessageDigest md = MessageDigest.getInstance( "MD5" );
            md.update( value.getBytes() );
            // BigInteger drops leading zero bytes, so a digest starting with 0x0a yields 31 hex
            // digits and one "0" is prepended to reach 32.
            String digest = new BigInteger( 1, md.digest() ).toString( 16 );
            while( digest.length() < 32 ) {
                digest = "0" + digest;
            }
            return digest;
        } catch( NoSuchAlgorithmException e ) {
            throw new RuntimeException( e );
        }
    }
}
