package obvatia.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Upload, list and download against an SFTP server on loopback (Apache MINA SSHD in this JVM).
 */
public class SftpUtilsTest {

    @Test
    public void uploadListDownload( @TempDir Path dir ) throws Exception {
        Path remote = Files.createDirectories( dir.resolve( "remote" ) );
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost( "127.0.0.1" );
        server.setPort( 0 );
        server.setKeyPairProvider( new SimpleGeneratorHostKeyProvider( dir.resolve( "hostkey" ) ) );
        server.setPasswordAuthenticator( ( user, password, session ) -> "sftpuser".equals( user ) && "secret".equals( password ) );
        server.setSubsystemFactories( List.of( new SftpSubsystemFactory() ) );
        server.setFileSystemFactory( new VirtualFileSystemFactory( remote ) );
        server.start();
        try {
            int port = server.getPort();
            File local = Files.writeString( dir.resolve( "ABS-report.txt" ), "weights" ).toFile();
            SftpUtils.uploadFiles( "127.0.0.1", port, ".", "sftpuser", "secret", new File[] { local } );
            Files.createDirectories( remote.resolve( "folder" ) );
            Files.writeString( remote.resolve( "other.csv" ), "x" );

            assertEquals( List.of( "ABS-report.txt" ), SftpUtils.listFiles( "127.0.0.1", port, null, "sftpuser", "secret", "ABS", null, false ) );
            assertEquals( 3, SftpUtils.listFiles( "127.0.0.1", port, null, "sftpuser", "secret", null, null, true ).size() );

            File down = Files.createDirectories( dir.resolve( "down" ) ).toFile();
            SftpUtils.downloadFiles( "127.0.0.1", port, ".", "sftpuser", "secret", new File[] { new File( "ABS-report.txt" ) }, down );
            assertEquals( "weights", Files.readString( down.toPath().resolve( "ABS-report.txt" ) ) );

            assertThrows( AbsSftpException.class, () -> SftpUtils.testConnection( "127.0.0.1", port, "sftpuser", "wrong" ) );
        } finally {
            server.stop();
        }
    }
}
