/*
 * Lets the installer user build a table pairing report data source names with JNDI names, and
 * stores it in the WEBSPHERE_MAPPING variable. initPanelGUI builds a three-column table whose last
 * row the code treats as a blank entry row: panelFinish skips it, inserts go above it, the delete
 * handler ignores it, and tableChanged appends a fresh one once it is edited. Rows can be typed by
 * hand, gathered by recursively opening .rpt files in a chosen directory, or imported by joining
 * the two WebSphere descriptors inside a chosen WAR file. panelActivate must run before
 * isValidated, because it loads filteredVariables, which panelFinish writes to.
 */
package com.inet.setup.panels;

import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.setup.GUIUtils;
import com.inet.setup.panels.util.ButtonCellRenderer;
import com.inet.setup.panels.util.TableModel;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.ResourceManager;
import com.izforge.izpack.util.Debug;
import com.izforge.izpack.util.OsVersion;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Panel for mapping report data sources to WebSphere JNDI names.
 */
public class WebsphereMappingPanel extends AbstractPanel implements ActionListener, MouseListener, TableModelListener
{

  /**
   * Header of the second column, looked up in the installer language pack when the panel is
   * constructed.
   */
  private String jndi = parent.langpack.getString("Mapping.jndi_name");

  /**
   * Header of the first column, which holds the data source name.
   */
  private String datasource = parent.langpack.getString("Mapping.rpt_ds");

  /**
   * Reused by panelFinish to hold the model's row vectors; in each inner vector, index 0 is the
   * data source and index 1 is the JNDI name.
   */
  private Vector<Vector<String>> table_data = new Vector<Vector<String>>();

  /**
   * Labels for the three columns; the third is blank because it shows only the delete button.
   */
  private Vector<String> column_names = new Vector<String>();

  /**
   * Template for a new row: two empty strings and the delete button. It is assigned at the end of
   * initPanelGUI and cloned by actionPerformed for every inserted row, so all rows share the one
   * button instance for rendering.
   */
  private Object[] rowData;

  /**
   * Backing model of tableMapping; the panel listens to it so that editing the last row adds a new
   * blank row.
   */
  private TableModel model = new TableModel();

  private JButton btnDelete;

  /**
   * Table of data source to JNDI name mappings
   */
  private JTable tableMapping;

  /**
   * Opens a directory chooser and collects data source names from the report files below it.
   */
  private JButton btnScan;

  /**
   * Opens a WAR chooser and imports name pairs from its deployment descriptors.
   */
  private JButton btnImport;

  private JTextPane txtDescription;

  /**
   * Loaded in panelActivate; panelFinish writes WEBSPHERE_MAPPING through it, so it must not be
   * used before activation.
   */
  private FilteredVariables filteredVariables;

