/*
 * Builds the configuration editor: a list of category buttons on the left, the fields of the
 * chosen category in a stacked pane, and a bar with a message label and OK, Apply and Cancel
 * buttons. Categories are read from an XML resource on the classpath into ConfigPane objects. A
 * ConfigValidator is created over the same reader and checks the fields. Saving walks every
 * category key, finds the validator component whose id matches that key, converts its value, and
 * then replaces the whole Configuration with the result. Apply first probes the login URL over
 * HTTP and may ask the user to confirm before it saves.
 */
package com.inet.remote.gui.modules.configmanager;

import com.inet.lib.swing.control.Message;
import com.inet.remote.gui.StaticImageReference;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.echo2.LicenseListPanel;
import com.inet.remote.gui.echo2.NumberUnitField;
import com.inet.remote.gui.echo2.PermissionEditor;
import com.inet.remote.gui.echo2.PermissionEditorPane;
import com.inet.remote.gui.echo2.RepositoryEditor;
import com.inet.remote.gui.echo2.UrlListPanel;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.util.XmlConfigReader;
import com.inet.report.config.util.misc.Unit;
import com.inet.report.permissions.TrustAllSslFactory;

import echopointng.DirectHtml;
import echopointng.StackedPaneEx;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.prefs.BackingStoreException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.CheckBox;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.PasswordField;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.list.ListModel;
import nextapp.echo2.app.text.TextComponent;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webrender.ClientProperties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Pane that shows the configuration categories and lets the user edit and save them.
 */
public class CategorySelectPane extends ContentPane
{
  private static final long serialVersionUID = 1L;

  final ConfigManagerModule manager;

  final MessageBundle messages;

  private final ContentPane contentPane;

  private final Grid descriptionGrid;

  /**
   * Kept in the same order as the buttons in categoryGrid, so a button's index in the grid is also
   * its pane's index here.
   */
  private ArrayList<ConfigPane> categories = new ArrayList<>();

  /**
   * Handed to every ConfigPane before addOtherOptions reads it, so any key recorded here is left
   * out of the generated "OtherOptions" category.
   */
  private ArrayList<String> configuredKeys = new ArrayList<>();

  /**
   * Holds the parsed XML DOM; addOtherOptions appends new elements to it, so a later call to
   * getCategories can see them.
   */
  private XmlConfigReader propertiesReader;

  /**
   * Only assigned in loadCategories, so validateAndShowMessage and saveProperties depend on
   * loadCategories having run.
   */
  ConfigValidator settingsModel; // validates user input

  private StackedPaneEx contentStack;

  private Grid categoryGrid;

  final Configuration configuration;

  private ButtonBar buttonBar;

  /**
   * Stays null unless setValidator is called; during construction that can only come from code
   * that received this pane, such as a ConfigPane.
   */
  private LicenseValidator validator;

  /**
   * Creates the pane for the given configuration.
   *
   * @param manager the ConfigManagerModule
   * @param messages the MessageBundle
   * @param contentPaneLeft left contentPane, needed for description contents
   * @param descriptionGrid Grid, needed for description contents
   * @param configuration Configuration for which this dialog should be opened
   */
  public CategorySelectPane( ConfigManagerModule manager, MessageBundle messages, ContentPane contentPaneLeft,
                             Grid descriptionGrid, Configuration configuration )
  {
    this.manager = manager;
    this.messages = messages;
    this.contentPane = contentPaneLeft;
    this.descriptionGrid = descriptionGrid;
    this.configuration = configuration;
    try
    {
      // Flushes pending changes before the panes read the configuration values; a
      // BackingStoreException does not stop the dialog from opening.
      configuration.flush();
    }
    catch( BackingStoreException e )
    {
      // ignore
    }

    // Must run first: buildCategoryButtons fills categoryGrid and contentStack, and
    // validateAndShowMessage writes to buttonBar, all of which are created here.
    buildLayout();

    try
    {
      //read xml from resource
      loadCategories();
    }
    catch( IllegalArgumentException e )
    {
      // Load failures are only printed, so construction goes on with whatever categories were
      // added before the failure.
      e.printStackTrace();
    }
    catch( Throwable e )
    {
      e.printStackTrace();
    }

    buildCategoryButtons();
    // Shows the first validation error, if any, as soon as the pane opens.
    validateAndShowMessage();
    if( validator != null )
    {
      // validator can already be set here only if a ConfigPane called setValidator while it was
      // being built.
      validator.validate();
    }
  }

