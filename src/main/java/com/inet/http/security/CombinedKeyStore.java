/*
 * Presents several key stores as one read-only KeyStoreSpi. engineLoad rebuilds the member list
 * from every installed provider's KeyStore services named JKS, Windows-ROOT, Windows-MY or
 * KeychainStore, then appends the stores registered through addExtraKeyStrore. Lookups walk the
 * members in list order and return the first hit, while aliases and size combine all members. The
 * static extraKeyStores and latestInstance, guarded by the class lock, let a store added later
 * reach the most recently loaded instance and every later load. Writes, key retrieval, creation
 * dates, reverse alias lookup and engineStore throw UnsupportedOperationException.
 */
package com.inet.http.security;

import com.inet.shared.utils.CompoundEnumeration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Combined keystore (JKS + platform specific stores)
 *
 */
public class CombinedKeyStore extends KeyStoreSpi
{
    /**
     * Stores registered through addExtraKeyStrore; null until the first one is added. Each
     * engineLoad appends them after the provider stores, so they are consulted last. Guarded by
     * the class lock.
     */
    private static List<KeyStoreSpi> extraKeyStores;
    /**
     * The instance whose engineLoad finished last; addExtraKeyStrore adds new stores to it
     * directly so an already loaded store sees them without reloading.
     */
    private static CombinedKeyStore latestInstance;

    /**
     * Member stores in lookup order; for an alias present in several members, the earliest one
     * answers.
     */
    private final List<KeyStoreSpi> stores = new ArrayList<>();

