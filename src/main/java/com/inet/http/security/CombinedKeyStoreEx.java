/*
 * Adds debug logging to the combined key store: after each member store loads, if the config
 * logger has debug enabled, it logs the member type followed by the issuer of each X.509
 * certificate in that member.
 */
package com.inet.http.security;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;

/**
 * The {@link java.security.KeyStore} provided by the {@link CombinedProvider}
 */
public class CombinedKeyStoreEx extends CombinedKeyStore
{

    @Override
    protected void logRootCertificates( @Nonnull String alogrithm, @Nonnull KeyStoreSpi newStore )
    {
        Logger configLogger = LogManager.getConfigLogger();
        if( configLogger.isDebug() )
        {
            // do not block the thread creating the key store.
            ForkJoinPool.commonPool().execute( () -> {
                StringBuilder sb = new StringBuilder();
                sb.append( alogrithm ).append( '\n' );
                Enumeration<String> entries = newStore.engineAliases();
                while( entries.hasMoreElements() )
                {
                    Certificate cert = newStore.engineGetCertificate( entries.nextElement() );
                    if( cert instanceof X509Certificate )
                    {
                        X509Certificate x509 = (X509Certificate)cert;
                        sb.append( '\t' ).append( x509.getIssuerX500Principal() ).append( '\n' );
                    }
                }
                configLogger.debug( sb );
            } );
        }
    }

}