  /**
   * Creates the panel.
   * 
   * @param parent InstallerFrame
   * @param idata InstallData
   */
  public WebsphereMappingPanel( InstallerFrame parent, InstallData idata )
  {
    // Passes the heading from the language pack and the panel icon path to AbstractPanel.
    super( parent, idata, parent.langpack.getString( "WebspherePanel.heading" ), null, null, "com/inet/setup/images/Database48.png" );
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.inet.setup.panels.AbstractPanel#getRequiredVariables()
   */
  @Override
  public Map<String, String> getRequiredVariables()
  {
    // Names the variables this panel reads or writes, each with an empty string value;
    // panelActivate hands this map to readFilteredVariables.
    HashMap<String, String> requiredVariables = new HashMap<String, String>();
    requiredVariables.put( "SERVLET_CONTEXT_NAME", "" );
    requiredVariables.put( "WEBSPHERE_MAPPING", "" );
    return requiredVariables;
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.izforge.izpack.installer.IzPanel#panelActivate()
   */
  @Override
  public void panelActivate()
  {
    idata.getStatHandler().notifyPanelActivation( this );
    // This must happen before any panelFinish call, since panelFinish dereferences
    // filteredVariables.
    filteredVariables = readFilteredVariables( getRequiredVariables() );
    super.panelActivate();
  }

  /**
   * Serializes each row except the last entry row as "datasource$%jndi" and stores the list in its
   * toString form. Example: rows (Sales, jdbc/SalesDS) and (HR, jdbc/hr) followed by the blank row
   * give "[Sales$%jdbc/SalesDS, HR$%jdbc/hr]".
   */
  public void panelFinish()
  {
    table_data = model.getDataVector();
    Vector<String> str_data = new Vector<String>();
    // The bound size() - 1 leaves out the trailing blank row; rows left empty above it are still
    // written, and a row of two empty strings becomes "$%".
    for( int i = 0; i < table_data.size() - 1; i++ )
    {
      str_data.add( table_data.get( i ).get( 0 ) + "$%" + table_data.get( i ).get( 1 ) );
    }
    filteredVariables.setVariable( "WEBSPHERE_MAPPING", str_data.toString() );
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.izforge.izpack.installer.Panel#isValidated()
   */
  @Override
  public boolean isValidated()
  {
    // Stores the mapping on every validation attempt, before the superclass decides whether the
    // panel may be left.
    panelFinish();
    return super.isValidated();
  }

  /**
   * Panel GUI definition.
   * 
   * @return JPanel
   */
  @Override
  public JPanel initPanelGUI()
  {
    JPanel localPanel = new JPanel();
    // Without a display no Swing components are built, so the table, the buttons and the row
    // template are not created.
    if( GraphicsEnvironment.isHeadless() )
    {
      return localPanel;
    }

    localPanel.setLayout( new GridBagLayout() );

    btnDelete = new JButton();
    try
    {
      // If the icon resource cannot be loaded, any Throwable falls back to a short text label, so
      // the button still shows something.
      btnDelete.setIcon( ResourceManager.getInstance().getImageIconResource( "com/inet/setup/images/delete_16.png" ) );
    }
    catch( Throwable e )
    {
      btnDelete.setText( "del" );
    }
    final ButtonCellRenderer renderer = new ButtonCellRenderer();
    // The anonymous subclass sends the last column to the button renderer, so every row shows the
    // delete button; the other columns use the default renderers.
    tableMapping = new JTable()
    {
      @Override
      public TableCellRenderer getCellRenderer( int row, int column )
      {
        if( column == WebsphereMappingPanel.this.model.getColumnCount() - 1 )
        {
          return renderer;
        }
        else
        {
          return super.getCellRenderer( row, column );
        }
      }
    };
    // Deletions are handled in mousePressed, keyed on the clicked column of this table.
    tableMapping.addMouseListener( this );
    model.addTableModelListener( this );

    btnScan = new JButton( parent.langpack.getString( "Mapping.scan" ) );
    btnScan.setName( "btnScan" );
    btnScan.addActionListener( this );

    btnImport = new JButton( parent.langpack.getString( "Mapping.import" ) );
    btnImport.setName( "btnImport" );
    btnImport.addActionListener( this );

    // The order matters: column 0 is read as the data source name and column 1 as the JNDI name by
    // panelFinish, actionPerformed and the import.
    column_names.add( datasource );
    column_names.add( jndi );
    column_names.add( "" );

    // Table headers
    model.setColumns( column_names );
    model.addRow( rowData );

    // Prepare table
    tableMapping.setModel( model );
    tableMapping.setDragEnabled( false );
    tableMapping.getTableHeader().setReorderingAllowed( false );

    // Column 2 is fixed at 30 pixels so that it only fits the delete icon.
    TableColumn col = tableMapping.getColumnModel().getColumn( 2 );
    col.setPreferredWidth( 30 );
    col.setMaxWidth( 30 );
    col.setMinWidth( 30 );

    // Other components
    txtDescription = new JTextPane();
    txtDescription.setName( "txtDescription" );
    txtDescription.setOpaque( false );
    txtDescription.setEditable( false );
    txtDescription.setContentType( "text/html" );
    // Borrows the default label font so that the HTML description matches the look of normal
    // labels.
    Font f = new JLabel().getFont();
    txtDescription.setText( "<span style=\"font-size: " + f.getSize() + "pt;" + "font-style:normal;" + "font-family:"
        + f.getFamily() + "\">" + parent.langpack.getString( "Mapping.description" ) + "</span>" );
    txtDescription.setBorder( BorderFactory.createEmptyBorder() );
    // Grid rows 1, 3 and 4 stack the description, the table and the button bar; only the table has
    // vertical weight, so it takes any extra height.
    localPanel.add( txtDescription,
                    new GridBagConstraints( 0, 1, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, GUIUtils.INSETS_TOP, 0, 0 ) );
    localPanel.add( new JScrollPane( tableMapping ), new GridBagConstraints( 0, 3, 3, 1, 1.0, 1.0,
                                                                             GridBagConstraints.CENTER,
                                                                             GridBagConstraints.BOTH,
                                                                             GUIUtils.INSETS_MIDDLE, 0, 0 ) );

    JPanel pnlButtonBar = new JPanel();
    pnlButtonBar.add( new JPanel(), new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHEAST,
                                                            GridBagConstraints.NONE, GUIUtils.INSETS_NULL, 0, 0 ) );
    pnlButtonBar.add( btnScan, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST,
                                                       GridBagConstraints.NONE,
                                                       GUIUtils.COMPONENT_INSETS_MIDDLE_ZERO, 0, 0 ) );
    pnlButtonBar.add( btnImport, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST,
                                                         GridBagConstraints.NONE,
                                                         GUIUtils.COMPONENT_INSETS_MIDDLE_ZERO, 0, 0 ) );
    localPanel.add( pnlButtonBar,
                    new GridBagConstraints( 0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,
                                            GUIUtils.INSETS_BOTTOM, 0, 0 ) );
    // Rows added later by scanning or importing are clones of this array, with the delete button
    // in the last cell.
    rowData = new Object[] { "", "", btnDelete };
    return localPanel;
  }

