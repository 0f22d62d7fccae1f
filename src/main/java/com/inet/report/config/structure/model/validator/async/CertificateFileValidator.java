/*
 * Checks a file path property. It trims the value, rejects blank values and directories, then
 * reads a regular file with SSLCertificateReader and reports an unreadable file or one without a
 * certificate. A path that names no existing file is neither file nor directory, so it passes.
 */
package com.inet.report.config.structure.model.validator.async;

import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.i18n.Msg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Validates that the given file contains a readable certificate.
 *
 *
 */
public class CertificateFileValidator implements ConfigValidator<String> {

    private static final long serialVersionUID = 1L;

    @Override
    public String check( ConfigProperty<String> configItem ) {
        String filename = configItem.getValue();
        // A blank value such as "   " is reported as empty, and the untrimmed value is passed as
        // the message argument.
        if( filename == null || filename.trim().length() == 0 ) {
            return MsgAdmin.getInstance().getMsg( "error.validator.empty", Msg.getThreadLocale(), filename );
        }
        filename = filename.trim();
        File file = new File( filename );
        if( file.isDirectory() ) {
            return MsgAdmin.getInstance().getMsg(
                                                  "config.error.shouldNotBeADirectory",
                                                  Msg.getThreadLocale(),
                                                  filename );
        }
        if( file.isFile() ) {
            try {
                // A null certificate and a GeneralSecurityException both give the same "not a
                // valid certificate" message. Only an IOException is reported as unreadable.
                if( new SSLCertificateReader( new FileInputStream( file ), null ).getCertificate() == null ) {
                    return MsgAdmin.getInstance().getMsg( "error.validator.certificate.notAValidCertificate",
                                                          Msg.getThreadLocale(), filename );
                }
            } catch( IOException ex ) {
                return MsgAdmin.getInstance().getMsg( "error.validator.certificate.notReadable", Msg.getThreadLocale(),
                                                      filename );
            } catch( GeneralSecurityException ex ) {
                return MsgAdmin.getInstance().getMsg( "error.validator.certificate.notAValidCertificate",
                                                      Msg.getThreadLocale(), filename );
            }
        }
        return null;
    }
}
