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
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Class to build the servlet war file
 *
 */
public class ServletBuilder
{

  /**
   * The web.xml depending on servlet version and mapped/not mapped resource
   * references
   */
  private String webXml = "";

  /** The local path within the (unpacked) setup jar */
  private String localDir = "setup_tmp";

  /** The libraries to put into the war */
  private List<FileProperties> libs;

  /** The core to put into the war */
  private List<FileProperties> cores;

  /** The application specific classes to put into the war */
  private List<FileProperties> classes;

  /** The additional WEB-INF files to put into the war */
  private List<FileProperties> webinf;

  /** The additional META-INF files to put into the war */
  private List<FileProperties> metainf;

  /** The additional root files to put into the war */
  private List<FileProperties> files;

  /** The war file itself. */
  private File warfile;

  /** A possible subdirectory of the war file to use intstead of the root dir. */
  private String dirExtension = "";

  /** true if mappings need to be integrated in web.xml */
  private boolean withMappings = false;

  /** A list of user defined ressource references */
  private List<String> mappings;

  /** true if the server vendor is weblogic */
  private boolean hasVendorWeblogic = false;

  /** true if the server vendor is WebSphere */
  private boolean hasVendorWebsphere = false;

  /**
   * The root path during a recursive search for extra class files. Entry
   * names of the files found below are built relative to this path.
   */
  private String root = null;

  /** Name used for the configuration file in the war **/
  private String configname = "";

  // possible vendors
  /** logical name for weblogic server vendor */
  protected static final int WEBLOGIC = 0;
  /** logical name for websphere server vendor */
  protected static final int WEBSPHERE = 1;

  // The application specific files in the root of the war
  private final String[] rootFiles = new String[] { "Sample.jsp", "sample.rpt", "favicon.ico" };

  /** Additional lib jars, currently none */
  private final String[] libFiles = new String[] {};

  /** The installation handler for progress messages */
  private AbstractUIProcessHandler handler = null;

  /**
   * Constructor.
   */
  public ServletBuilder()
  {
    // initialize lists
    libs = new ArrayList<FileProperties>();
    cores = new ArrayList<FileProperties>();
    classes = new ArrayList<FileProperties>();
    webinf = new ArrayList<FileProperties>();
    metainf = new ArrayList<FileProperties>();
    files = new ArrayList<FileProperties>();
    mappings = new ArrayList<String>();
  }

  /**
   * set the local dir where the parsing will start (correspond to unpacked war
   * content)
   * 
   * @param localDir
   *             The local path within the (unpacked) setup jar
   */
  public void setLocalDir(String localDir)
  {
    this.localDir = localDir;
  }

  /**
   * set the name of the war file to generate
   * 
   * @param warfile
   *             The file
   */
  public void setWarFile(File warfile)
  {
    this.warfile = warfile;
  }

  /**
   * set the web.xml file to use as a base for new war file
   * 
   * @param version
   *             The version of the servlet spec (2.3, 2.4 or 2.5)
   * @param mapped
   *             mapped/not mapped resource references
   */
  public void setWebXML(String version, boolean mapped)
  {
    // webXml is built by plain concatenation with localDir, so localDir must already end with a
    // separator. setLocalDir must also be called first, because the path is fixed at this point.
    // Any version other than 2.4 or 2.5 falls back to the 2.3 descriptor.
    if (mapped)
    {
      withMappings = true;
      if (version.equalsIgnoreCase("2.4"))
        webXml = localDir + "webxml/web2_4_wr.xml";
      else if (version.equalsIgnoreCase("2.5"))
        webXml = localDir + "webxml/web2_5_wr.xml";
      else
        webXml = localDir + "webxml/web2_3_wr.xml";
    }
    else
    {
      withMappings = false;
      if (version.equalsIgnoreCase("2.4"))
        webXml = localDir + "webxml/web2_4_or.xml";
      else if (version.equalsIgnoreCase("2.5"))
        webXml = localDir + "webxml/web2_5_or.xml";
      else
        webXml = localDir + "webxml/web2_3_or.xml";
    }
  }