    /**
     * @return Returns the default cacerts file
     *
     * @throws IOException IOException
     */
    @Nullable
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "There is no user input here, except for the user.home directory which still requires a pre-defined sub-structure." )
    static FileInputStream openDefaultCacerts() throws IOException
    {
        // Returns null when the file is missing, so engineLoad then passes a null stream to the
        // JKS store. The caller owns the returned stream.
        String home = System.getProperty( "java.home" );
        File cacerts = new File( home,
                                 "lib" + File.separator + "security" + File.separator + "cacerts" );

        if( cacerts.exists() )
        {
            return new FileInputStream( cacerts );
        }

        return null;
    }

    /**
     * Throws itself; the declared return type only lets callers write "throw
     * unsupportedOperation()" so the compiler sees the method end there.
     */
    private UnsupportedOperationException unsupportedOperation()
    {
        throw new UnsupportedOperationException( "CombinedKeyStore method" );
    }

    @Override
    public Key engineGetKey( String alias, char[] password ) throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        throw unsupportedOperation();
    }

    @Override
    public Certificate[] engineGetCertificateChain( String alias )
    {
        // The first member returning a non-null chain wins, so the same alias in a later member is
        // never reached.
        for( KeyStoreSpi store : stores )
        {
            Certificate[] certChain = store.engineGetCertificateChain( alias );
            if( certChain != null )
            {
                return certChain;
            }
        }
        return null;
    }

    @Override
    public Certificate engineGetCertificate( String alias )
    {
        for( KeyStoreSpi store : stores )
        {
            Certificate cert = store.engineGetCertificate( alias );
            if( cert != null )
            {
                return cert;
            }
        }
        return null;
    }

    @Override
    public Date engineGetCreationDate( String alias )
    {
        throw unsupportedOperation();
    }

    @Override
    public void engineSetKeyEntry( String alias, Key key, char[] password, Certificate[] chain ) throws KeyStoreException
    {
        throw unsupportedOperation();
    }

    @Override
    public void engineSetKeyEntry( String alias, byte[] key, Certificate[] chain ) throws KeyStoreException
    {
        throw unsupportedOperation();
    }

    @Override
    public void engineSetCertificateEntry( String alias, Certificate cert ) throws KeyStoreException
    {
        throw unsupportedOperation();
    }

    @Override
    public void engineDeleteEntry( String alias ) throws KeyStoreException
    {
        throw unsupportedOperation();
    }

    @Override
    public Enumeration<String> engineAliases()
    {
        // Generic array creation needs the unchecked cast. Enumerations are chained in member
        // order without removing duplicates, so an alias held by two members appears twice.
        @SuppressWarnings( "unchecked" )
        Enumeration<String>[] list = new Enumeration[stores.size()];
        for( int i = 0; i < list.length; i++ )
        {
            list[i] = stores.get( i ).engineAliases();
        }
        return new CompoundEnumeration<>( list );
    }

    @Override
    public boolean engineContainsAlias( String alias )
    {
        for( KeyStoreSpi store : stores )
        {
            if( store.engineContainsAlias( alias ) )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public int engineSize()
    {
        // Plain sum of member sizes: an alias present in two members counts 2 here although
        // lookups return only the first.
        int size = 0;
        for( KeyStoreSpi store : stores )
        {
            size += store.engineSize();
        }
        return size;
    }

    @Override
    public boolean engineIsKeyEntry( String alias )
    {
        for( KeyStoreSpi store : stores )
        {
            if( store.engineIsKeyEntry( alias ) )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean engineIsCertificateEntry( String alias )
    {
        for( KeyStoreSpi store : stores )
        {
            if( store.engineIsCertificateEntry( alias ) )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public String engineGetCertificateAlias( Certificate cert )
    {
        throw unsupportedOperation();
    }

    @Override
    public void engineStore( OutputStream stream, char[] password ) throws IOException, NoSuchAlgorithmException, CertificateException
    {
        throw unsupportedOperation();
    }

    @Override
    public void engineLoad( InputStream stream, char[] password )
            throws IOException, NoSuchAlgorithmException, CertificateException
    {
        // Cleared first so a second load replaces the members instead of adding another copy of
        // each.
        stores.clear();
        // Every matching service of every provider becomes one member, so a type offered by two
        // providers yields two members.
        for( Provider provider : Security.getProviders() )
        {
            for( Provider.Service service : provider.getServices() )
            {
                if( "KeyStore".equals( service.getType() ) )
                {
                    String alogrithm = service.getAlgorithm();
                    switch( alogrithm )
                    {
                        case "JKS":
                        case "Windows-ROOT":
                        case "Windows-MY":
                        case "KeychainStore":
                            // only the JKS store is loaded from a stream, by default the cacerts of the JRE
                            InputStream storeStream = alogrithm.equals( "JKS" ) ? stream == null ? openDefaultCacerts() : stream : null;
                            KeyStoreSpi newStore = (KeyStoreSpi)service.newInstance( null );
                            // An exception here ends the load with only the members added so far
                            // in the list.
                            newStore.engineLoad( storeStream, password );
                            stores.add( newStore );
                            // Hook for subclasses; does nothing in this class.
                            logRootCertificates( alogrithm, newStore );
                            break;
                        default:
                            // ignore other stores
                    }
                }
            }
        }
        // Holding the class lock makes setting latestInstance and copying extraKeyStores one step,
        // so a concurrent addExtraKeyStrore lands either in the copied list or directly in this
        // instance, not in neither or both.
        synchronized( CombinedKeyStore.class )
        {
            latestInstance = this;
            if( extraKeyStores != null )
            {
                stores.addAll( extraKeyStores );
            }
        }
    }

    /**
     * Log the root certificates if debugging is enabled
     *
     * @param alogrithm alogrithm name
     * @param newStore keystore
     */
    protected void logRootCertificates( @Nonnull String alogrithm, @Nonnull KeyStoreSpi newStore )
    {

    }

    /**
     * Add a new store to the combined {@link KeyStoreSpi}
     *
     * @param store the keystore
     */
    protected static void addExtraKeyStrore( @Nonnull KeyStoreSpi store )
    {
        // Same lock as the end of engineLoad, keeping extraKeyStores and latestInstance consistent
        // with each other.
        synchronized( CombinedKeyStore.class )
        {
            if( extraKeyStores == null )
            {
                extraKeyStores = new ArrayList<>();
            }
            extraKeyStores.add( store );
            // Only the most recently loaded instance is updated; other instances pick the store up
            // at their next engineLoad.
            if( latestInstance != null )
            {
                latestInstance.stores.add( store );
            }
        }
    }

}