  /**
   * Validates all fields and shows messages if there are invalid fields.
   */
  public void validateAndShowMessage()
  {
    // run() must come before getError(), so the message reflects the fields' current values; a
    // null error clears the label.
    settingsModel.run();
    Message message = settingsModel.getError();
    buttonBar.showMessage( message );
  }

  /**
   * Getter of the ConfigValidator for external access.
   *
   * @return configValidator
   */
  public ConfigValidator getSettingsModel()
  {
    return settingsModel;
  }

  /**
   * Build buttons for each configuration category.
   */
  private void buildCategoryButtons()
  {
    // display all categories with buttons (first category as selected)
    boolean first = true;
    // The first button gets the style "configmanager.catbuttonselected"; later buttons get
    // "configmanager.catbutton".
    for( ConfigPane categoryPane : categories )
    {
      Button button;
      button = new Button( categoryPane.getName(), categoryPane.getIcon() );
      button.setStyleName( "configmanager.catbutton" + ( first ? "selected" : "" ) );
      button.addActionListener( new ActionListener()
      {
        private static final long serialVersionUID = 1L;

        public void actionPerformed( ActionEvent e )
        {
          int i = 0;
          // Scans every grid button, marks the clicked one as selected and resets the others; the
          // index i also picks the matching pane from categories.
          while( i < categoryGrid.getComponentCount() )
          {
            Component component = categoryGrid.getComponent( i );
            if( component.equals( e.getSource() ) )
            {
              ( (Button)component ).setStyleName( "configmanager.catbuttonselected" );
              ConfigPane currentConfigPane = categories.get( i );
              // Validates the chosen pane before it is pushed onto the stack and its heading and
              // help are shown.
              currentConfigPane.validate();
              contentStack.push( currentConfigPane );
              showCategory( currentConfigPane );
            }
            else
            {
              ( (Button)component ).setStyleName( "configmanager.catbutton" );
            }
            i++;
          }
        }

      } );
      // Deprecated categories are hidden but still added to the grid and the stack, so grid
      // indexes stay in step with the categories list.
      if( "deprecated".equalsIgnoreCase( categoryPane.getLabelKey() ) )
      {
        button.setVisible( false );
      }
      categoryGrid.add( button );

      contentStack.add( categoryPane );

      first = false;
    }

    // Opens on the first category. The list is expected to be non-empty, because loadCategories
    // always ends by adding the legacy pane.
    ConfigPane currentConfigPane = categories.get( 0 );
    contentStack.push( currentConfigPane );
    showCategory( currentConfigPane );

  }

  /**
   * Builds the elements of the layout.
   */
  private void buildLayout()
  {

    // The button bar is added first and the inner split second. The inner split has the 180-pixel
    // category button column on one side and the stacked content pane on the other.
    SplitPane splitPane = new SplitPane( 6, new Extent( 35 ) ); // orientation and size of splitpane

    add( splitPane );

    // add button bar
    buttonBar = new ButtonBar();
    splitPane.add( buttonBar );

    SplitPane splitPane2 = new SplitPane( 3, new Extent( 180 ) );
    splitPane.add( splitPane2 );

    ContentPane categoryContentPane = new ContentPane();
    splitPane2.add( categoryContentPane );

    // A one-column grid, so the category buttons are stacked vertically.
    categoryGrid = new Grid( 1 );
    categoryGrid.setInsets( new Insets( 5 ) );
    categoryContentPane.add( categoryGrid );

    contentStack = new StackedPaneEx();
    splitPane2.add( contentStack );
  }