  /**
   * Sets the server vendor.
   * 
   * @param vendor
   *             the vendor id, WEBLOGIC or WEBSPHERE
   */
  public void setVendor(int vendor)
  {
    // Flags are only ever set, never cleared, so calling this once with each id makes both vendors
    // true and both descriptor sets are written. An unknown id changes nothing.
    switch (vendor)
    {
      case WEBLOGIC :
        hasVendorWeblogic = true;
        break;
      case WEBSPHERE :
        hasVendorWebsphere = true;
        break;
      default :
        break;
    }
  }

  /**
   * Sets the resource reference mappings.
   * 
   * @param mappingsStr
   *             a comma separated list of mappings, optionally enclosed in
   *             "[" and "]". Each mapping has the form NAME$%JNDINAME.
   */
  public void setMappings(String mappingsStr)
  {
    // Mappings are replaced, not appended. For example, "[A$%x, B$%y]" becomes "A$%x" and "B$%y".
    // StringTokenizer skips empty tokens, so ",," adds nothing. A null argument throws a
    // NullPointerException.
    mappings.clear();
    if (mappingsStr.startsWith("["))
      mappingsStr = mappingsStr.substring(1);
    if (mappingsStr.endsWith("]"))
      mappingsStr = mappingsStr.substring(0, mappingsStr.length() - 1);
    StringTokenizer st = new StringTokenizer(mappingsStr, ",");
    while (st.hasMoreElements())
    {
      String oneMapping = st.nextToken().trim();
      mappings.add(oneMapping);
    }
  }

  /**
   * set the name of the configuration
   * 
   * @param configname
   *             String
   */
  public void setConfigname(String configname)
  {
    this.configname = configname;
  }

  /**
   * Add a jar to the list of lib jar files.
   * 
   * @param fp
   *             The filename
   */
  public void addLib(FileProperties fp)
  {
    libs.add(fp);
  }

  /**
   * Add a file to the list of core files.
   * 
   * @param fp
   *             The filename
   */
  public void addCore(FileProperties fp)
  {
    cores.add(fp);
  }

  /**
   * Add a file to the list of class files.
   * 
   * @param fp
   *             The filename
   */
  private void addClasses(FileProperties fp)
  {
    classes.add(fp);
  }

  /**
   * Add a file to the list of WEB-INF files.
   * 
   * @param fp
   *             The filename
   */
  private void addWebinf(FileProperties fp)
  {
    webinf.add(fp);
  }

  /**
   * Add a file to the list of META-INF files.
   * 
   * @param fp
   *             The filename
   */
  private void addMetainf(FileProperties fp)
  {
    metainf.add(fp);
  }

  /**
   * Parse all WEB-INF entries.
   * 
   * @param path
   *             The path to parse
   */
  private void parseWEBINF(final File path)
  {
    FileProperties fProp = null;
    if (path.exists())
    {
      final File[] children = path.listFiles();
      for (int i = 0; i < children.length; i++)
      {
        final File newPath = children[i];
        if (newPath.isFile())
        {
          // Only direct files are taken. Subdirectories such as classes and lib are skipped here
          // and handled by their own parsers.
          fProp = new FileProperties(newPath.getName(), newPath.getAbsolutePath());
          addWebinf(fProp);
        }
        fProp = null;
      }
    }
  }

  /**
   * Parse all META-INF entries.
   * 
   * @param path
   *             The path to parse
   */
  private void parseMETAINF(final File path)
  {
    if (path.exists())
    {
      final File[] children = path.listFiles();
      for (int i = 0; i < children.length; i++)
      {
        final File newPath = children[i];
        if (newPath.isFile())
        {
          FileProperties oProp = new FileProperties(newPath.getName(), newPath.getAbsolutePath());
          addMetainf(oProp);
        }
      }
    }
  }

  /**
   * Parse all WEB-INF/lib entries.
   * 
   * @param path
   *             The path to parse
   */
  private void parseWEBINFLIB(final File path)
  {
    if (path.exists())
    {
      final File[] children = path.listFiles();
      for (int i = 0; i < children.length; i++)
      {
        final File newPath = children[i];
        if (newPath.isFile())
        {
          FileProperties fProp = new FileProperties(newPath.getName(), newPath.getAbsolutePath());
          addLib(fProp);
        }
        else
          parseWEBINFLIB(newPath);
      }
    }
  }