  /**
   * {@inheritDoc}
   * 
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  public void actionPerformed( ActionEvent e )
  {
    // not existing data sources should only be added
    HashSet<String> existingNames = new HashSet<String>();
    String name = "";
    // Every non-empty name already in column 0, typed entries included, goes into the set, so
    // scanning and importing add only new data sources; the blank last row contributes nothing.
    for( int k = 0; k < model.getRowCount(); k++ )
    {
      name = (String)model.getValueAt( k, 0 );
      if( name != null && name.length() > 0 )
      {
        existingNames.add( name );
      }
    }

    if( e.getSource().equals( btnScan ) )
    {
      // open file chooser
      JFileChooser chooser = new JFileChooser();
      chooser.setLocale( Locale.getDefault() );
      // Setting the locale and then updateUI makes the chooser's built-in texts follow the default
      // locale.
      chooser.updateUI();
      chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
      chooser.setDialogTitle( parent.langpack.getString( "Mapping.scan_title" ) );
      int closed = chooser.showOpenDialog( this );
      if( closed == JFileChooser.APPROVE_OPTION )
      {
        Cursor hourglassCursor = new Cursor( Cursor.WAIT_CURSOR );
        // The wait cursor stays until scanning and row insertion are done, because all of this
        // runs on the event thread inside this listener.
        setCursor( hourglassCursor );
        repaint();

        // extract report reader
        if( OsVersion.IS_WINDOWS )
        {
          String pathToExe = "";
          try
          {
            // If the variable is unset or access is denied, no folder suffix is appended.
            pathToExe = System.getenv( "CommonProgramFiles" );
            if( pathToExe != null )
            {
              pathToExe += File.separatorChar + "i-net Crystal-Clear" + File.separatorChar;
            }
          }
          catch( SecurityException ex )
          {
            // nothing to do
          }

          InputStream reader_in = null;
          try
          {
            reader_in = ResourceManager.getInstance().getInputStream( "windows/ReportReader.exe" );
            File reader = new File( pathToExe + "ReportReader.exe" );
            if( !reader.exists() )
            {
              // The copy goes one byte at a time until read returns -1; the output stream is
              // closed in finally even if a write fails.
              FileOutputStream reader_out = new FileOutputStream( reader );
              try
              {
                int b = reader_in.read();
                while( b != -1 )
                {
                  reader_out.write( b );
                  b = reader_in.read();
                }
              }
              finally
              {
                reader_out.close();
              }
            }
            // Each input stream is closed before the variable is reused for the next resource; the
            // last one is closed by the outer finally.
            reader_in.close();
            reader_in = ResourceManager.getInstance().getInputStream( "windows/ReportReaderNET.exe" );
            reader = new File( pathToExe + "ReportReaderNET.exe" );
            if( !reader.exists() )
            {
              FileOutputStream reader_out = new FileOutputStream( reader );
              try
              {
                int b = reader_in.read();
                while( b != -1 )
                {
                  reader_out.write( b );
                  b = reader_in.read();
                }
              }
              finally
              {
                reader_out.close();
              }
            }
            reader_in.close();
            reader_in = ResourceManager.getInstance().getInputStream( "windows/ReportReaderStart.exe" );
            reader = new File( pathToExe + "ReportReaderStart.exe" );
            if( !reader.exists() )
            {
              FileOutputStream reader_out = new FileOutputStream( reader );
              try
              {
                int b = reader_in.read();
                while( b != -1 )
                {
                  reader_out.write( b );
                  b = reader_in.read();
                }
              }
              finally
              {
                reader_out.close();
              }
            }
            reader_in.close();
            reader_in = ResourceManager.getInstance().getInputStream( "windows/ICSharpCode.SharpZipLib.dll" );
            reader = new File( pathToExe + "ICSharpCode.SharpZipLib.dll" );
            if( !reader.exists() )
            {
              FileOutputStream reader_out = new FileOutputStream( reader );
              try
              {
                int b = reader_in.read();
                while( b != -1 )
                {
                  reader_out.write( b );
                  b = reader_in.read();
                }
              }
              finally
              {
                reader_out.close();
              }
            }
          }
          catch( Exception ex )
          {
            // do not create the ReportReader
          }
          finally
          {
            try
            {
              if( reader_in != null )
              {
                reader_in.close();
              }
            }
            catch( IOException e1 )
            {
              // nothing to do
            }
          }
        }

        // scan the directory
        File dir = chooser.getSelectedFile();
        // A set removes duplicates when several reports use the same data source.
        HashSet<String> names = new HashSet<String>();
        scanReports( existingNames, names, dir );
        for( Iterator<String> it = names.iterator(); it.hasNext(); )
        {
          // A shallow copy of the template gives each row its own array while sharing the delete
          // button; inserting at getRowCount() - 1 keeps the blank entry row last.
          Object[] r_data = rowData.clone();
          r_data[0] = it.next();
          model.insertRow( model.getRowCount() - 1, r_data );
        }

        Cursor normalCursor = new Cursor( Cursor.DEFAULT_CURSOR );
        setCursor( normalCursor );
      }
    }
    else if( e.getSource().equals( btnImport ) )
    {
      // open war file chooser
      JFileChooser chooser = new JFileChooser()
      {
        /**
         * Serial version UID.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Only war files and directories are accepted.
         * 
         * @param f File
         * @return boolean true if accepted, false else
         */
        @Override
        public boolean accept( File f )
        {
          // accept only directories and war files
          if( f.isDirectory() || f.getName().endsWith( ".war" ) )
          {
            return true;
          }
          return false;
        }
      };
      chooser.setLocale( Locale.getDefault() );
      chooser.updateUI();
      chooser.setDialogTitle( parent.langpack.getString( "Mapping.import_title" ) );
      // Only the .war filter is offered; the anonymous accept override still lets directories show
      // so the user can navigate.
      chooser.setAcceptAllFileFilterUsed( false );
      chooser.setFileFilter( new WarFileFilter() );
      chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
      int closed = chooser.showOpenDialog( this );
      if( closed == JFileChooser.APPROVE_OPTION )
      {
        File war = chooser.getSelectedFile();
        JarFile war_file = null;
        ZipEntry entry_websphere = null;
        ZipEntry entry_websphere_web = null;
        try
        {
          // Both descriptors must be in the archive; otherwise an error message is shown and
          // nothing is added.
          war_file = new JarFile( war );
          entry_websphere = war_file.getEntry( "WEB-INF/ibm-web-bnd.xmi" );
          entry_websphere_web = war_file.getEntry( "WEB-INF/web.xml" );
          if( entry_websphere != null && entry_websphere_web != null )
          {
            // if war contains a websphere specific descriptor
            // ibm-web-bnd.xmi is a xml file for mapping
            // the name of the data sources to jndi names
            Map<String, String> ds_names = new HashMap<String, String>();
            Map<String, String> jndi_names = new HashMap<String, String>();

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs of the descriptors
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            DocumentBuilder builder = factory.newDocumentBuilder();
            // First pass: ibm-web-bnd.xmi maps each resource reference id to its JNDI name.
            Document document = builder.parse( war_file.getInputStream( entry_websphere ) );
            Element element = document.getDocumentElement();
            NodeList elementsByTagName = element.getElementsByTagName( "resRefBindings" );
            String jndi_name = "";
            String jndi_ref = "";
            // For each resRefBindings element, the href attribute of its bindingResourceRef child
            // gives the referenced id, and the element's own jndiName attribute gives the JNDI
            // name.
            for( int i = 0; i < elementsByTagName.getLength(); i++ )
            {
              Node parentItem = elementsByTagName.item( i );
              NodeList childNodes = parentItem.getChildNodes();
              for( int j = 0; j < childNodes.getLength(); j++ )
              {
                Node childItem = childNodes.item( j );
                if( "bindingResourceRef".equalsIgnoreCase( childItem.getNodeName() ) )
                {
                  NamedNodeMap attributes = childItem.getAttributes();
                  for( int k = 0; k < attributes.getLength(); k++ )
                  {
                    Node childAttribute = attributes.item( k );
                    if( childAttribute.getNodeName().equals( "href" ) )
                    {
                      jndi_ref = childAttribute.getNodeValue();
                      break;
                    }
                  }
                }
              }
              NamedNodeMap attributes = parentItem.getAttributes();
              for( int j = 0; j < attributes.getLength(); j++ )
              {
                Node attribute = attributes.item( j );
                if( attribute.getNodeName().equals( "jndiName" ) )
                {
                  jndi_name = attribute.getNodeValue();
                  break;
                }
              }
              // Only the part after '#' is kept, so "WEB-INF/web.xml#ResourceRef_1" becomes
              // "ResourceRef_1"; with no '#', indexOf returns -1 and substring(0) keeps the whole
              // string.
              int ind = jndi_ref.indexOf( '#' );
              jndi_ref = jndi_ref.substring( ind + 1 );

              // Keyed by reference id so it can be joined with the ids read from web.xml.
              jndi_names.put( jndi_ref, jndi_name );
              Debug.log( "jndi_ref " + jndi_ref );
              Debug.log( "jndi_name " + jndi_name );
            }

            // now map the data sources
            document = builder.parse( war_file.getInputStream( entry_websphere_web ) );
            element = document.getDocumentElement();
            elementsByTagName = element.getElementsByTagName( "resource-ref" );
            String ds_ref = "";
            String ds_name = "";
            for( int i = 0; i < elementsByTagName.getLength(); i++ )
            {
              Node parentItem = elementsByTagName.item( i );
              NodeList childNodes = parentItem.getChildNodes();
              for( int j = 0; j < childNodes.getLength(); j++ )
              {
                Node childItem = childNodes.item( j );
                if( "res-ref-name".equalsIgnoreCase( childItem.getNodeName() ) )
                {
                  // The name is read from the child nodes of res-ref-name; if there are several,
                  // the last one wins.
                  NodeList attributes = childItem.getChildNodes();
                  for( int k = 0; k < attributes.getLength(); k++ )
                  {
                    Node childAttribute = attributes.item( k );
                    ds_name = childAttribute.getNodeValue();
                  }
                }
              }
              NamedNodeMap attributes = parentItem.getAttributes();
              for( int j = 0; j < attributes.getLength(); j++ )
              {
                Node attribute = attributes.item( j );
                if( attribute.getNodeName().equals( "id" ) )
                {
                  ds_ref = attribute.getNodeValue();
                  break;
                }
              }
              int ind = ds_ref.indexOf( '#' );
              ds_ref = ds_ref.substring( ind + 1 );
              // A leading "jdbc/" is removed, so "jdbc/Sales" becomes the data source name
              // "Sales".
              if( ds_name.startsWith( "jdbc/" ) )
              {
                ds_name = ds_name.replaceFirst( "jdbc/", "" );
              }

              ds_names.put( ds_ref, ds_name );
              Debug.log( "ds_ref " + ds_ref );
              Debug.log( "ds_name " + ds_name );
            }

            // information is complete now add the mapping to the table
            Set<String> keys = ds_names.keySet();
            for( Iterator<String> iter = keys.iterator(); iter.hasNext(); )
            {
              Object key = iter.next();
              ds_name = ds_names.get( key );
              // Names already in the table are left as they are, not overwritten.
              if( !existingNames.contains( ds_name ) )
              {
                jndi_name = jndi_names.get( key );
                Object[] r_data = rowData.clone();
                r_data[0] = ds_name;
                r_data[1] = jndi_name;
                model.insertRow( model.getRowCount() - 1, r_data );
              }
            }
          }
          else
          {
            emitError( null, parent.langpack.getString( "WebspherePanel.no_descriptor_found" ) );
          }
        }
        catch( Exception ex )
        {
          // Any parse or I/O failure ends the import without a message; rows inserted before the
          // failure remain.
          Cursor normalCursor = new Cursor( Cursor.DEFAULT_CURSOR );
          setCursor( normalCursor );
        }
        finally
        {
          try
          {
            // Closes the archive on every path, whether the import succeeded or failed.
            if( war_file != null )
            {
              war_file.close();
            }
          }
          catch( IOException e1 )
          {
            // nothing to do
          }
        }
      }
    }
  }

  /**
   * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
   * @param e
   *            MouseEvent
   */
  public void mouseClicked( MouseEvent e )
  {
  }

  /**
   * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
   * @param e
   *            MouseEvent
   */
  public void mouseEntered( MouseEvent e )
  {
  }

  /**
   * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
   * @param e
   *            MouseEvent
   */
  public void mouseExited( MouseEvent e )
  {
  }

  /**
   * Removes the selected mapping row when the delete column is pressed
   * 
   * @param e
   *            MouseEvent
   */
  public void mousePressed( MouseEvent e )
  {
    // mouse event on mapping table
    if( e.getSource().equals( tableMapping ) )
    {
      int x = e.getX();
      // The column is found from the click's x coordinate, so a click in the delete column removes
      // whichever row is currently selected.
      int column = tableMapping.getColumnModel().getColumnIndexAtX( x );
      if( column == 2 )
      {
        int row = tableMapping.getSelectedRow();
        // This handler skips the last row, which keeps the blank entry row in place.
        if( (row + 1) != model.getRowCount() )
        {
          model.removeRow( row );
        }
      }
    }
  }

  /**
   * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
   * @param e
   *            MouseEvent
   */
  public void mouseReleased( MouseEvent e )
  {
  }

  /**
   * {@inheritDoc}
   *
   * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
   */
  public void tableChanged( TableModelEvent e )
  {
    // When an edit updates the last row, a new blank row is appended, so there is always a row for
    // one more mapping. Example: with 3 rows, an edit to row 2 gives 2 + 1 == 3, and a fourth row
    // is added.
    if( e.getType() == TableModelEvent.UPDATE && e.getFirstRow() + 1 == model.getRowCount() )
    {
      model.addRow( rowData );
    }
  }

  /**
   * To scan for reports in a directory
   * 
   * @param dir File directory
   */
  private void scanReports( HashSet<String> existing_names, HashSet<String> names, File dir )
  {
    // listFiles returns null for paths that are unreadable or not directories, which ends that
    // branch without error.
    File[] files = dir.listFiles();
    if( files != null )
    {
      for( int i = 0; i < files.length; i++ )
      {
        File f = files[i];
        // Subdirectories are walked depth-first with the same two sets, so names found anywhere in
        // the tree end up in one set.
        if( f.isDirectory() )
        {
          // search recursive
          scanReports( existing_names, names, f );
        }
        else
        {
          // try to open report

          if( f.getName().endsWith( ".rpt" ) )
          {
            // Each file whose name ends in ".rpt" (case-sensitive) is loaded into a fresh Engine,
            // with its absolute path given a "file:" prefix.
            Engine eng = new Engine();
            try
            {
              // A ReportException skips just this file; any other exception propagates to
              // actionPerformed.
              eng.setReportFile( "file:" + f.getAbsolutePath() );
              DatabaseTables tables = eng.getDatabaseTables();
              int ds_count = tables.getDatasourceCount();
              for( int j = 0; j < ds_count; j++ )
              {
                Datasource ds = tables.getDatasource( j );
                String ds_name = ds.getDataSourceConfigurationName();
                // Only non-empty configuration names that are not already in the table are
                // collected.
                if( ds_name != null && ds_name.length() > 0 && !existing_names.contains( ds_name ) )
                {
                  names.add( ds_name );
                }
              }
            }
            catch( ReportException ex )
            {
              // no report or report extracting error
            }
          }
        }
      }
    }
  }

  /**
   * Filter for the import chooser: its description "*.war" appears in the filter list, and it
   * accepts only names ending in ".war". The test is case-sensitive, so "APP.WAR" is rejected, and
   * directories stay visible only through the chooser's own accept override.
   */
  public class WarFileFilter extends FileFilter
  {
    public WarFileFilter()
    {
    }

    @Override
    public boolean accept( File f )
    {
      if( f.getName().endsWith( ".war" ) )
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    @Override
    public String getDescription()
    {
      return "*.war";
    }
  }
}
