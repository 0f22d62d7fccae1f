package com.inet.setup.panels;

import com.inet.setup.TitlePanel;
import com.inet.textui.Group;
import com.inet.textui.InetIzPanel;
import com.inet.textui.PanelGroup;
import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.IzPanel;
import com.izforge.izpack.util.AbstractUIHandler;
import com.izforge.izpack.util.Debug;
import com.izforge.izpack.util.OsConstraint;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

public abstract class AbstractPanel extends IzPanel implements InetIzPanel
{
	private boolean first = true;
	private JPanel localPanel = null;
	private String heading = null;
	private String subtitle = null;
	private String description = null;
	private String panelIconName = null;
	private AbstractUIHandler handler;
	private SummaryMap summaryGetter = new SummaryMap();
	private TitlePanel pnlTitle;
	private FilteredVariables filteredVariables;
	
	
	
	public AbstractPanel(InstallerFrame parent,
			InstallData idata, String heading, String subtitle,
			String description, String panelIconName) {
		super(parent, idata);
		this.heading = heading;
		this.subtitle = subtitle;
		this.description = description;
		this.panelIconName = panelIconName;
		// The component name is the class name, so panels can be told apart by name.
		this.setName(myClassname);
	}

	/**
	 * this function returns the instalerFrame from this Panel
	 * 
	 * @return instance of InstallerFrame
	 */
	@Override
	public InstallerFrame getInstallerFrame() {
		return parent;
	}

	@Override
	public void panelActivate() {
		Debug.log("[" + myClassname + "] panelActivate()");
		// Summary entries are cleared on every activation so that going back to this panel and
		// forward again does not pile up duplicate rows.
		summaryGetter.clear();
		super.panelActivate();
		// initGUI builds the layout only on the first activation; later activations reuse the same
		// title and local panel.
		initGUI();
		if (parent.isHelpVisible()) {
			parent.showHelp();
		}
	}
	
	@Override
	public void panelDeactivate() {
		super.panelDeactivate();
		Debug.log("[" + myClassname + "] panelDeactivate()");
	}
	