  /**
   * Displays the name, description and help of the given category.
   *
   * @param configPane ConfigPane to show
   */
  private void showCategory( ConfigPane configPane )
  {
    // Clears both panes supplied by the caller, so only the chosen category's heading and help
    // remain.
    descriptionGrid.removeAll();
    contentPane.removeAll();

    // Reset the content pane of the content
    Column c = new Column();
    contentPane.add( c );
    Label l = new Label( configPane.getName() );
    l.setStyleName( "heading2" );
    c.add( l );
    Label l2 = new Label( configPane.getDescription() );
    c.add( l2 );

    // add field help
    String html = configPane.getHelpHtml();
    html = html.replaceAll( "<a\\s+href=\"(http://.*?)>", "<a href=\"$1 target=\"_blank\">" );
    DirectHtml directHtml = new DirectHtml( html );

    descriptionGrid.add( directHtml );

    // Scrolls the surrounding ContentPane back to the top whenever the help text changes.
    Component p2 = descriptionGrid.getParent();
    if( p2 instanceof ContentPane )
    {
      ( (ContentPane)p2 ).setVerticalScroll( new Extent( 0 ) );
    }
  }

  /**
   * Loads categories from xml.
   */
  private void loadCategories()
    throws IllegalArgumentException,
    Throwable
  {
    // The stream is read by XmlConfigReader and closed at the end of this method; an exception
    // before then leaves it open.
    InputStream resourceAsStream = getClass().getResourceAsStream( "/com/inet/report/config/ConfigurationProperties.xml" ); // from
    // classpath
    // (own
    // resources)
    propertiesReader = new XmlConfigReader( resourceAsStream );
    // The validator shares the reader with the ConfigPanes, and saveProperties later looks up the
    // components it collects.
    settingsModel = new ConfigValidator( propertiesReader, messages );

    Node[] cats = propertiesReader.getCategories();

    for( Node nodeCat : cats )
    {
      boolean isLegacy = false;
      ConfigPane cat = new ConfigPane( propertiesReader, nodeCat, configuration, configuredKeys, this, messages,
                                       isLegacy );
      // The title comes from "<label>.title". The description comes from "<label>.subtitle" if
      // that message exists, and otherwise from the generic subtitle followed by the quoted title.
      if( propertiesReader.hasAttribute( nodeCat, "label" ) )
      {
        cat.setName( messages.getMsg( propertiesReader.getAttribute( nodeCat, "label" ) + ".title" ) );
      }
      if( messages.existsMsg( propertiesReader.getAttribute( nodeCat, "label" ) + ".subtitle" ) )
      {
        cat.setDescription( messages.getMsg( propertiesReader.getAttribute( nodeCat, "label" ) + ".subtitle" ) );
      }
      else
      {
        cat.setDescription( messages.getMsg( "category_select.subtitle" ) + " \"" + cat.getName() + "\"" );
      }
      String icon = null;
      if( propertiesReader.hasAttribute( nodeCat, "icon" ) )
      {
        icon = propertiesReader.getAttribute( nodeCat, "icon" );
      }
      if( icon != null )
      {
        cat.setIcon( createIconReference( icon ) );
      }
      // build() runs only after the name, description and icon are set.
      cat.build();
      categories.add( cat );
    }

    // Runs after all XML categories are built, so configuredKeys already holds whatever those
    // panes recorded.
    addOtherOptions(); // adds configured properties which were not created from
    // configpropertiesxml

    // legacy category from ConfigurationProperties.xml
    cats = propertiesReader.getCategories();
    ConfigPane catLegacy = new ConfigPane( propertiesReader, cats[cats.length - 1], configuration, configuredKeys, this,
                                           messages, true );
    if( propertiesReader.hasAttribute( cats[cats.length - 1], "label" ) )
    {
      catLegacy.setName( messages.getMsg( propertiesReader.getAttribute( cats[cats.length - 1], "label" ) + ".title" ) );
      String icon = null;
      if( propertiesReader.hasAttribute( cats[cats.length - 1], "icon" ) )
      {
        icon = propertiesReader.getAttribute( cats[cats.length - 1], "icon" );
      }
      catLegacy.setIcon( createIconReference( icon ) );
    }
    if( messages.existsMsg( propertiesReader.getAttribute( cats[cats.length - 1], "label" ) + ".subtitle" ) )
    {
      catLegacy.setDescription( messages.getMsg( propertiesReader.getAttribute( cats[cats.length - 1], "label" )
                                                 + ".subtitle" ) );
    }
    else
    {
      catLegacy.setDescription( messages.getMsg( "category_select.subtitle" ) + " \"" + catLegacy.getName() + "\"" );
    }
    catLegacy.build();
    categories.add( catLegacy );
    resourceAsStream.close();
  }

