/*
 * Assembles a web application archive (WAR) from a local setup directory, using the jar format.
 * Setters first fix the source directory, target file, web.xml version, server vendor,
 * configuration name and progress handler. createWar then scans the WEB-INF, META-INF, lib, core
 * and extras folders into separate lists and writes them to the archive after web.xml and any
 * vendor descriptors. A manifest entry is written last. Each entry copied from disk is streamed
 * through writeBytes, and a failure on a single entry is printed and skipped rather than ending
 * the build.
 */
package com.inet.setup.processing;

import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class ServletBuilder {

    /**
     * Path of the web.xml template. It is only filled by setWebXML, so that setter has to run
     * before createWar.
     */
    private String webXml = "";

    /**
     * Source directory for every file in the archive. Some paths append names to it directly, so a
     * value ending in a separator is expected.
     */
    private String localDir = "setup_tmp";

    private List<FileProperties> libs;
    
    private List<FileProperties> cores;

    private List<FileProperties> classes;

    private List<FileProperties> webinf;

    private List<FileProperties> metainf;
    
    private List<FileProperties> files;

    private File warfile;
    
    private String dirExtension = "";

    private boolean hasVendorWeblogic = false;

    private boolean hasVendorWebsphere = false;
    
    /**
     * Absolute path of the extras folder, fixed by the first parseExtras call and never reset. It
     * is the base that extras entry names are cut relative to.
     */
    private String root = null;
    
    private String configname = "";
    
    protected final static int WEBLOGIC = 0;
    protected final static int WEBSPHERE = 1;


    /**
     * Added to the archive without an existence check; a missing file still produces an entry,
     * left empty by writeEntry.
     */
    private final String[] rootFiles = {"Sample.jsp", "sample.rpt", "favicon.ico"};

    private final String[] libFiles = {};
    
    /**
     * Starts null and is used unguarded by createWar, so setHandler must be called before
     * building.
     */
    private AbstractUIProcessHandler handler = null;
    
    public ServletBuilder()
    {
        libs = new ArrayList<FileProperties>();
        cores = new ArrayList<FileProperties>();
        classes = new ArrayList<FileProperties>();
        webinf = new ArrayList<FileProperties>();
        metainf = new ArrayList<FileProperties>();
        files = new ArrayList<FileProperties>();
    }
    
    public void setLocalDir(String ld)
    {
        localDir = ld;
    }

    public void setWarFile( File file)
    {
        warfile = file;
    }

    /**
     * The path is built by plain concatenation with the current localDir, so setLocalDir must come
     * first. "2.4" and "2.5" (any case) choose their templates, and any other string, such as
     * "3.0", falls back to web2_3_or.xml.
     */
    public void setWebXML (String version)
    {
        if (version.equalsIgnoreCase("2.4")) {
            webXml = localDir + "webxml/web2_4_or.xml";
        } else if (version.equalsIgnoreCase("2.5")) {
            webXml = localDir + "webxml/web2_5_or.xml";
        } else {
            webXml = localDir + "webxml/web2_3_or.xml";
        }
    }

    /**
     * Values other than WEBLOGIC and WEBSPHERE are ignored. The flags are never cleared, so two
     * calls can enable both vendors.
     */
    public void setVendor (int vendor)
    {
        switch( vendor)
        {
            case WEBLOGIC:
                hasVendorWeblogic = true;
                break;
            case WEBSPHERE:
                hasVendorWebsphere = true;
        }
    }
    
    public void setConfigname(String configname)
    {
        this.configname =  configname;
    }

    public void addLib( FileProperties lib)
    {
        libs.add( lib);
    }

    public void addCore( FileProperties core)
    {
        cores.add( core);
    }

    private void addClasses( FileProperties classe)
    {
        classes.add( classe);
    }

    private void addWebinf ( FileProperties webinfFile)
    {
        webinf.add( webinfFile);
    }
    
    private void addMetainf( FileProperties metainfFile)
    {
        metainf.add( metainfFile);
    }

    /**
     * Collects only plain files directly in the folder, stored under their bare names. Subfolders
     * such as lib and classes are skipped here.
     */
    private void parseWEBINF( File dir)
    {
        if (dir.exists()) {
            File[] dateien = dir.listFiles();
            for (int i=0; i < dateien.length; i++) {
                File f = dateien[i];
                if (f.isFile()) {
                    FileProperties prop = new FileProperties (f.getName(), f.getAbsolutePath());
                    addWebinf( prop);
                }
                f = null;
            }
        }
    }
    
    private void parseMETAINF( File dir)
    {
        if (dir.exists()) {
            File[] dateien = dir.listFiles();
            for (int i=0; i < dateien.length; i++) {
                File f = dateien[i];
                if (f.isFile()) {
                    FileProperties prop = new FileProperties (f.getName(), f.getAbsolutePath());
                    addMetainf( prop);
                }
                f = null;
            }
        }
    }
    
    /**
     * Recurses into subfolders but keeps only the bare file name, so nested jars are flattened
     * into WEB-INF/lib/ in the archive.
     */
    private void parseWEBINFLIB( File dir)
    {
        if (dir.exists()) {
            File[] dateien = dir.listFiles();
            for (int i=0; i < dateien.length; i++) {
                File f = dateien[i];
                if (f.isFile()) {
                    FileProperties prop = new FileProperties (f.getName(), f.getAbsolutePath());
                    addLib( prop);
                }
                else {
                    parseWEBINFLIB( f);
                }
                f = null;
            }
        }
    }

    /**
     * The prefix passed on recursion is only the name of the immediate subfolder, not the full
     * relative path. For example, core/a/b/x.txt is recorded as "b/x.txt", and core/a/y.txt as
     * "a/y.txt".
     */
    private void parseCore( File dir, String prefix)
    {
        if (dir.exists()) {
            File[] dateien = dir.listFiles();
            for (int i=0; i < dateien.length; i++) {
                File f = dateien[i];
                if (f.isFile()) {
                    FileProperties prop = null;
                    if (prefix != null && prefix.length() > 0) {
                        prop = new FileProperties(prefix+"/"+ f.getName(), f.getAbsolutePath());
                    }
                    else {
                        prop = new FileProperties (f.getName(), f.getAbsolutePath());
                    }
                    addCore( prop);
                }
                else {
                    parseCore( f, f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf(File.separatorChar)+1));
                }
                f = null;
            }
        }
    }


    /**
     * Entry names are the absolute path minus root and one separator character. For example, with
     * root /s/extras, /s/extras/img/a.png becomes "img/a.png"; createWar later turns backslashes
     * into '/'.
     */
    private void parseExtras (File dir)
    {
        if (root == null)
            root = dir.getAbsolutePath();
        if (dir.exists()) {
            File[] dateien = dir.listFiles();
            for (int i=0; i < dateien.length; i++) {
                File f = dateien[i];
                if (f.isFile()) {
                    String name = (f.getAbsolutePath()).substring( root.length()+1);
                    FileProperties prop = new FileProperties(name, f.getAbsolutePath());
                    addClasses( prop);
                }
                else {
                    parseExtras( f);
                }
                f = null;
            }
        }
    }
    
    /**
     * The lists only grow, so a second call on the same instance appends every scanned file again.
     * IOExceptions are thrown only while creating the target file; later write failures are
     * printed and the build continues.
     */
    public void createWar() throws IOException
    {

        FileProperties file_props;
        for (String rootFile : rootFiles) {
            file_props = new FileProperties(rootFile, localDir + rootFile);
            files.add(file_props);
        }

        // With the default relative localDir "setup_tmp" there is no parent, and the
        // remotelogin.xml lookup is skipped. For localDir "/opt/x/setup_tmp/", the parent "/opt/x"
        // is checked for remotelogin.xml.
        String parent = new File (localDir).getParent();
        if (parent != null && (new File (parent+File.separatorChar + "remotelogin.xml")).exists()) {
            file_props = new FileProperties ("remotelogin.xml", parent+File.separatorChar + "remotelogin.xml");
            files.add( file_props);
        }

        FileProperties prop;
        for (String libFile : libFiles) {
            File f = new File(localDir + File.separatorChar + libFile);
            prop = new FileProperties(f.getName(), f.getAbsolutePath());
            addLib(prop);
        }
        File ext_file = new File( localDir + File.separatorChar + "WEB-INF");
        parseWEBINF( ext_file);
        ext_file = new File( localDir + File.separatorChar + "META-INF");
        parseMETAINF( ext_file);
        ext_file = new File( localDir + File.separatorChar + "WEB-INF"+File.separatorChar+"/lib");
        parseWEBINFLIB( ext_file);
        ext_file = new File (localDir + File.separatorChar + "/core");
        parseCore( ext_file, "");
        ext_file = new File (localDir + File.separatorChar + "/extras");
        parseExtras( ext_file);
        ext_file = null;

        // The total is computed before the configuration entry is added to classes. For example, 3
        // libs, 2 classes, 4 files and 1 WEB-INF file give 11 + 0 + 3 + 2 + 4 + 1 = 21 steps.
        int steps = 11 + libFiles.length + libs.size() + classes.size() + files.size() + webinf.size();

        handler.setMaxSteps(steps);
        int step = 0;
        
        File f = new File(localDir + File.separatorChar + "WEB-INF"
                          + File.separatorChar + "classes"
                          + File.separatorChar + "configuration.xml");
        // configuration.xml is stored under a name carrying configname, for example "prod" gives
        // WEB-INF/classes/configuration_prod.xml.
        prop = new FileProperties("WEB-INF/classes/configuration_"+configname+".xml", f.getAbsolutePath());
        addClasses( prop);
        
        handler.progress(step++, "");
        
        FileOutputStream outStream = null;
        JarOutputStream jarOut = null;
        try {
            try {
                // If the parent directories or the file cannot be created, the method throws
                // without writing anything.
                File dirs = warfile.getParentFile();
                dirs.mkdirs();
                warfile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
            outStream = new FileOutputStream( warfile);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            throw ex;
        }

        handler.progress(step++,  "");
        
        try {
            // The stream is opened without a Manifest object, so no manifest is written
            // automatically; the one at the end is the only one.
            jarOut = new JarOutputStream( outStream);
        } catch (IOException io_ex) {
            io_ex.printStackTrace();
        }

        // dirExtension has no setter and stays empty, so entries sit at the archive root. The
        // order web.xml, vendor files, libs, classes, root files, core, META-INF, WEB-INF fixes
        // the entry order inside the archive.
        JarEntry entry = new JarEntry (dirExtension+"WEB-INF/web.xml");

        addWebXMLWithoutMapping (jarOut, entry);

        handler.progress(step++, "");
        if (hasVendorWeblogic) {
            addWeblogicVendor (jarOut);
        }
        
        handler.progress(step++, "");
        if (hasVendorWebsphere) {
            addWebsphereVendor (jarOut);
        }

        handler.progress(step++, "");
        for (int i=0; i < libs.size(); i++) {
            FileProperties props = libs.get(i);
            // Backslashes are turned into '/' because jar entry names use forward slashes
            // regardless of platform.
            writeEntry( jarOut, dirExtension+"WEB-INF/lib/"+props.getFileName().replace('\\', '/'), props.getAbsPath());
            handler.progress(step++, "");
        }
        for (int i=0; i < classes.size(); i++) {
            FileProperties props = classes.get(i);
            writeEntry( jarOut, dirExtension+props.getFileName().replace('\\','/'), props.getAbsPath());
            handler.progress(step++, "");
        }
        for (int i=0; i < files.size(); i++) {
            FileProperties props = files.get(i);
            writeEntry( jarOut, dirExtension+props.getFileName().replace('\\','/'), props.getAbsPath());
            handler.progress(step++, "");
        }
        for (int i=0; i < cores.size(); i++) {
            FileProperties props = cores.get(i);
            writeEntry (jarOut, dirExtension+"core/"+props.getFileName().replace('\\', '/'), props.getAbsPath());
            handler.progress(step++, "");
        }
        for (int i=0; i < metainf.size(); i++) {
            FileProperties props = metainf.get(i);
            writeEntry (jarOut, dirExtension+"META-INF/"+props.getFileName().replace('\\', '/'), props.getAbsPath());
            handler.progress(step++, "");
        }
        for (int i=0; i < webinf.size(); i++) {
            FileProperties props = webinf.get(i);
            writeEntry (jarOut, dirExtension+"WEB-INF/"+props.getFileName().replace('\\', '/'), props.getAbsPath());
            handler.progress(step++, "");
        }
        
        try {
            // Written after every other entry, so it is the archive's last entry.
            entry = new JarEntry(dirExtension + "META-INF/MANIFEST.MF");
            String str = "Manifest-Version: 1.0";
            jarOut.putNextEntry(entry);
            jarOut.write(str.getBytes());
        } catch (IOException io_ex) {
            io_ex.printStackTrace();
        }

        handler.progress(step++, "");

        try {
            // closeEntry ends the manifest entry and finish writes the central directory. Closing
            // jarOut also closes outStream beneath it.
            jarOut.closeEntry();
            jarOut.flush();
            jarOut.finish();
            jarOut.close();
            outStream.flush();
            outStream.close();
        } catch (IOException io_ex) {
            io_ex.printStackTrace();
        }
    }

    /**
     * The entry is opened before the source file. If the file is missing, the exception is printed
     * and the entry is left empty; the next putNextEntry closes it.
     */
    private void writeEntry( JarOutputStream jarOut, String entryName, String entryAbsPath)
    {
        JarEntry entry = new JarEntry (entryName);
        InputStream inStream = null;
        BufferedInputStream bufInStream = null;
        try {
            try {
                jarOut.putNextEntry(entry);
                inStream = new FileInputStream( entryAbsPath);
                bufInStream = new BufferedInputStream (inStream);
                writeBytes( jarOut, bufInStream);
            } catch (IOException io_ex) {
                io_ex.printStackTrace();
            }
        }
        finally {
            try
            {
               if (inStream != null)
               {
                  inStream.close();
               }
               if (bufInStream != null)
               {
                  bufInStream.close();
               }
            }
            catch (Exception e)
            {
                // do nothing, just preventing a resource leak
            }
        }
    }

    /**
     * Copies until read signals end of stream, using a 32 KB buffer. Neither stream is closed
     * here; the caller owns both.
     */
    private void writeBytes( JarOutputStream jarOut, BufferedInputStream inStream ) throws IOException
    {
        byte[] buff = new byte[32768];
        int len;

        while ( (len = inStream.read(buff)) > 0) {
            jarOut.write(buff, 0, len);
        }
    }

    /**
     * Each descriptor is read line by line and rewritten with '\n' endings in the platform default
     * charset. A failure on the first file does not stop the second.
     */
    private void addWebsphereVendor( JarOutputStream jarOut)
    {
        JarEntry entry = new JarEntry( dirExtension+"WEB-INF/ibm-web-bnd.xmi");
        try {
            jarOut.putNextEntry( entry);
            LineNumberReader in_reader = new LineNumberReader (new FileReader ( localDir+"webxml/ibm-web-bnd.xmi"));
            for (String line = in_reader.readLine(); line != null; line = in_reader.readLine()) {
                line += "\n";
                jarOut.write( line.getBytes());
            }
        } catch (IOException io_ex) {
            io_ex.printStackTrace();
        }
        entry = new JarEntry( dirExtension+"WEB-INF/ibm-web-ext.xmi");
        try {
            jarOut.putNextEntry( entry);
            LineNumberReader in_reader = new LineNumberReader (new FileReader ( localDir+"webxml/ibm-web-ext.xmi"));
            for (String line = in_reader.readLine(); line != null; line = in_reader.readLine()) {
                line += "\n";
                jarOut.write( line.getBytes());
            }
        } catch (IOException io_ex) {
            io_ex.printStackTrace();
        }
    }


    /**
     * Copies weblogic.xml line by line, so line endings become '\n' and the default charset is
     * used for reading and writing.
     */
    private void addWeblogicVendor( JarOutputStream jarOut)
    {
        JarEntry entry = new JarEntry( dirExtension+"WEB-INF/weblogic.xml");
        try {
            jarOut.putNextEntry( entry);
            LineNumberReader in_reader = new LineNumberReader (new FileReader ( localDir+"webxml/weblogic.xml"));
            for (String line = in_reader.readLine(); line != null; line = in_reader.readLine()) {
                line += "\n";
                jarOut.write( line.getBytes());
            }
        } catch (IOException io_ex) {
            io_ex.printStackTrace();
        }
    }


    /**
     * Copies the template chosen by setWebXML byte for byte into the given entry, which createWar
     * names WEB-INF/web.xml.
     */
    private void addWebXMLWithoutMapping( JarOutputStream jarOut, JarEntry entry)
    {
        FileInputStream fin_stream = null;
        BufferedInputStream bufInStream = null;
        try {
            try {
                jarOut.putNextEntry( entry);
                fin_stream = new FileInputStream( webXml);
                bufInStream = new BufferedInputStream( fin_stream);
                writeBytes( jarOut, bufInStream);
            } catch (IOException io_ex) {
                io_ex.printStackTrace();
            }
        }
        finally {
            if (fin_stream != null)
            {
                try
                {
                    fin_stream.close();
                }
                catch (Exception e)
                {
                    // do nothing, just preventing a resource leak
                }
            }
            if (bufInStream != null)
            {
                try
                {
                    bufInStream.close();
                }
                catch (Exception e)
                {
                    // do nothing, just preventing a resource leak
                }
            }
        }
    }

    /**
     * An existing target is deleted first and missing parent folders are created, and a
     * SecurityException in either step ends the copy silently. If either stream fails to open, an
     * empty target file remains.
     */
    void copyFile( String source, String dest) throws IOException
    {
        File out_file = new File( dest);
        if (out_file.exists()) {
            try {
                out_file.delete();
            } catch (SecurityException se) {
                se.printStackTrace();
                return;
            }
        }
        File path = new File (out_file.getParent());
        if (!path.exists()) {
            try {
                path.mkdirs();
            } catch (SecurityException se) {
                se.printStackTrace();
                return;
            }
        }
        out_file.createNewFile();
        File in_file = new File( source);
        FileOutputStream f_out = null;
        try {
            f_out = new FileOutputStream( out_file);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
        FileInputStream in_stream = null;
        try {
            in_stream = new FileInputStream( in_file);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        if (in_stream != null && f_out != null) {
            FileChannel in = in_stream.getChannel();
            FileChannel out = f_out.getChannel();
            if (in != null && out != null) {
                // One transferFrom call moves in.size() bytes starting at offset 0 of the target.
                out.transferFrom( in, 0, in.size());
                in.close();
                out.close();
            }
            f_out.close();
            in_stream.close();
        }
    }


    /**
     * The boolean result of delete is not checked, so a file that cannot be removed is left
     * without notice.
     */
    void delete( String datei)
    {
        try {
            File f = new File( datei);
            if (f.exists()) {
                f.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setHandler( AbstractUIProcessHandler handler)
    {
        this.handler = handler;
    }
}
