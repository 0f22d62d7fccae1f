/*
 * Generates a fresh RSA key pair into a PKCS12 store with the running JDK's keytool and loads it
 * through CertificateInfo. The signature processor must report SHA256 as its digest. The raw
 * signature it produces must verify under the standard SHA256withRSA verifier with the
 * certificate's public key and the same data.
 */
package com.inet.report.certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Signature;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Signs data with a key of a key store as the PDF signature does.
 */
public class CertificateInfoTest
{
    @TempDir
    Path dir;

    @Test
    public void signsWithSha256WithoutDigestName() throws Exception
    {
        Path keyStore = dir.resolve( "sign.p12" );
        // Uses the keytool of the JVM running the test, so the store is written in a format this
        // JVM reads.
        String keytool = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder( keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "signer", "-dname", "CN=Signer",
                                              "-validity", "30", "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "changeit",
                                              "-keypass", "changeit" ).redirectErrorStream( true ).start();
        String output = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        // Waits up to two minutes; keytool's combined output becomes the failure message.
        assertTrue( process.waitFor( 2, TimeUnit.MINUTES ), output );
        assertEquals( 0, process.exitValue(), output );

        CertificateInfo info = CertificateInfo.getInstance( "PKCS12", keyStore.toString(), "changeit", "signer", null, null );
        PDFSignatureProcessor processor = info.getSignatureProcessor( null );
        // Given null for the digest, the processor is expected to fall back to SHA256.
        assertEquals( "SHA256", processor.getDigestAlgorithmName() );

        byte[] data = "signed document content".getBytes( StandardCharsets.UTF_8 );
        processor.signData( data );
        byte[] encoded = processor.getSigned( false );
        // The signature is taken as the last key-length-in-bytes of the encoded result; for the
        // 2048-bit key that is 256 bytes.
        byte[] signed = Arrays.copyOfRange( encoded, encoded.length - processor.getKeyLength() / 8, encoded.length );
        Signature verifier = Signature.getInstance( "SHA256withRSA" );
        verifier.initVerify( info.getCertificate().getPublicKey() );
        verifier.update( data );
        assertTrue( verifier.verify( signed ) );
    }
}
