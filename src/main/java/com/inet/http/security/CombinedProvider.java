package com.inet.http.security;

import com.inet.error.ErrorCode;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.util.IOFunctions;

import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * A provider that registers the combined keystore as trust store and can add user root certificates to it.
 */
public class CombinedProvider extends Provider
{

    private static final String KEYSTORE_TYPE = "Combined";

    static
    {
        Security.addProvider( new CombinedProvider() );
        System.setProperty( "javax.net.ssl.trustStoreType", KEYSTORE_TYPE );
    }

    private CombinedProvider()
    {
        super( "CombinedKeystore", 1.0, "Combined keystore provider" );
        put( "KeyStore." + KEYSTORE_TYPE, CombinedKeyStoreEx.class.getName() );
    }

    /**
     * Get the keystore type used by the combined key store
     *
     * @return Returns a constant string with the name of this provider.
     */
    @Nonnull
    public static String getKeystoreType()
    {
        return KEYSTORE_TYPE;
    }

    /**
     * Add certificates to the combined truststore
     *
     * @param fileOrUrl file or url that contains the certificates
     */
    public static void addCertificates( @Nonnull String fileOrUrl )
    {
        try
        {
            byte[] buffer = IOFunctions.getFileBuffer( IOFunctions.getURLFromString( fileOrUrl ) );
            Collection<? extends Certificate> certs = CertificateFactory.getInstance( "X.509" )
                    .generateCertificates( new FastByteArrayInputStream( buffer ) );

            for( Provider provider : Security.getProviders() )
            {
                for( Service service : provider.getServices() )
                {
                    if( "KeyStore".equals( service.getType() ) )
                    {
                        switch( service.getAlgorithm() )
                        {
                            case "JKS":
                                // add the certificates to an extra JKS
                                KeyStoreSpi newStore = (KeyStoreSpi)service.newInstance( null );
                                newStore.engineLoad( null, null );
                                for( Certificate cert : certs )
                                {
                                    newStore.engineSetCertificateEntry( ( (X509Certificate)cert ).getSubjectX500Principal().getName(),
                                                                        cert );
                                }
                                // and register that store in the combined keystore
                                CombinedKeyStore.addExtraKeyStrore( newStore );

                                // logging root certificates
                                CombinedKeyStoreEx instance = new CombinedKeyStoreEx();
                                instance.logRootCertificates( fileOrUrl, newStore );

                                return;
                        }
                    }
                }
            }
        }
        catch( Throwable e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

}
