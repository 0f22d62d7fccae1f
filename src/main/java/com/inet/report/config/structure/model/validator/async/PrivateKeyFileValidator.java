/*
 * Validates that a configured path names a file holding a readable RSA private key, returning a
 * localized message on failure and null on success. The trimmed path is checked in order: blank,
 * directory, existing file, and anything else. Only an existing file is opened and handed to
 * SSLCertificateReader, which decodes its bytes as a PKCS#8 DER key.
 */
package com.inet.report.config.structure.model.validator.async;

import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.i18n.Msg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPrivateKey;

/**
 * A {@link ConfigValidator} to check if a file contains a valid RSA private key.
 *
 */
public class PrivateKeyFileValidator implements ConfigValidator<String> {

    private static final long serialVersionUID = 1L;

    @Override
    public String check(ConfigProperty<String> prop) {

        String privateKeyFile = prop.getValue();
        // A null or blank value is reported as an error here, so the key file is required.
        if (privateKeyFile == null || privateKeyFile.trim().length() == 0) {
            return MsgAdmin.getInstance().getMsg("error.validator.empty", Msg.getThreadLocale(),
                    new Object[] { privateKeyFile });
        }

        privateKeyFile = privateKeyFile.trim();
        File pKeyFile = new File(privateKeyFile);
        if (pKeyFile.isDirectory()) {
            return MsgAdmin.getInstance().getMsg("config.error.shouldNotBeADirectory", Msg.getThreadLocale(),
                    new Object[] { privateKeyFile });
        } else if (pKeyFile.isFile()) {
            try {
                // The certificate stream is null because only the private key is read.
                // getPrivateKey reads this stream to its end and then closes it.
                SSLCertificateReader sslSelfSignedCertificateGenerator = new SSLCertificateReader(null,
                        new FileInputStream(pKeyFile));
                RSAPrivateKey privateKey = sslSelfSignedCertificateGenerator.getPrivateKey();
                if (privateKey == null) {
                    return MsgAdmin.getInstance().getMsg("error.validator.privatekey.notAValidPrivateKey",
                            Msg.getThreadLocale(), new Object[] { privateKeyFile });
                }
            } catch (@SuppressWarnings("unused") IOException e) {
                // Raised when the file's bytes cannot be read.
                return MsgAdmin.getInstance().getMsg("error.validator.privatekey.notReadable", Msg.getThreadLocale(),
                        new Object[] { privateKeyFile });
            } catch (@SuppressWarnings("unused") GeneralSecurityException e) {
                // Raised when the bytes do not decode as a PKCS#8 RSA key.
                return MsgAdmin.getInstance().getMsg("error.validator.privatekey.notAValidPrivateKey",
                        Msg.getThreadLocale(), new Object[] { privateKeyFile });

            }
        } else {
            // A path that does not exist produces no error.
            return null;
        }

        return null;

    }
}
