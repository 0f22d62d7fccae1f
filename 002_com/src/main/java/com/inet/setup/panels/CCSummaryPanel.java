/*
 * Shows the installation summary as read-only HTML and, when a remote servlet install is chosen,
 * turns the servlet path variables into full paths when the panel is left. On activation it
 * fetches the summary text, reads the variables named by getRequiredVariables into
 * filteredVariables, and relabels the next button for installing. panelDeactivate relies on that
 * earlier read: it prefixes each servlet path with INSTALL_PATH through fillServletRemotePath and
 * restores the button label. Two maps kept across leavings hold each path's original and computed
 * value, so leaving the panel repeatedly does not stack prefixes.
 */
package com.inet.setup.panels;

import com.inet.html.InetHtmlEditorKit;
import com.inet.setup.GUIUtils;
import com.inet.textui.Group;
import com.inet.textui.PanelGroup;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.util.SummaryProcessor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class CCSummaryPanel extends AbstractPanel
{
	private static final long	  serialVersionUID	= 1485228792747443743L;

	private JPanel				  localPanel;

	private JLabel				  lblPanelInfo;

	private JEditorPane			  paneSummary;

	private JScrollPane			  scrollSummary;

	private String				  summary;

	private FilteredVariables	  filteredVariables;

	/**
	 * Maps a servlet path variable name to the value it held before prefixing, e.g.
	 * TOMCAT_INSTALL_PATH to "webapps".
	 */
	private final Map<String, String> remotePathOrigins = new HashMap<String, String>();

	/**
	 * Maps the same names to the value fillServletRemotePath last wrote; a current value equal to
	 * it marks a path this panel already prefixed.
	 */
	private final Map<String, String> remotePathResults = new HashMap<String, String>();

	public CCSummaryPanel( InstallerFrame parent, InstallData idata )
	{
		super( parent, idata, parent.langpack.getString( "CCSummaryPanel.heading" ), null, null,
				"com/inet/setup/images/Summary48.png" );
	}

	@Override
	public Map<String, String> getRequiredVariables()
	{
		// The keys name the variables panelActivate reads; SERVLET_REMOTE_INSTALL decides in
		// panelDeactivate whether the path variables get prefixed.
		Map<String, String> requiredVariables = super.getRequiredVariables();

		// add all variables containing the installation path
		requiredVariables.put( "INSTALL_PATH", null );
		requiredVariables.put( "TOMCAT_INSTALL_PATH", null );
		requiredVariables.put( "APACHEPHP_INSTALL_PATH", null );
		requiredVariables.put( "GENERIC_INSTALL_PATH", null );
		requiredVariables.put( "GLASSFISH_INSTALL_PATH", null );
		requiredVariables.put( "JBOSS_INSTALL_PATH", null );
		requiredVariables.put( "JETTY_INSTALL_PATH", null );
		requiredVariables.put( "WEBLOGIC_INSTALL_PATH", null );
		requiredVariables.put( "WEBSPHERE_INSTALL_PATH", null );
		requiredVariables.put( "SERVICE_INSTALL_PATH", null );

		requiredVariables.put( "SERVLET_REMOTE_INSTALL", null );

		return requiredVariables;
	}

	@Override
	public void panelActivate()
	{
		// Notify the stat handler about panel activation
		idata.getStatHandler().notifyPanelActivation( this );
		// The summary is fetched before super.panelActivate and is only put into the pane
		// afterwards through updateSummary.
		this.summary = SummaryProcessor.getInstance().getSummary( idata, parent );
		// read in the required variables
		this.filteredVariables = readFilteredVariables( getRequiredVariables() );

		super.panelActivate();
		updateSummary( this.summary );
		parent.setNextButtonText( parent.langpack.getString( "InstallPanel.install" ) );
	}

	private void updateSummary( String summary )
	{
		paneSummary.setText( summary );

	}

	@Override
	public void panelDeactivate()
	{
		// Boolean.toString(true) is "true", so "TRUE" also matches, while an unset value gives
		// false and leaves every path as it is.
		if( Boolean.toString( true ).equalsIgnoreCase(
				this.filteredVariables.getVariable( "SERVLET_REMOTE_INSTALL" ) ) )
		{
			// fill all variables
			fillServletRemotePath( "INSTALL_PATH", "TOMCAT_INSTALL_PATH" );
			fillServletRemotePath( "INSTALL_PATH", "APACHEPHP_INSTALL_PATH" );
			fillServletRemotePath( "INSTALL_PATH", "GENERIC_INSTALL_PATH" );
			fillServletRemotePath( "INSTALL_PATH", "GLASSFISH_INSTALL_PATH" );
			fillServletRemotePath( "INSTALL_PATH", "JBOSS_INSTALL_PATH" );
			fillServletRemotePath( "INSTALL_PATH", "JETTY_INSTALL_PATH" );
			fillServletRemotePath( "INSTALL_PATH", "WEBLOGIC_INSTALL_PATH" );
			fillServletRemotePath( "INSTALL_PATH", "WEBSPHERE_INSTALL_PATH" );
			fillServletRemotePath( "INSTALL_PATH", "SERVICE_INSTALL_PATH" );
		}

		// restore the button text
		parent.setNextButtonText( parent.langpack.getString( "installer.next" ) );

		super.panelDeactivate();
	}

	/**
	 * Replaces servletpath with installpath + separator + its old value, e.g. INSTALL_PATH
	 * "/opt/app" and TOMCAT_INSTALL_PATH "webapps" become "/opt/app/webapps" on Unix. A value
	 * set here by an earlier leaving of the panel is rebuilt from its original value.
	 */
	private void fillServletRemotePath( String installpath, String servletpath )
	{
		String variable = this.filteredVariables.getVariable( servletpath );
		String path = this.filteredVariables.getVariable( installpath );
		// An unset variable leaves the path untouched.
		if( variable == null || path == null )
		{
			return;
		}
		// Example: on a second leaving with INSTALL_PATH "/opt/app", this finds "/opt/app/webapps"
		// and rebuilds from "webapps" instead of producing "/opt/app//opt/app/webapps". If
		// INSTALL_PATH has changed to "/srv", the result is "/srv/webapps". A value edited since
		// to "apps" does not match and becomes the new origin.
		if( variable.equals( this.remotePathResults.get( servletpath ) ) )
		{
			variable = this.remotePathOrigins.get( servletpath );
		}
		else
		{
			this.remotePathOrigins.put( servletpath, variable );
		}
		String result = path + File.separator + variable;
		this.remotePathResults.put( servletpath, result );
		this.filteredVariables.setVariable( servletpath, result );
	}

	@Override
	public boolean isValidated()
	{
		return super.isValidated();
	}

	@Override
	public JPanel initPanelGUI()
	{
		this.localPanel = new JPanel();
		this.localPanel.setLayout( new GridBagLayout() );

		this.lblPanelInfo = new JLabel( parent.langpack.getString( "CCSummaryPanel.info" ) );
		this.localPanel.add(
				this.lblPanelInfo,
				new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, GUIUtils.INSETS_TOP_HALF, 0, 0 ) );

		this.paneSummary = new JEditorPane();
		// The kit is registered before setContentType so that the HTML content type uses it.
		this.paneSummary.setEditorKitForContentType( "text/html", new InetHtmlEditorKit() );
		this.paneSummary.setMargin( new Insets( 2, 2, 2, 2 ) );
		this.paneSummary.setEditable( false );
		this.paneSummary.setContentType( "text/html" );
		// Keeps a charset meta tag in the summary HTML from making Swing reload the document.
		this.paneSummary.getDocument().putProperty( "IgnoreCharsetDirective", Boolean.TRUE );
		this.paneSummary.setText( summary );
		this.paneSummary.getKeymap().removeBindings();
		this.scrollSummary = new JScrollPane( this.paneSummary );
		// A y weight of 1, against 0 for the label, gives the scroll pane all extra vertical
		// space.
		this.localPanel.add( this.scrollSummary, new GridBagConstraints( 0, 1, 1, 1, 1, 1,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, GUIUtils.INSETS_BOTTOM, 0, 0 ) );

		return this.localPanel;
	}

	@Override
	public Group getTextUiGroup()
	{
		// the text UI shows an empty panel for the summary
		return new PanelGroup( new JPanel() );
	}
}