  /**
   * Includes .properties that are not found in the .xml (thus in the rest of the Config Manager) to avoid missing
   * values when saving
   *
   * @return whether properties are added or not
   */
  private boolean addOtherOptions()
  {
    // Builds a "category" element labelled "OtherOptions" and appends it to the root of the
    // reader's document, giving unlisted keys a place in the editor.
    Element categoryOtherNode = propertiesReader.getDocument().createElement( "category" );
    categoryOtherNode.setAttribute( "label", "OtherOptions" );
    categoryOtherNode.setAttribute( "icon", "otherOptions_32.png" );
    propertiesReader.getRootElement().appendChild( categoryOtherNode );

    boolean found = false;
    Properties props = configuration.getProperties();
    // A TreeSet sorts the keys, so the generated properties appear in alphabetical order. Each key
    // not in configuredKeys becomes a String property whose label is the key itself.
    for( Object obj : new TreeSet<>( props.keySet() ) )
    {
      String key = obj.toString();
      if( !configuredKeys.contains( key ) )
      {
        found = true;
        Element otherOptionNode = propertiesReader.getDocument().createElement( "property" );
        otherOptionNode.setAttribute( "key", key );
        otherOptionNode.setAttribute( "label", key );
        otherOptionNode.setAttribute( "type", "String" );
        categoryOtherNode.appendChild( otherOptionNode );
      }
    }
    // The return value is not used by loadCategories; the category element is appended even when
    // no key is added.
    return found;
  }