  /**
   * Parse all core entries.
   * 
   * @param path
   *             The path to parse
   * @param dir
   *             The directory for the core files.
   */
  private void parseCore(final File path, String dir)
  {
    FileProperties fProp = null;
    if (path.exists())
    {
      final File[] children = path.listFiles();
      for (int i = 0; i < children.length; i++)
      {
        final File newPath = children[i];
        if (newPath.isFile())
        {
          if (dir != null && dir.length() > 0)
            fProp = new FileProperties(dir + "/" + newPath.getName(), newPath.getAbsolutePath());
          else
            fProp = new FileProperties(newPath.getName(), newPath.getAbsolutePath());
          addCore(fProp);
        }
        else
          parseCore(newPath, newPath.getAbsolutePath().substring(newPath.getAbsolutePath().lastIndexOf(File.separatorChar) + 1));
        fProp = null;
      }
    }
  }

  /**
   * Parse all extra class entries.
   * 
   * @param path
   *             The path to parse
   */
  private void parseExtras(final File path)
  {
    // root is fixed by the first call and kept for every nested call, so entry names are relative
    // to the top extras directory. For example, with root /t/extras, the file
    // /t/extras/com/a/X.class becomes "com/a/X.class". Because root is never reset, a second
    // createWar on the same instance keeps the first root.
    if (root == null)
      root = path.getAbsolutePath(); // extract root info and prevent other
    // calls
    if (path.exists())
    {
      final File[] children = path.listFiles();
      for (int i = 0; i < children.length; i++)
      {
        final File newPath = children[i];
        if (newPath.isFile())
        {
          // The + 1 skips the separator that follows root.
          String res = newPath.getAbsolutePath().substring(root.length() + 1);
          FileProperties fProp = new FileProperties(res, newPath.getAbsolutePath());
          addClasses(fProp);
        }
        else
          parseExtras(newPath);
      }
    }
  }

