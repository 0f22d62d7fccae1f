/*
 * Builds one getting-started HTML page at construction time from help pages found under
 * setup_tmp/client/documentation in the install path, and writes it on request. The constructor
 * collects the general page plus one page per selected pack that no other selected pack depends
 * on, merges them with mergeFiles, and rewrites the title and documentation links in the held
 * result. createResultingReadme then writes that result under client/documentation and adds it to
 * the uninstall data. cutEnd and cutBeginning strip the markup at the seams between pages so the
 * merge reads as one document.
 */
package com.inet.setup.panels.widget;

import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.UninstallData;
import com.izforge.izpack.util.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/** Merges the installed help pages into a single getting started page. */
public class ReadmeFactory {

  /**
   * Help pages in merge order: the general page first if it exists, then pack pages in
   * selected-pack order.
   */
  private List<File> listHelpFiles;

  /**
   * Merged HTML; stays empty when merging throws and becomes null when no help page was found, and
   * in both cases createResultingReadme writes nothing.
   */
  private String result;

  private final InstallData idata;

  public ReadmeFactory(InstallData idata)
  {
    listHelpFiles = new ArrayList<File>();
    result = "";
    this.idata = idata;
    String installPath = idata.getVariable("INSTALL_PATH");

    File gettingStarted = new File(new File(installPath), "setup_tmp" + File.separatorChar + "client" + File.separatorChar + "documentation" + File.separatorChar + "gettingstarted.html");
    if(gettingStarted.exists()) {
      listHelpFiles.add( gettingStarted );
    }
    List<Pack> listPacks = idata.selectedPacks;

    // packs that other selected packs depend on contribute no help page of their own
    List<String> dependencies = new ArrayList<String>();
    // Dependencies are collected by name, and a pack whose name appears among them gets no page:
    // with selected A depending on selected B, only A's page is merged.
    for(Iterator iter = idata.selectedPacks.iterator(); iter.hasNext();) {
      Pack pack = (Pack) iter.next();
      if(pack != null && pack.getDependencies() != null) {
        dependencies.addAll( pack.getDependencies() );
      }
    }

    // Removes duplicate names through a set; order is lost, which the contains test below does not
    // need.
    HashSet<String> s = new HashSet<>(dependencies);
    dependencies = new ArrayList<>(s);
    
    int counter = 0;
    for (Pack pack : listPacks)
    {
      if(!dependencies.contains(pack.name)) {
        // The page file name comes from the lowercased pack id, while the dependency test above
        // uses the pack name.
        File help = new File(new File(installPath), "setup_tmp" + File.separatorChar + "client" + File.separatorChar + "documentation" + File.separatorChar + pack.id
              .toLowerCase() + ".html");
        if (help.exists())
        {
          listHelpFiles.add(help);
          // Counts pack pages only, not the general page, so the title is rewritten only when at
          // least two pack pages were merged.
          counter++;
        }

      }

    }

    try
    {
      result = mergeFiles();
      if(result == null) {
        return;
      }
      
      if(counter > 1) {
        // The pattern matches the title tag in any letter case with non-empty text containing no
        // '<', and every such title in the merged text is replaced.
        result = result.replaceAll( "<[Tt][Ii][Tt][Ll][Ee]>([^<])+</[Tt][Ii][Tt][Ll][Ee]>", "<title>Getting Started</title>" );
      }
      
      // When the guides pack is not selected, both spellings of the relative guides path are
      // pointed at the online guides; the manual links below follow the same rule for the manual
      // pack.
      boolean guidesInstalled = idata.getRules().isConditionTrue("izpack.selected.Doc_Guides");
      if(!guidesInstalled) {
        result = result.replaceAll( "../.././client/documentation/guides", "http://docs.example/guides/written-guides" );
        result = result.replaceAll( "../../client/documentation/guides", "http://docs.example/guides/written-guides" );
      }
      
      boolean docuInstalled = idata.getRules().isConditionTrue("izpack.selected.Doc_Manual");
      if(!docuInstalled) {
        result = result.replaceAll( "../.././client/documentation/doc", "http://docs.example/online-help" );
        result = result.replaceAll( "../../client/documentation/doc", "http://docs.example/online-help" );
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  /** @return the written file, or null if nothing was generated */
  public File createResultingReadme() throws IOException
  {
    // Null covers the no-help-files case, and an empty string covers a merge that threw.
    if (result == null || result.length() == 0) {
      Debug.log("No readme was generated!");
      return null;
    }
    File readmeFile = new File( new File(idata.getVariable("INSTALL_PATH")), 
        "client" + File.separatorChar + "documentation" + File.separatorChar + File.separatorChar + "gettingstarted.html");
    // An existing read-only target raises an IOException instead of being overwritten; a missing
    // target first gets its parent directories created.
    if( readmeFile.exists() == true && readmeFile.canWrite() == false )
      throw new IOException( "can not write to " + readmeFile.getName() );

    if( !readmeFile.getParentFile().exists() )
      readmeFile.getParentFile().mkdirs();

    FileWriter fw = new FileWriter( readmeFile );
    fw.append( result );
    fw.close();

    UninstallData uData = UninstallData.getInstance();
    // Adds the generated page to the uninstall data, since it is written by this class rather than
    // unpacked with a pack.
    uData.addFile( readmeFile.getAbsolutePath(), true );

    return readmeFile;
  }

  /** @return the merged content, or null if there are no help files */
  private String mergeFiles() throws IOException
  {
    if (listHelpFiles.size() == 0)
    {
      Debug.log("No help files found!");
      return null;
    }

    // Each file is read line by line and rejoined with '\n', so its original line separators are
    // replaced.
    StringBuffer buffString = new StringBuffer();
    for (int i = 0; i < listHelpFiles.size(); i++)
    {
      File file = listHelpFiles.get(i);

      FileReader fr = new FileReader(file);
      BufferedReader br = new BufferedReader(fr);
      String s;
      StringBuilder b = new StringBuilder();
      while ((s = br.readLine()) != null)
      {
        Debug.log(s);
        b.append(s);
        b.append('\n');
      }
      fr.close();
      br.close();

      // Each page after the first loses everything up to its page div start, and each page before
      // the last loses its support section onward: with pages A, B, C, A keeps its head, C keeps
      // the support section and closing markup, and B keeps only its body.
      if (i > 0)
      {
        b = cutEnd(b);
      }
      if (i < listHelpFiles.size() - 1)
      {
        b = cutBeginning(b);
      }
      
      String string = b.toString();
      // Rewrites relative library and image paths to the layout of the written page, e.g.
      // "../../lib/x.css" becomes "lib/x.css".
      string = string.replaceAll( "../../lib/", "lib/" );
      string = string.replaceAll( "../../installinfo/images/", "images/" );
      buffString.append( string );
    }

    return buffString.toString();
  }

  /** @param b
   * @return the content after the page div start, or b if not found */
  private StringBuilder cutEnd(StringBuilder b)
  {
    final String term = "<div id=\"page\" class=\"dokuwiki\">";
    int indexOfDiv = b.indexOf(term);

    if (indexOfDiv > -1)
    {
      // Only the first occurrence of the marker counts, and the marker itself is dropped along
      // with everything before it.
      String substring = b.substring(indexOfDiv + term.length());
      return new StringBuilder(substring);
    }

    return b;
  }

  /** @param b
   * @return the content before the support section, or b if not found */
  private StringBuilder cutBeginning(StringBuilder b)
  {
    final String term = "<h2 class=\"sectionedit5\"><a name=\"support\" id=\"support\">";
    int indexOfDiv = b.indexOf(term);

    if (indexOfDiv > -1)
    {
      // Cuts at the first support heading, keeping only the text before it.
      String substring = b.substring(0, indexOfDiv);
      return new StringBuilder(substring);
    }

    return b;
  }

}