  /**
   * Saving new configuration to properties
   *
   * @return true if the configuration was saved
   */
  boolean saveProperties()
  {
    // category and key keep the last values reached, so an exception can be reported with the
    // category and field involved.
    Iterator<ConfigPane> it = categories.iterator();
    String category = null;
    String key = null;

    try
    {
      // Collects values into a fresh Properties object. Keys whose component is not found are left
      // out, and the clear() call below removes them from the configuration.
      Properties properties = new Properties();
      while( it.hasNext() ) // for each category
      {
        ConfigPane cat = it.next();
        category = cat.getLabelKey().toString();

        Iterator<String> keyIt = cat.getKeys().iterator();
        while( keyIt.hasNext() )// for each key value pair
        {
          String configKey = keyIt.next();
          // For each key, every validator component is scanned and compared by id, so the cost
          // grows with keys times components.
          Iterator<Component> componentIter = getSettingsModel().getComponents().iterator();
          while( componentIter.hasNext() )// search for matching component
          // corresponding to the key (search iterates
          // over all components again because of
          // random sorting in properties)
          {
            Component componentLoop = componentIter.next();
            if( configKey.equals( componentLoop.getId() ) )// to key corresponding
            // component
            {
              // key is only updated when a component matches, so the error message names the last
              // key whose component was found.
              key = configKey;
              if( componentLoop instanceof LicenseListPanel )
              {
                Object val = ( (LicenseListPanel)componentLoop ).getValue();
                properties.put( key, val );
              }
              else if( componentLoop instanceof PasswordField )
              {
                String val = ( (PasswordField)componentLoop ).getText();
                // encrypt the passwords, except "cache.db.password" !
                if( !( "cache.db.password".equals( configKey ) ) && val.length() > 0 )
                {
                  val = BaseUtils.encrypt( val );
                }
                properties.put( key, val );
              }
              else if( componentLoop instanceof NumberUnitField )
              {
                // The field holds twips, and the value is stored as whole pixels through
                // Unit.PIXEL.fromTwips.
                int twips = ( (NumberUnitField)componentLoop ).getValue();
                int pixel = Unit.PIXEL.fromTwips( twips );
                properties.put( key, String.valueOf( pixel ) );
              }
              else if( componentLoop instanceof TextComponent )
              {
                properties.put( key, ( (TextComponent)componentLoop ).getText().trim() );
              }
              else if( componentLoop instanceof CheckBox )
              {
                boolean val = ( (CheckBox)componentLoop ).isSelected();
                properties.put( key, String.valueOf( val ) );
              }
              else if( componentLoop instanceof SelectField )
              {
                SelectField select = (SelectField)componentLoop;
                int selectedIndex = select.getSelectedIndex();
                ListModel model = select.getModel();
                // The model is cast to ConfigPane.FieldModel, and the stored string is the value
                // of the selected Option, not its displayed text.
                properties.put( key, ( (ConfigPane.Option)( (ConfigPane.FieldModel)model ).getEntry( selectedIndex ) ).getValue() );
              }
              else if( componentLoop instanceof UrlListPanel )
              {
                Object val = ( (UrlListPanel)componentLoop ).getValue();
                properties.put( key, val );
              }
              else if( componentLoop instanceof PermissionEditor )
              {
                Object val = ( (PermissionEditor)componentLoop ).getValue( true );
                properties.put( key, val );
              }
              else if( componentLoop instanceof PermissionEditorPane )
              {
                Object val = ( (PermissionEditorPane)componentLoop ).getValue();
                properties.put( key, val );
              }
              else if( componentLoop instanceof RepositoryEditor )
              {
                Object val = ( (RepositoryEditor)componentLoop ).getValue();
                properties.put( key, val );
              }

            }
          }
        }
      }

      // The configuration is replaced, not merged: any old key missing from the collected
      // properties is dropped.
      configuration.clear(); // remove all "old" values first
      configuration.putAll( properties );

      // A failure here or above is caught below, so the method returns false and shows a dialog
      // instead of throwing.
      configuration.flush();

      return true;

    }
    catch( Exception ex )
    {
      BaseUtils.printStackTrace( ex );
      // Uses the localized message, then the plain message, then toString(), so the text is never
      // null.
      String errorMessage = ex.getLocalizedMessage();
      if( errorMessage == null )
      {
        errorMessage = ex.getMessage();
      }
      if( errorMessage == null )
      {
        errorMessage = ex.toString();
      }
      // Messages longer than 30 characters are cut. For example, a 45-character message keeps its
      // first 30 characters followed by "...".
      if( errorMessage.length() > 30 )
      {
        errorMessage = errorMessage.substring( 0, 30 ) + "...";
      }
      // Puts the category title and field label in front of the shortened text before it is shown
      // in the dialog.
      errorMessage = buildErrorMessage( category, key, errorMessage );
      new MessageDialog( messages.getMsg( "category_select.error.savingProperties.title" ), messages
                                                                                                      .getMsg( "category_select.error.savingProperties.msg" )
                                                                                                 + "\n"
                                                                                                 + errorMessage, ex,
                         2 );

      return false;
    }
  }

