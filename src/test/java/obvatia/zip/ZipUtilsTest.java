package obvatia.zip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ZipUtilsTest {

    @Test
    public void passwordZipRoundTripAndZipSlipRefused( @TempDir Path dir ) throws Exception {
        File report = Files.writeString( dir.resolve( "report.txt" ), "12.34 kg" ).toFile();
        File zip = dir.resolve( "out.zip" ).toFile();
        ZipUtils.encryptAndArchiveFiles( new File[] { report }, zip, "pw" );

        File dest = Files.createDirectories( dir.resolve( "dest" ) ).toFile();
        assertThrows( AbsZipException.class, () -> ZipUtils.decryptZipFile( zip, "wrong", dest ) );
        List<File> files = ZipUtils.decryptZipFile( zip, "pw", dest );
        assertEquals( 1, files.size() );
        assertEquals( "12.34 kg", Files.readString( files.get( 0 ).toPath() ) );

        File evil = dir.resolve( "evil.zip" ).toFile();
        try( ZipOutputStream out = new ZipOutputStream( new FileOutputStream( evil ) ) ) {
            out.putNextEntry( new ZipEntry( "../escaped.txt" ) );
            out.write( 1 );
        }
        AbsZipException ex = assertThrows( AbsZipException.class, () -> ZipUtils.decryptZipFile( evil, "pw", dest ) );
        assertTrue( ex.getMessage().contains( "outside" ) );
        assertTrue( !dir.resolve( "escaped.txt" ).toFile().exists() );
    }
}