  /**
   * Creates the war file.
   * 
   * @throws IOException
   *              on IO error
   */
  public void createWar() throws IOException
  {
    // Every list on this instance only grows. Calling createWar twice adds all files again, so
    // each builder is meant for a single war.
    FileProperties oProp = null;
    // add the remaining root files
    for (String rootFile : rootFiles)
    {
      oProp = new FileProperties(rootFile, localDir + rootFile);
      files.add(oProp);
    }
    // add a remote login xml file if present in the parent of the local dir
    String parent = new File(localDir).getParent();
    // getParent is null when localDir has no parent part, so remotelogin.xml is then never looked
    // for.
    if (parent != null && new File(parent + File.separatorChar + "remotelogin.xml").exists())
    {
      oProp = new FileProperties("remotelogin.xml", parent + File.separatorChar + "remotelogin.xml");
      files.add(oProp);
    }
    // add the libs for application specific handling
    for (String f : libFiles)
    {
      // libFiles is empty, so this loop currently adds nothing. Entries added here would be
      // resolved against localDir with an added separator.
      File f1 = new File(localDir + File.separatorChar + f);
      FileProperties fProp = new FileProperties(f1.getName(), f1.getAbsolutePath());
      addLib(fProp);
    }

    // add the WEB-INF, META-INF and all libs directory
    parseWEBINF(new File(localDir + File.separatorChar + "WEB-INF"));
    parseMETAINF(new File(localDir + File.separatorChar + "META-INF"));
    // The extra "/" after the separator is tolerated by java.io.File, which collapses duplicate
    // separators.
    parseWEBINFLIB(new File(localDir + File.separatorChar + "WEB-INF" + File.separatorChar + "/lib"));

    // special handling for core jar files as they should reside in core path
    // but not in WEB-INF lib
    parseCore(new File(localDir + File.separatorChar + "/core"), "");

    // special handling for extra classes with relative path
    parseExtras(new File(localDir + File.separatorChar + "/extras"));

    // the stream of the war file
    FileOutputStream fos = null;

    // provide progress info
    int maxSteps = 11 + libFiles.length + libs.size() + classes.size() + files.size() + webinf.size();
    handler.setMaxSteps(maxSteps);
    int nrSteps = 0;

    // add the configuration.xml under the configuration specific name

    File config = new File(localDir + File.separatorChar + "WEB-INF" + File.separatorChar + "classes" + File.separatorChar + "configuration.xml");
    FileProperties tmp = new FileProperties("WEB-INF/classes/configuration_" + configname + ".xml", config.getAbsolutePath());
    addClasses(tmp);
    // The configuration entry is added after maxSteps is computed, so its step is one of the fixed
    // steps counted in the 11 rather than in classes.size().
    handler.progress(nrSteps++, "");

    // create the new WAR file
    JarEntry nextEntry = null;
    JarOutputStream jos = null;
    try
    {
      warfile.getParentFile().mkdirs();
      warfile.createNewFile();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      throw e;
    }
    try
    {
      fos = new FileOutputStream(warfile);
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
      throw e;
    }
    // start the new war file
    handler.progress(nrSteps++, "");

    try
    {
      jos = new JarOutputStream(fos);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    // write descriptor
    nextEntry = new JarEntry(dirExtension + "WEB-INF/web.xml");
    if (withMappings)
      addWebXMLWithMapping(jos, nextEntry);
    else
      addWebXMLWithoutMapping(jos, nextEntry);
    handler.progress(nrSteps++, "");

    // if weblogic vendor exists, add the weblogic.xml to handle the resrc refs
    if (hasVendorWeblogic)
      addWeblogicVendor(jos);
    handler.progress(nrSteps++, "");

    // if websphere vendor exists, add the ibm-web-ext and ibm-web-bnd to handle
    // the resrc refs
    if (hasVendorWebsphere)
      addWebsphereVendor(jos);
    handler.progress(nrSteps++, "");

    // now the libraries and extra classes
    for (int i = 0; i < libs.size(); i++)
    {
      oProp = libs.get(i);
      // Entry names inside a zip use '/', so Windows separators coming from file names or paths
      // are converted.
      String entryName = (dirExtension + "WEB-INF/lib/" + oProp.getFileName()).replace('\\', '/');
      writeEntry(jos, entryName, oProp.getAbsPath());
      handler.progress(nrSteps++, "");
    }
    for (int i = 0; i < classes.size(); i++)
    {
      oProp = classes.get(i);
      String entryName = (dirExtension + oProp.getFileName()).replace('\\', '/');
      writeEntry(jos, entryName, oProp.getAbsPath());
      handler.progress(nrSteps++, "");
    }
    for (int i = 0; i < files.size(); i++)
    {
      oProp = files.get(i);
      String entryName = (dirExtension + oProp.getFileName()).replace('\\', '/');
      writeEntry(jos, entryName, oProp.getAbsPath());
      handler.progress(nrSteps++, "");
    }
    for (int i = 0; i < cores.size(); i++)
    {
      oProp = cores.get(i);
      String entryName = (dirExtension + "core/" + oProp.getFileName()).replace('\\', '/');
      writeEntry(jos, entryName, oProp.getAbsPath());
      handler.progress(nrSteps++, "");
    }
    for (int i = 0; i < metainf.size(); i++)
    {
      oProp = metainf.get(i);
      String entryName = (dirExtension + "META-INF/" + oProp.getFileName()).replace('\\', '/');
      writeEntry(jos, entryName, oProp.getAbsPath());
      handler.progress(nrSteps++, "");
    }
    for (int i = 0; i < webinf.size(); i++)
    {
      oProp = webinf.get(i);
      String entryName = (dirExtension + "WEB-INF/" + oProp.getFileName()).replace('\\', '/');
      writeEntry(jos, entryName, oProp.getAbsPath());
      handler.progress(nrSteps++, "");
    }

    try
    {
      // handcrafted manifest
      final JarEntry manifestEntry = new JarEntry(dirExtension + "META-INF/MANIFEST.MF");
      final String manifestFile = "Manifest-Version: 1.0";
      jos.putNextEntry(manifestEntry);
      jos.write(manifestFile.getBytes());
    }
    catch (IOException e2)
    {
      e2.printStackTrace();
    }
    handler.progress(nrSteps++, "");
    try
    {
      // finalize the war with a flushed buffer
      jos.closeEntry();
      jos.flush();
      jos.finish();
      jos.close();
      fos.flush();
      fos.close();
    }
    catch (IOException e1)
    {
      e1.printStackTrace();
    }
  }

  /**
   * Helper method to write entries.
   *
   * @param jos
   *             The jar to write to
   * @param zipPath
   *             The path in the jar
   * @param actPath
   *             The local system path to the file
   */
  private void writeEntry(JarOutputStream jos, String zipPath, String actPath)
  {
    JarEntry nextEntry = null;
    BufferedInputStream inputBuffer = null;
    InputStream inputStream = null;
    // The entry is opened before the source file. If the source is missing, an empty entry still
    // remains in the war under that name.
    nextEntry = new JarEntry(zipPath);
    try
    {
      jos.putNextEntry(nextEntry);
      // OK, make sure you close the buffered input stream and input stream
      inputStream = new FileInputStream(actPath);
      inputBuffer = new BufferedInputStream(inputStream);
      writeBytes(jos, inputBuffer);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      // make sure all streams are closed
      try
      {
        if (inputStream != null)
          inputStream.close();
        if (inputBuffer != null)
          inputBuffer.close();
      }
      catch (Exception e)
      {
        // ignore
      }
    }
  }

  /**
   * Helper method to write the data to the jar file.
   *
   * @param jos
   *             The jar output stream
   * @param inputBuffer
   *             The data to write
   * @throws IOException
   *              On IO Error
   */
  private void writeBytes(JarOutputStream jos, BufferedInputStream inputBuffer) throws IOException
  {
    byte[] tempByte = new byte[32768]; // a buffer for in memory temp storage
    int bytesRead = 0;
    // read returns -1 at end of stream. It never returns 0 here because the buffer length is not
    // zero, so > 0 ends the loop exactly at EOF.
    while ((bytesRead = inputBuffer.read(tempByte)) > 0)
      jos.write(tempByte, 0, bytesRead);
  }

  /**
   * Creates the vendor specific descriptors.
   * 
   * @param jos
   *             the jar output stream
   */
  private void addWebsphereVendor(JarOutputStream jos)
  {
    // create WEB-INF/ibm-*.xmi
    JarEntry nextEntry = new JarEntry(dirExtension + "WEB-INF/ibm-web-bnd.xmi");
    // Without mappings, no ibm-web-bnd.xmi entry is created at all. ibm-web-ext.xmi below is
    // written in every case.
    if (withMappings)
    {
      try
      {
        jos.putNextEntry(nextEntry);
        LineNumberReader br = new LineNumberReader(new FileReader(localDir + "webxml/ibm-web-bnd.xmi"));
        String subJndiLine = br.readLine();
        String tmpStr = "";
        while (subJndiLine != null)
        {
          // The marker line is replaced, not copied. Every other template line is written
          // unchanged with a "\n" ending.
          if (subJndiLine.trim().equalsIgnoreCase("$websphere_mappings"))
          {
            for (int i = 0; i < mappings.size(); i++)
            {
              // The separator is quoted with \Q..\E because $ is a regex metacharacter. Only
              // entries that split into exactly two parts are written. For example,
              // "SALES$%jdbc/salesDS" gives the name SALES and the JNDI name jdbc/salesDS.
              String[] toks = mappings.get(i).split("\\Q$%\\E");
              if (toks.length == 2)
              {
                // The index i is taken from the mappings list even when an entry is skipped. This
                // keeps ResourceRef_i equal to the id that addWebXMLWithMapping writes for the
                // same mapping, so the href below resolves.
                tmpStr = "<resRefBindings " + "xmi:id=\"ResourceRefBinding_" + i + "\" " + "jndiName=\"" + toks[1] + "\">\n";
                tmpStr += "<bindingResourceRef href=\"WEB-INF/web.xml#ResourceRef_" + i + "\"/>\n";
                tmpStr += "</resRefBindings>\n";
                jos.write(tmpStr.getBytes());
              }
            }
            subJndiLine = br.readLine();
          }
          else
          {
            jos.write((subJndiLine + "\n").getBytes());
            subJndiLine = br.readLine();
          }
        }
      }
      catch (IOException e2)
      {
        e2.printStackTrace();
      }
    }

    // create WEB-INF/ibm-*.xmi of fixed type
    nextEntry = new JarEntry(dirExtension + "WEB-INF/ibm-web-ext.xmi");
    try
    {
      jos.putNextEntry(nextEntry);
      LineNumberReader br = new LineNumberReader(new FileReader(localDir + "webxml/ibm-web-ext.xmi"));
      String subJndiLine = br.readLine();
      while (subJndiLine != null)
      {
        jos.write((subJndiLine + "\n").getBytes());
        subJndiLine = br.readLine();
      }
    }
    catch (IOException e2)
    {
      e2.printStackTrace();
    }
  }

  /**
   * Creates and adds the weblogic vendor specific descriptors.
   * 
   * @param jos
   *             the jar output stream
   */
  private void addWeblogicVendor(JarOutputStream jos)
  {
    JarEntry nextEntry = new JarEntry(dirExtension + "WEB-INF/weblogic.xml");
    // Without mappings, no weblogic.xml entry is written even when the vendor is WebLogic.
    if (withMappings)
    {
      try
      {
        jos.putNextEntry(nextEntry);
        LineNumberReader br = new LineNumberReader(new FileReader(localDir + "webxml/weblogic.xml"));
        String subJndiLine = br.readLine();
        String tmpStr = "";
        while (subJndiLine != null)
        {
          if (subJndiLine.trim().equalsIgnoreCase("$weblogic_mappings"))
          {
            for (int i = 0; i < mappings.size(); i++)
            {
              String[] toks = mappings.get(i).split("\\Q$%\\E");
              if (toks.length == 2)
              {
                tmpStr = "<resource-description>\n";
                // The res-ref-name carries the "jdbc/" prefix, matching the res-ref-name that
                // web.xml declares for the same mapping.
                tmpStr += "<res-ref-name>jdbc/" + toks[0] + "</res-ref-name>\n";
                tmpStr += "<jndi-name>" + toks[1] + "</jndi-name>\n";
                tmpStr += "</resource-description>\n";
                jos.write(tmpStr.getBytes());
              }
            }
            subJndiLine = br.readLine();
          }
          else
          {
            jos.write((subJndiLine + "\n").getBytes());
            subJndiLine = br.readLine();
          }
        }
      }
      catch (IOException e2)
      {
        e2.printStackTrace();
      }
    }
  }

  /**
   * Adds the web.xml file unchanged to the war jar file.
   * 
   * @param jos
   *             the jar output stream
   * @param nextEntry
   *             the ZIP entry in which this entry is added at start
   */
  private void addWebXMLWithoutMapping(JarOutputStream jos, JarEntry nextEntry)
  {
    BufferedInputStream inputBuffer = null;
    InputStream inputStream = null;
    try
    {
      // The descriptor is copied byte for byte with no marker substitution, which is used when no
      // resource references are mapped.
      jos.putNextEntry(nextEntry);
      // OK, make sure you close the buffered input stream and input stream
      inputStream = new FileInputStream(webXml);
      inputBuffer = new BufferedInputStream(inputStream);
      writeBytes(jos, inputBuffer);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      // make sure all streams are closed
      try
      {
        if (inputStream != null)
          inputStream.close();
      }
      catch (Exception e1)
      {
        // ignore
      }
      try
      {
        if (inputBuffer != null)
          inputBuffer.close();
      }
      catch (Exception e1)
      {
        // ignore
      }
    }

  }

  /**
   * Adds the web.xml file to the war jar file, replacing the mappings marker
   * line with resource references built from the mappings.
   * 
   * @param jos
   *             the jar output stream
   * @param nextEntry
   *             the ZIP entry in which this entry is added at start
   */
  private void addWebXMLWithMapping(JarOutputStream jos, JarEntry nextEntry)
  {
    String tmpStr;
    LineNumberReader br = null;
    try
    {
      jos.putNextEntry(nextEntry);
      br = new LineNumberReader(new FileReader(webXml));
      String lStr = br.readLine();
      tmpStr = "";
      // read all lines and substitute the mappings marker line
      while (lStr != null)
      {
        // The web.xml templates use the same marker text as weblogic.xml. The marker line itself
        // is dropped and replaced by one resource-ref block per valid mapping.
        if (lStr.trim().equalsIgnoreCase("$weblogic_mappings"))
        {
          for (int i = 0; i < mappings.size(); i++)
          {
            String[] toks = mappings.get(i).split("\\Q$%\\E");
            if (toks.length == 2)
            {
              // The id must stay "ResourceRef_" + index, because ibm-web-bnd.xmi refers to these
              // ids through its href attribute.
              tmpStr = "<resource-ref id=\"ResourceRef_" + i + "\">\n";
              tmpStr += "<description></description>\n";
              tmpStr += "<res-ref-name>jdbc/" + toks[0] + "</res-ref-name>\n";
              tmpStr += "<res-type>javax.sql.DataSource</res-type>\n";
              tmpStr += "<res-auth>Container</res-auth>\n";
              tmpStr += "</resource-ref>\n";
              jos.write(tmpStr.getBytes());
            }
          }
        }
        else
          jos.write((lStr + "\n").getBytes());
        lStr = br.readLine();
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if (br != null)
          br.close();
      }
      catch (Exception e)
      {
        // ignore
      }
    }
  }

  /**
   * Copy a file to an new one. Deletes existing target file if it exists.
   * Creates target directory if it does not exist. Creates target file. Copies
   * the content from source file to target file
   *
   * @param fromFileName
   *             name of source file
   * @param toFileName
   *             name of target file
   * @throws IOException
   *              on IO Exception
   */
  void copyFile(String fromFileName, String toFileName) throws IOException
  {
    File toFile = new File(toFileName);
    FileOutputStream out = null;
    FileInputStream in = null;
    // delete target if it exists
    if (toFile.exists())
    {
      try
      {
        // File.delete reports failure through its return value. Only a SecurityException stops the
        // copy here.
        toFile.delete();
      }
      catch (SecurityException se)
      {
        se.printStackTrace();
        return;
      }
    }
    // create target directory if it does not exist
    File targetDir = new File(toFile.getParent());
    if (!targetDir.exists())
    {
      try
      {
        targetDir.mkdirs();
      }
      catch (SecurityException se)
      {
        se.printStackTrace();
        return;
      }
    }
    toFile.createNewFile(); // create target file
    File fromFile = new File(fromFileName); // create source file
    try
    {
      out = new FileOutputStream(toFile);
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
    try
    {
      in = new FileInputStream(fromFile);
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
    if (in != null && out != null)
    {
      FileChannel inChannel = in.getChannel();
      FileChannel outChannel = out.getChannel();
      if (inChannel != null && outChannel != null)
      {
        // copy content from source channel to target channel
        outChannel.transferFrom(inChannel, 0, inChannel.size());
        // close channels
        inChannel.close();
        outChannel.close();
      }
      // close file streams
      out.close();
      in.close();
    }
  }

  /**
   * Deletes file.
   *
   * @param fileName
   *             name of file to be deleted
   */
  void delete(String fileName)
  {
    try
    {
      File file = new File(fileName);
      if (file.exists())
        file.delete();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Getter
   * 
   * @return mappings
   */
  List<String> getMappings()
  {
    // This returns the live list, so changes made by the caller affect the mappings written into
    // the descriptors.
    return mappings;
  }

  /**
   * Set the message handler
   *
   * @param handler
   *             The handler to use
   */
  public void setHandler(AbstractUIProcessHandler handler)
  {
    this.handler = handler;
  }
}