  /**
   * Build an error message which show the category name "category_name" and key name "key_name" if the keys exist in given
   * resource bundle.
   *
   * @param categoryId the category id to
   * @param keyId the key id
   * @param baseMessage the base error message
   * @return the built message.
   */
  private String buildErrorMessage( String categoryId, String keyId, String baseMessage )
  {
    // For category "mail" and key "host" the result is "<mail.title text>" - "<mail.host text, or
    // host if missing>": base. If either id is null, its part is left out.
    String message = "";

    if( categoryId != null )
    {
      message += "\"" + messages.getMsg( categoryId + ".title" ) + "\" - ";
    }
    if( keyId != null )
    {
      message += "\"" + ( messages.existsMsg( categoryId + "." + keyId ) ? messages.getMsg( categoryId + "." + keyId )
        : keyId ) + "\"";
    }

    return message + ": " + baseMessage;
  }

  /**
   * @param imageName name of the image in the /com/inet/report/config/icons/ folder
   * @return reference
   */
  public static ResourceImageReference createIconReference( String imageName )
  {
    // The name is appended to the fixed icon folder, e.g. "otherOptions_32.png" becomes
    // "/com/inet/report/config/icons/otherOptions_32.png".
    return new StaticImageReference( "/com/inet/report/config/icons/" + imageName );
  }

  /**
   * Set the license validator to a config manager instance.
   *
   * @param validator the validator.
   */
  public void setValidator( LicenseValidator validator )
  {
    this.validator = validator;
  }

  /**
   * Get the license validator.
   *
   * @return validator the validator.
   */
  public LicenseValidator getValidator()
  {
    return validator;
  }

  /**
   * Bar with the message label and the OK, apply and cancel buttons.
   */
  protected class ButtonBar extends ContentPane
  {
    private static final long serialVersionUID = 1L;

    private Label messageLabel;

    private Button okButton;

    private Button applyButton;