	@Override
    public boolean isValidated()
    {
        // copy the filtered variables into the install data before validating
        if(filteredVariables != null) {
            Set<String> keySet = filteredVariables.keySet();
            Iterator<String> keyIterator = keySet.iterator();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                String variable = filteredVariables.getVariable(key);

                if (variable != null) {
                    idata.setVariable(key, variable);
                }
            }
        }
        return super.isValidated();
    }

	
    private void initGUI() {
		if (first) {
			first = false;
			setLayout(new BorderLayout(0, 0));
			setBorder(new EmptyBorder(0, 0, 0, 0));
			setBackground(Color.black);
			pnlTitle = new TitlePanel(panelIconName);

			if (this.heading != null
					&& this.heading.length() > 0) {
				pnlTitle.setHeading(heading);
			}

			if (this.subtitle != null
					&& this.subtitle.length() > 0) {
				pnlTitle.setSubtitle(subtitle);
			}
			
			if (this.description != null
					&& this.description.length() > 0) {
				pnlTitle.setDescription(description);
			}

			// initPanelGUI is called once, during the first activation, and its result is kept for
			// the text UI group as well.
			localPanel = initPanelGUI();
			add(pnlTitle, BorderLayout.NORTH);
			add(localPanel, BorderLayout.CENTER);
		}
	}


	/**
	 * this function initializes the panels GUI
	 * 
	 * @return JPanel of the panel
	 */
	public JPanel initPanelGUI() {
		return new JPanel();
	}
	
	/**
	 * Replaces any earlier filter; isValidated copies only the variables of the most recent call.
	 */
	public FilteredVariables readFilteredVariables(Map<String, String> filter) {
		filteredVariables = new FilteredVariables(idata.getVariables(), filter);
		return filteredVariables;
	}

	public Map<String, String> getRequiredVariables() {
		return new HashMap<String, String>();
	}
	
	/**
	 * returns the text UI group that wraps the panel's GUI.
	 */
	public Group getTextUiGroup() {
		// localPanel is set only by initGUI, so this fails for a panel that was never activated.
		if (localPanel == null) {
			throw new IllegalStateException(
					"encountered fatal problem with panel '" + this.heading
							+ "'");
		}
		PanelGroup panelGroup = new PanelGroup(localPanel);
		return panelGroup;
	}

	/**
	 * this function opens a file selector dialog.
	 * 
	 * @param defaultPath
	 * @param chooserHeading
	 *            can be null
	 * @return File directoryname
	 */
	public File getDirectoryFileFromChooser(File defaultPath,
			String chooserHeading) {
		JFileChooser chooser;
		// A JFileChooser opens at defaultPath only when one is given; otherwise it opens at the
		// chooser's own default.
		if (defaultPath != null && defaultPath.length() > 0L) {
			chooser = new JFileChooser(defaultPath);
			chooser.setLocale(Locale.getDefault());
			// updateUI is called after setLocale so the chooser's labels are rebuilt in the
			// default locale.
			chooser.updateUI();
		} else {
			chooser = new JFileChooser();
			chooser.setLocale(Locale.getDefault());
			chooser.updateUI();
		}

		
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
		if(chooserHeading != null && chooserHeading.length() > 0) {
			chooser.setDialogTitle(chooserHeading);
		} else {
			chooser.setDialogTitle(parent.langpack.getString("ServletPanel.installPath"));
		}
		// Only directories are listed, matching the directories-only selection mode.
		chooser.setFileFilter(new FileFilter() {

			@Override
			public String getDescription() {
				return parent.langpack
						.getString("ServletPanel.directorys_only");
			}

			@Override
			public boolean accept(File file) {
				if (file.isDirectory()) {
					return true;
				}

				return false;
			}
		});
		// Returns null when the dialog is cancelled or closed.
		int returnVal = chooser.showOpenDialog(parent);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			return chooser.getSelectedFile();
		}
		return null;

	}

	/**
	 * this function calculates the maximum width from the list of JComponents
	 * and setups them to the same value. can be used for optical enhancements
	 * 
	 * @param listComp
	 */
	@SuppressWarnings("unchecked")
	protected void recalcWidthForComponent(List<JComponent>... listComp) {
		List<JComponent> list = new ArrayList<JComponent>();
		for (List<JComponent> listc : listComp) {
			list.addAll(listc);
		}
		recalcWidthForComponentList(list);
	}

	protected void recalcWidthForComponent(JComponent... list) {
		recalcWidthForComponentList(Arrays.asList(list));
	}

	/**
	 * Width and height maxima are taken independently, so components of 80x20 and 120x18 both end
	 * up at 120x20. Null entries are skipped in both passes.
	 */
	private void recalcWidthForComponentList(List<JComponent> list) {
		int width = 0;
		int height = 0;
		for (JComponent jComponent : list) {
			if(jComponent != null) {
				width = (int) (jComponent.getPreferredSize().getWidth() > width ? jComponent
						.getPreferredSize().getWidth() : width);
				height = (int) (jComponent.getPreferredSize().getHeight() > height ? jComponent
						.getPreferredSize().getHeight() : height);
			}
		}

		Dimension dim = new Dimension(width, height);
		for (JComponent jComponent : list) {
			if(jComponent != null) {
				jComponent.setPreferredSize(dim);
			}
		}
	}
	
	public void setUIHandler(AbstractUIHandler handler) {
		this.handler = handler;
	}
	
	/**
	 * Messages go to the UI handler when one has been set, otherwise to the IzPanel default. The
	 * same rule applies to all the emit and ask methods below.
	 */
	@Override
	public void emitError(String title, String message)
	{
		if (handler == null)
		{
			super.emitError(title, message);
		}
		else
		{
			handler.emitError(title, message);
		}
	}
	/**
	 * Prints and logs an erroneous message which is caused by the user and
	 * blocks to go to the next panel.
	 * 
	 * @param title
	 *            The error title.
	 * @param message
	 *            The error message.
	 */
	@Override
	public void emitErrorAndBlockNext(String title, String message)
	{
		if (handler == null)
		{
			super.emitErrorAndBlockNext(title, message);
		}
		else
		{
			handler.emitErrorAndBlockNext(title, message);
		}
	}
	/**
	 * Prints and logs a message which is intended to be for the user.
	 * 
	 * @param title
	 *            The notification title.
	 * @param message
	 *            The notification message.
	 */
	@Override
	public void emitNotification(String title, String message)
	{
		if (handler == null)
		{
			super.emitNotification(title, message);
		}
		else
		{
			handler.emitNotification(title, message);
		}
	}
	/**
	 * Prints and logs a warning which is caused by the user, but it is not
	 * vital about continuing.
	 * 
	 * @param title
	 *            The warning title.
	 * @param message
	 *            The warning message.
	 */
	@Override
	public void emitWarning(String title, String message)
	{
		if (handler == null)
		{
			super.emitWarning(title, message);
		}
		else
		{
			handler.emitWarning(title, message);
		}
	}
	/**
	 * Asks a question and returns the answer as an integer value.
	 * 
	 * @param title
	 *            The question title.
	 * @param question
	 *            The question.
	 * @param choices
	 *            The number of choices allowed for the user.
	 * @return The integer value of the answer from the user.
	 */
	@Override
	public int askQuestion(String title, String question, int choices)
	{
		if (handler == null)
		{
			return super.askQuestion(title, question, choices);
		}
		else
		{
			return handler.askQuestion(title, question, choices);
		}
	}
	/**
	 * Asks a question and returns the answer as an integer value.
	 * 
	 * @param title
	 *            The question title.
	 * @param question
	 *            The question.
	 * @param choices
	 *            The number of choices allowed for the user.
	 * @param default_choice
	 *            the default choice.
	 * @return The integer value of the answer from the user.
	 */
	@Override
	public int askQuestion(String title, String question, int choices,
			int default_choice)
	{
		if (handler == null)
		{
			return super.askQuestion(title, question, choices, default_choice);
		}
		else
		{
			return handler.askQuestion(title, question, choices, default_choice);
		}
		
	}

	
	@Override
	public String getSummaryBody()
	{
		// Returning null when no entries were added tells the caller this panel has no summary
		// body.
		if(summaryGetter == null || summaryGetter.size() == 0){
			return null;
		}
		String start = "<table><tr>";
        String end = "</tr></table>";
        String tdstart = "<td>";
        String tdend = "</td>";
        String tdmiddle = "</td><td width=\"30\" align=\"center\">-</td><td>";
        String trmiddle = "</tr><tr>";
        
        StringBuilder summary = new StringBuilder();
        summary.append(start);
        boolean firstrun = true;
        for (SummaryEntry entry : summaryGetter)
		{
			if (!firstrun)
			{
				summary.append(trmiddle);
			}
			summary.append(tdstart);
			// Keys are langpack identifiers and are translated before encoding; values are shown
			// as given.
			summary.append(encodeHTML(parent.langpack.getString(entry.getKey())));
			summary.append(tdmiddle);
			summary.append(encodeHTML(entry.getValue()));
			summary.append(tdend);
			firstrun = false;
		}
        summary.append(end);
        return summary.toString();
	}
	  
	  
	@Override
	public String getSummaryCaption()
	{
		return encodeHTML(super.getSummaryCaption());
	}

	/**
	 * this function can be used to display current settings at the postinstall screen.
	 * 
	 * @param key langpack-identifier
	 * @param value the value
	 * @param position the position to be used in the table
	 */
	public void putToSummary(String key, String value, int position)
	{
		summaryGetter.add(key, value, position);
	}
	
	/**
	 * A null string gives "". Characters above 127, double quotes and angle brackets become
	 * numeric references, so "é" (233) becomes "&#233;". Newlines are turned into "<br>" after
	 * escaping, so the inserted tag itself is not escaped.
	 */
	public static String encodeHTML(String s)
	{
		if (s==null) return "";
	    StringBuffer out = new StringBuffer();
	    for(int i=0; i<s.length(); i++)
	    {
	        char c = s.charAt(i);
	        if(c > 127 || c=='"' || c=='<' || c=='>')
	           out.append("&#"+(int)c+";");
	        else
	            out.append(c);
	    }
	    String string = out.toString();
	    //create line-breaks for html-notation
	    string = string.replace("\n", "<br>");
	    return string;
	}
	
	/**
	 * Unlike encodeHTML, a null token returns null and characters above 127 pass through
	 * unchanged.
	 */
	public String encodeXML(String token)
    {
        // null values are returned as null.
        if (token == null)
        {
            return null;
        }
        StringBuffer result = new StringBuffer(token.length());
        for (int i = 0; i < token.length(); i++)
        {
            switch ( token.charAt(i) )
            {
                case '<':
                    result.append("&#60;");
                    break;
                case '>':
                    result.append("&#62;");
                    break;
                case '"':
                    result.append("&#34;");
                    break;
                case '\'':
                    result.append("&#39;");
                    break;
                case '&':
                    result.append("&#38;");
                    break;
                default:
                    result.append(token.charAt(i));
            }
        }
        return result.toString();
    }

	public void setPanelIcon(String panelIcon) {
		if(pnlTitle != null) {
			pnlTitle.setPanelIcon(panelIcon);
		}
	}

	public String getHeading() {
		return heading;
	}
	
    /**
     * Each pack with a non-empty parent is registered as a reverse dependency on that parent. The
     * parent is looked up only among packs matching the current OS, so a parent excluded on this
     * system gets no entry.
     */
    protected void reverseDeps() {
		List<Pack> list = this.idata.allPacks;
		for (Pack pack : list) {
			String parent = pack.parent;
			if (parent == null || "".equalsIgnoreCase(parent)) {
				continue;
			}
			Pack parentPack = getPackByID(parent);
			if (parentPack != null) {
				parentPack.addRevDep(pack.id);
			}
		}
	}


    /**
     * Returns the first pack with this name that matches the current OS, or null if there is none.
     */
    protected Pack getPackByName(String name) {
        for (Pack pack : idata.allPacks) {
            if (OsConstraint.oneMatchesCurrentSystem(pack.osConstraints)
                    && pack.name.equals(name)) {
                return pack;
            }
        }
        return null;
    }
    
    /**
     * Returns the first pack with this id that matches the current OS, or null if there is none.
     */
    protected Pack getPackByID(String id) {
        for (Pack pack : idata.allPacks) {
            if (OsConstraint.oneMatchesCurrentSystem(pack.osConstraints)
                    && pack.id.equals(id)) {
                return pack;
            }
        }
        return null;
    }

    /**
     * Wraps the text for a Swing HTML label, so "a\nb" becomes "<html><body>a<br>b</body></html>".
     * The text is not escaped, and a null message throws.
     */
    public String getMultilineLabel(String message){
        String tmp ="";
        int index = message.indexOf("\n");
        int start = 0;
        while( index != -1)
        {
            tmp+=message.substring(start,index) + "<br>";
            start = index + 1;
            index = message.indexOf("\n", start);
        }
        tmp += message.substring(start);
        message = tmp;
        message = "<html><body>"+message+"</body></html>";
        return message;
    }

	/**
	 * this class is used for summarytable-sorting
	 */
	private class SummaryEntry implements Comparable<SummaryEntry>
	{
		private final String key;
		private final String value;
		private final int position;

		public SummaryEntry(String key, String value, int position)
		{
			this.key = key;
			this.value = value;
			this.position = position;
		}

		/**
		 * Orders entries by position alone, so two entries with the same position count as equal
		 * and the TreeSet keeps only the first one added; later entries at that position are
		 * silently dropped.
		 */
		@Override
		public int compareTo(SummaryEntry o)
		{
			return (Integer.valueOf(position)).compareTo(o.position);
		}

		public String getKey()
		{
			return key;
		}

		public String getValue()
		{
			return value;
		}
	}

	/**
	 * use this class to initiate a summary for postinstallation of a panel.
	 */
	private class SummaryMap extends TreeSet<SummaryEntry>
	{
		
		/**
		 * this function adds a summary entry to the list.
		 * 
		 * @param key langpack-translation-key
		 * @param value displayed summary-value
		 * @param position summary-table-postion (summarytable will be sorted by it's position index)
		 */
		public void add(String key, String value, int position)
		{
			add(new SummaryEntry(key, value, position));
		}
	}
}