    public ButtonBar()
    {
      // Two columns: the message label fills the left column, and the button row sits
      // right-aligned in the 20 percent column.
      Grid grid = new Grid( 2 );
      grid.setWidth( new Extent( 100, Extent.PERCENT ) );
      grid.setHeight( new Extent( 100, Extent.PERCENT ) );
      grid.setColumnWidth( 1, new Extent( 20, Extent.PERCENT ) );
      add( grid );

      messageLabel = new Label( "" );
      GridLayoutData gridLayoutData = new GridLayoutData();
      gridLayoutData.setInsets( new Insets( 5 ) );
      messageLabel.setLayoutData( gridLayoutData );
      grid.add( messageLabel );

      Row buttonRow = new Row(); // needed for button spacing
      buttonRow.setCellSpacing( new Extent( 5 ) );
      GridLayoutData gridLayoutData3 = new GridLayoutData();
      gridLayoutData3.setInsets( new Insets( 5 ) );
      gridLayoutData3.setAlignment( Alignment.ALIGN_RIGHT );
      buttonRow.setLayoutData( gridLayoutData3 );
      grid.add( buttonRow );

      Button cancelButton = new Button( messages.getMsg( "global.cancel" ) );
      cancelButton.addActionListener( new ActionListener()
      {
        private static final long serialVersionUID = 1L;

        public void actionPerformed( ActionEvent arg0 )
        {
          // Cancel saves nothing and passes the same configuration back to manager.buildContent.
          manager.buildContent( configuration );
        }
      } );

      applyButton = new Button( messages.getMsg( "global.apply" ) );
      applyButton.addActionListener( new ActionListener()
      {
        private static final long serialVersionUID = 1L;

        // Kept in a field so the close listener can read the user's choice from the dialog it
        // belongs to.
        private com.inet.remote.gui.echo2.MessageDialog dialog;

        public void actionPerformed( ActionEvent arg0 )
        {
          validateAndShowMessage();//so we get the current settingsModel!

          // Saving, or asking about saving, only happens when validation found no error; otherwise
          // the error stays in the message label.
          if( settingsModel.getError() == null )
          {
            // check "remoteinterface active"-checkbox
            boolean remoteInterfaceActive = false;
            String key = "remoteInterface.enabled";
            // If several components match a key, the value of the last one wins, in this loop and
            // in the two below.
            ArrayList<Component> remoteInterfaceComponents = settingsModel.findComponents( key, false );
            if( remoteInterfaceComponents != null )
            {
              for( Component remoteInterfaceComponent : remoteInterfaceComponents )
              {
                remoteInterfaceActive = Boolean.valueOf( settingsModel.getComponentValue( remoteInterfaceComponent ) );
              }
            }

            // check "trust all" checkbox
            boolean trustCertificates = false;
            key = "permission.loginurl.trustall";
            ArrayList<Component> trustAllComponents = settingsModel.findComponents( key, false );
            if( trustAllComponents != null )
            {
              for( Component trustAllComponent : trustAllComponents )
              {
                trustCertificates = Boolean.valueOf( settingsModel.getComponentValue( trustAllComponent ) );
              }
            }

            // ckeck "login url enabled" & "login url"
            boolean loginUrlEnabled = false;
            String loginUrl = "";
            key = "permission.loginurl";
            ArrayList<Component> loginUrlComponents = settingsModel.findComponents( key, false );
            if( loginUrlComponents != null )
            {
              for( Component loginUrlComponent : loginUrlComponents )
              {
                loginUrl = settingsModel.getComponentValue( loginUrlComponent );
                loginUrlEnabled = loginUrlComponent.isEnabled();
              }
            }

            // get current configuration
            String currentLoginUrl = configuration.get( "permission.loginurl", "" );

            // check if the url changed
            boolean loginUrlChanged = false;
            // Counts as a change only when a URL was stored before, the field is enabled and its
            // text differs; setting a URL for the first time does not count.
            if( currentLoginUrl.length() > 0 && loginUrlEnabled && !( currentLoginUrl.equals( loginUrl ) ) )
            {
              loginUrlChanged = true;
            }

            // ckeck if the login URL is valid
            boolean loginUrlInvalid = false;
            // The URL is assumed invalid until the server proves otherwise. Any exception,
            // including a malformed URL, leaves it marked invalid.
            if( loginUrlEnabled && loginUrl.length() > 0 )
            {
              loginUrlInvalid = true;
              HttpURLConnection connection = null;
              try
              {
                URL url = new URL( loginUrl );
                URLConnection connect;
                connect = url.openConnection();
                connect.setUseCaches( false );
                connect.setRequestProperty( "Connection", "close" ); // do not use persistent connection
                // Waits at most 10,000 ms to connect; no read timeout is set.
                connect.setConnectTimeout( 10000 );

                // trust all https certificates if configured so
                if( connect instanceof HttpsURLConnection && trustCertificates )
                {
                  ( (HttpsURLConnection)connect ).setSSLSocketFactory( TrustAllSslFactory.getSSLSocketFactory() );
                  ( (HttpsURLConnection)connect ).setHostnameVerifier( new HostnameVerifier()
                  {
                    public boolean verify( String hostname, SSLSession sslSession )
                    {
                      return true;
                    }
                  } );
                }
                if( connect instanceof HttpURLConnection )
                {
                  connection = (HttpURLConnection)connect;
                  connection.connect();
                  int responseCode = connection.getResponseCode();
                  // A 401 response still counts as valid, since the URL exists and asks for
                  // credentials.
                  if( HttpURLConnection.HTTP_UNAUTHORIZED == responseCode )
                  {
                    loginUrlInvalid = false;
                  }
                  // A 200 response counts only if its body is an XML properties document with a
                  // non-empty "username".
                  if( HttpURLConnection.HTTP_OK == responseCode )
                  {
                    try
                    {
                      InputStream connIn = connection.getInputStream();
                      Properties props = new Properties();
                      props.loadFromXML( connIn );
                      connIn.close();
                      String user = props.getProperty( "username" );
                      if( user != null && user.length() > 0 )
                      {
                        loginUrlInvalid = false;
                      }
                    }
                    catch( IOException e )
                    {
                      // do not throw an excpetion
                      e.printStackTrace();
                    }
                  }
                }
              }
              catch( Throwable throwable )
              {
                // do not throw an exception
              }
              finally
              {
                if( connection != null )
                {
                  // The connection is closed whether the probe succeeded or failed.
                  connection.disconnect();
                }
              }

            }

            // When this is the configuration currently in use and the remote interface is off, the
            // user is asked to confirm. A result of 1 saves; anything else discards the changes.
            if( configuration.equals( ConfigurationManager.getInstance().getCurrent() )
                && !remoteInterfaceActive )
            {
              dialog = new com.inet.remote.gui.echo2.MessageDialog( messages.getMsg( "category_select.question.saving.title" ),
                                                                    messages
                                                                             .getMsg(
                                                                                      "config_select.save.remoteInterface" ),
                                                                    2,
                                                                    550,
                                                                    new WindowPaneListener()
                                                                    {
                                                                      private static final long serialVersionUID = 1L;

                                                                      public void windowPaneClosing( WindowPaneEvent arg0 )
                                                                      {
                                                                        if( dialog.getResult() == 1 )
                                                                        {
                                                                          saveProperties();
                                                                        }

                                                                      }
                                                                    } );

            }
            else if( loginUrlChanged || loginUrlInvalid )
            {
              // The dialog is 190 high. When both warnings apply, the "further more" text sits
              // between them and 90 is added, giving 280.
              String text = "";
              int dialogHeight = 190;
              if( loginUrlChanged )
              {
                text += messages.getMsg( "config_select.save.loginUrlChanged" );
              }
              if( loginUrlInvalid )
              {
                if( loginUrlChanged )
                {
                  text += "\n\n";
                  text += messages.getMsg( "config_select.save.furtherMore" );
                  text += "\n\n";
                  dialogHeight += 90;
                }
                text += messages.getMsg( "config_select.save.loginUrlInvalid" );
              }
              text += "\n\n";
              text += messages.getMsg( "config_select.save.continue" );
              dialog = new com.inet.remote.gui.echo2.MessageDialog( messages.getMsg( "category_select.question.saving.title" ),
                                                                    text,
                                                                    2,
                                                                    650,
                                                                    dialogHeight,
                                                                    new WindowPaneListener()
                                                                    {
                                                                      private static final long serialVersionUID = 1L;

                                                                      public void windowPaneClosing( WindowPaneEvent arg0 )
                                                                      {
                                                                        if( dialog.getResult() == 1 )
                                                                        {
                                                                          saveProperties();
                                                                        }
                                                                      }
                                                                    } );

            }
            else
            {
              // No confirmation is needed, so the properties are saved right away; Apply leaves
              // the editor open.
              saveProperties();
            }
          }
        }
      } );

      okButton = new Button( messages.getMsg( "global.ok" ) );
      // OK is handled by ConfigSaveListener, which receives this bar and the enclosing pane.
      okButton.addActionListener( new ConfigSaveListener( this, CategorySelectPane.this ) );

      // place buttons for linux (cancel, apply, ok) or windows (ok, apply, cancel)
      ApplicationInstance app = ApplicationInstance.getActive();
      ContainerContext context = (ContainerContext)app.getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME );
      ClientProperties clientProperties = context.getClientProperties();
      String navigatorPlatform = clientProperties.getString( "navigatorPlatform" );

      // When the client platform starts with "win" the order is OK, Apply, Cancel; on any other
      // platform it is Cancel, Apply, OK.
      if( navigatorPlatform.toLowerCase().startsWith( "win" ) )
      {
        buttonRow.add( okButton );
        buttonRow.add( applyButton );
        buttonRow.add( cancelButton );
      }
      else
      {
        buttonRow.add( cancelButton );
        buttonRow.add( applyButton );
        buttonRow.add( okButton );
      }
    }

    public void showMessage( Message message )
    {
      // A null message clears both the text and the error style, so an error that was fixed leaves
      // no marking behind.
      if( message == null )
      {
        messageLabel.setText( "" );
        messageLabel.setStyleName( null );
      }
      else
      {
        messageLabel.setText( message.getMessage() );
        messageLabel.setStyleName( "errormessage" );
      }
    }
  }
}
