/*
 * Swing installer panel that shows the available packs as a check-box tree, with a per-pack size
 * column and, for checked top-level packs, a subtree total column. It keeps `idata.selectedPacks`
 * in step with the tree, and shows a description for the pack named through `setDescription`. The
 * constructor merges an extra pack-name language file into the frame's `langpack` and indexes
 * packs by name. `initPanelGUI` must build the id index and parent-to-children map
 * (`createTreeData`) before `createNormalLayout` builds the tree, because `populateTreePacks`
 * reads both. `CheckTreeController` holds the node states: `refreshFromPackStates` re-reads them
 * into the tree, and `refreshPacksToInstall` writes checked nodes back into `selectedPacks` when
 * the panel is validated or reactivated.
 */
package com.inet.setup.panels;

import com.inet.setup.Constants;
import com.inet.setup.GUIUtils;
import com.izforge.izpack.Info;
import com.izforge.izpack.LocaleDatabase;
import com.izforge.izpack.Pack;
import com.izforge.izpack.adaptator.IXMLElement;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.installer.Debugger;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.ResourceManager;
import com.izforge.izpack.installer.WebAccessor;
import com.izforge.izpack.panels.ImgPacksPanelAutomationHelper;
import com.izforge.izpack.rules.RulesEngine;
import com.izforge.izpack.util.Debug;
import com.izforge.izpack.util.VariableSubstitutor;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

public class CCPacksPanel extends AbstractPanel {
	private static final long serialVersionUID = 5684716698930628262L;
	/**
	 * Pixel width of each size column painted at the right edge of the tree; the per-pack column
	 * starts 2*80+20 = 180 px left of the right margin, the total column 80 px left of it.
	 */
	private static final int COLUM_WIDTH = 80;
	private JTextArea descriptionArea;
	private JTree packsTree;
	private JScrollPane tableScroller;
	/**
	 * Pack name to pack, filled once by `computePacks` from the constructor; a later pack with the
	 * same name replaces an earlier one.
	 */
	private Map<String, Pack> names;
	/**
	 * Recomputed in `initPanelGUI` from required and selected packs, and formatted by
	 * `createSpaceRequired`.
	 */
	private long bytes = 0;
	private LocaleDatabase langpack = null;
	/**
	 * Pack id to pack, rebuilt by `createTreeData`; `populateTreePacks` and `setDescription` look
	 * packs up here.
	 */
	private HashMap<String,Pack> idToPack;
	/**
	 * Parent pack id to the ids of its child packs, in `availablePacks` order.
	 */
	private HashMap<String,ArrayList<String>> treeData;
	/**
	 * Pack to its index in `idata.availablePacks`, filled in `initPanelGUI`.
	 */
	private HashMap<Pack, Integer> packToRowNumber;
	/**
	 * Keyed by pack name, not id, and filled while the tree is built; read through
	 * `getCheckBoxNodeByName`.
	 */
	private HashMap<String,CheckBoxNode> nameToCheckBoxNode = new HashMap<String,CheckBoxNode>();
	private CheckTreeController checkTreeController;
	private JPanel localPanel;
	private JLabel lblSpaceText;
	private JLabel lblSpaceValue;
	/**
	 * `COMPONENT_TO_INSTALL` as seen on the last activation; a different value makes
	 * `panelActivate` re-read node states instead of writing them back.
	 */
	private String lastChosenComponent;
	
	public CCPacksPanel(InstallerFrame parent, InstallData idata)
	{
		super(parent, idata, parent.langpack.getString("CCPacksPanel.heading"), null,
				parent.langpack.getString("CCPacksPanel.summaryCaption"), "com/inet/setup/images/Components48.png");	
		// Any failure while loading the extra language file is logged and swallowed, so the panel
		// still builds using only the base `langpack`.
		try
		{
			// Same object as the frame's `langpack`, so entries added below are visible through
			// `parent.langpack` as well.
			langpack = parent.langpack;
			InputStream langPackStream = null;
			Info info = idata.info;
			if (info != null)
			{
				String webdir = info.getWebDirURL();
				if (webdir != null)
				{
					try
					{
						// With `localeISO3` "eng" this asks for
						// `<webdir>/langpacks/langpacks/eng.packsLang.properties`.
						URL url = new URL(webdir + "/langpacks/" + "langpacks/" + idata.localeISO3 + "." + "packsLang.properties");
						langPackStream = new WebAccessor(null).openInputStream(url);
					}
					catch (Exception e)
					{
						com.izforge.izpack.util.Debug.error(e);
					}
				}
				// Falls back to the bundled resource when no web dir is set or the download
				// failed; this lookup happens only when `idata.info` is present.
				if (langPackStream == null)
				{
					langPackStream = ResourceManager.getInstance().getInputStream("langpacks/", "packsLang.properties");
				}
			}
			if (langPackStream != null)
			{
				langpack.add(langPackStream);
				langPackStream.close();
			}
		}	
		catch (Throwable exception)
		{
			com.izforge.izpack.util.Debug.error(exception);
		}
		
		computePacks(idata.availablePacks);
	}	
	
	protected void createNormalLayout()
	{
		localPanel.setBorder(BorderFactory.createEmptyBorder(20, 28, 10, 28));

		// One column filling the width; rows are the tree (fills leftover height), a 5 px gap, and
		// the description at its preferred height.
		double[][] sizes = { {TableLayout.FILL }, { TableLayout.FILL, 5.0, TableLayout.PREFERRED } };
		TableLayout layout = new TableLayout(sizes);
		localPanel.setLayout(layout);
		tableScroller = new JScrollPane();	
		// Also sets `packsTree` and creates `checkTreeController`, so this must run before
		// `refreshFromPackStates`; it needs `idToPack` and `treeData` from `createTreeData`.
		packsTree = createPacksTree(400,tableScroller);
		tableScroller.add(packsTree);
		tableScroller.setViewportView(packsTree);
		tableScroller.setAlignmentX(LEFT_ALIGNMENT);
		tableScroller.getViewport().setBackground(Color.white);
		tableScroller.getVerticalScrollBar().setUnitIncrement(10);	
		tableScroller.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0,2,0,2),tableScroller.getBorder()));
		localPanel.add(tableScroller,"0,0");
		// `createTextArea` uses its first argument verbatim as the border title, so the already
		// translated text is passed, not a key.
		descriptionArea = createTextArea(parent.langpack.getString("PacksPanel.description"), null); 
		descriptionArea.setMinimumSize(new Dimension(400,80));
		localPanel.add(descriptionArea,"0,2");
	}

	public LocaleDatabase getLangpack() {
		return langpack;
	}

	/**
	 * Gets the bytes.
	 * 
	 * @return The bytes.
	 */
	public long getBytes()
	{
		return bytes;
	}

	/**
	 * Sets the bytes.
	 * 
	 * @param bytes
	 *            The bytes to set.
	 */
	public void setBytes(long bytes)
	{
		this.bytes = bytes;
	}

	public void showSpaceRequired() {
		// do nothing
	}

	/**
	 * Creates the space required panel .
	 * 
	 * @return The panel.
	 */
	public JPanel createSpaceRequired()
	{
		JPanel pnl = new JPanel();
		pnl.setLayout(new GridBagLayout());
		lblSpaceText = new JLabel();
		// Formats `bytes` as it is at the time of this call.
		lblSpaceValue = new JLabel(Pack.toByteUnitsString(bytes));
		// The text label in column 0 takes all extra width (weightx 1.0); the value sits in column
		// 1 at its preferred width.
		pnl.add(lblSpaceText, new GridBagConstraints((int) 0, (int) 0, (int) 1, (int) 1, (double) 1.0, (double) 0.0, (int) GridBagConstraints.WEST, (int) GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, (int) 0, (int) 0));
		pnl.add(lblSpaceValue, new GridBagConstraints((int) 1, (int) 0, (int) 1, (int) 1, (double) 0.0, (double) 0.0, (int) GridBagConstraints.EAST, (int) GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, (int) 0, (int) 0));
		return pnl;
	}

	/**
	 * Does nothing.
	 */
	public void showFreeSpace()
	{
	}

	/**
	 * No debugger is available here.
	 * 
	 * @return always null.
	 */
	public Debugger getDebugger()
	{
		return null;
	}

	public boolean isValidated()
	{
		// Commits the tree's check states to `idata.selectedPacks` before the base validation
		// runs, so leaving the panel keeps the user's choice.
		refreshPacksToInstall();
		return super.isValidated();
	}
	
	public void makeXMLData(IXMLElement panelRoot)
	{
		// Recording for automated installs is delegated to `ImgPacksPanelAutomationHelper`,
		// working from `idata`.
		new ImgPacksPanelAutomationHelper().makeXMLData(idata, panelRoot);		
	}
	
	/**
	 * Uses the `langpack` entry keyed by the pack id, falling back to `pack.name` when the entry
	 * is empty or equals the id. For example, with id "core" and name "Core Files", a lookup
	 * returning "core" yields "Core Files".
	 */
	private String getI18NPackName(Pack pack)
	{
		String packName = pack.name;
		String key = pack.id;
		if (langpack != null && pack.id != null && (!"".equals(pack.id)))
		{
			packName = langpack.getString(key);
		}
		if ("".equals(packName)||key == null||(key.equals(packName)))
		{
			packName = pack.name;
		}
		return packName;
	}

	public String getI18NPackName(String packId)
	{
		Pack pack = idToPack.get(packId);
		// Ids with no known pack are translated directly as `langpack` keys.
		if (pack==null) return langpack.getString(packId);
		return getI18NPackName(pack);
	}
	
	/**
	 * Creates a label with an i18n'ed text, icon and alignment.
	 * @param msgId i18n id of the text
	 * @param iconId id the icon
	 * @return the created label
	 */
	protected JLabel createLabel(String msgId, String iconId)
	{
		JLabel label = LabelFactory.create(parent.langpack.getString(msgId), parent.icons.getImageIcon(iconId), JLabel.LEFT);
		return label;
	}
	
	private void refreshPacksToInstall()
	{
		// Walks every node depth-first, the hidden root included, and adds or removes each node's
		// pack so `selectedPacks` mirrors the tree.
		CheckBoxNode cbn = (CheckBoxNode) getTree().getModel().getRoot();
		Enumeration<TreeNode> e = cbn.depthFirstEnumeration();
		while (e.hasMoreElements())
		{
			CheckBoxNode c = (CheckBoxNode) e.nextElement();
			Pack pack = c.getPack();
			// A partially checked parent counts as selected, so its own pack is installed when
			// only some of its children are checked.
			if ((c.isSelected())||(c.isPartial()))
			{
				if (!idata.selectedPacks.contains(pack))
				{
					idata.selectedPacks.add(pack);					
				}
				Debug.log("[REFRESH PACKS, ADD]"+pack);
			} else 
			{
				if (idata.selectedPacks.contains(pack))
				{
					idata.selectedPacks.remove(pack);					
				}
				Debug.log("[REFRESH PACKS, REM]"+pack);
			}
		}
	}
	
	/**
	 * Creates a readonly text area with an i18nized title. If a scroller is
	 * given, the text area is nested in it.
	 * @param msgId i18n id of the title
	 * @param scroller the scroller to nest the text area, may be null
	 * @return the created text area
	 */
	protected JTextArea createTextArea(String msgId, JScrollPane scroller)
	{
		JTextArea area = new JTextArea()
		{
			@Override
			public Dimension getPreferredSize() {
				Dimension preferredSize = super.getPreferredSize();
				// Keeps at least 80 px of height so the description row does not collapse while
				// its text is empty; width is left unchanged.
				return new Dimension( preferredSize.width, Math.max( 80, preferredSize.height ));
			}
		};
		area.setName("areaDescription");
		area.setAlignmentX(LEFT_ALIGNMENT);
		area.setCaretPosition(0);
		area.setEditable(false);
		area.setOpaque(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setBorder(BorderFactory.createTitledBorder(msgId));
		area.setFont(getControlTextFont());
		if (scroller != null)
		{
			scroller.setViewportView(area);
		}
		return area;
	}

	/**
	 * Creates the packs tree.
	 * 
	 * @param width The tree width.
	 * @param scroller The scroller to nest the table.
	 * @return The packs table.
	 */
	protected JTree createPacksTree(int width, JScrollPane scroller)
	{
		// The full tree is built, then packs the rules forbid are removed, all before the `JTree`
		// sees the model.
		CheckBoxNode treeStructure = populateTreePacks(null);
		pruneUneditables(treeStructure);
		
		JTree tree = new JTree(treeStructure)
		{
			public void updateUI()
			{
				// Installs `PacksTreeUI` whenever the UI is (re)installed, including look-and-feel
				// changes.
				setUI(new PacksTreeUI(this));
			}
			
			// Paints a full-width selection stripe first, then the tree itself without background,
			// then the header line and the two size columns by hand over it.
			protected void paintComponent(Graphics g) {
				
				g.setColor(Color.WHITE);	
				g.fillRect(0, 0, getWidth(), getHeight());
				
				int[] selRows = getSelectionRows();				
				// Single selection mode is set on this tree, so only the first selected row is
				// highlighted.
				int selRow = selRows == null || selRows.length==0 ? -1 : selRows[0];			
				
				if (selRow != -1) 
				{
					Color c = UIManager.getColor("Tree.selectionBackground");
				    Rectangle r = getRowBounds(selRow);
				    g.setColor(c);
				    g.fillRect(0, r.y, getWidth(), r.height);            
				}				
				
				// Temporarily non-opaque so the superclass does not paint its background over the
				// stripe; opacity is restored right after.
				setOpaque(false);
				super.paintComponent(g);		
				setOpaque(true);
				
				g.setFont(new JLabel().getFont());
				g.setColor(Color.BLACK);
				
				// The header sits in the 25 px top gap left by the tree's empty border, with text
				// at y=15 and a separator line at y=20.
				g.drawString(parent.langpack.getString("CCPacksPanel.pack.names"), 5, 15);			
				String strPackSize = parent.langpack.getString("CCPacksPanel.pack.size");
				int swPackSize =  g.getFontMetrics().stringWidth(strPackSize);
				// Right-aligns inside the column: with width 500 and text 30 px wide, x =
				// 500-5-180+(80-30) = 365, so the text ends at 395.
				g.drawString(strPackSize, getWidth() - 5 - (COLUM_WIDTH * 2 + 20)+(COLUM_WIDTH-swPackSize), 15);		
				String strTotalSize = parent.langpack.getString("CCPacksPanel.totalpack.size");	
				int swTotalSize =  g.getFontMetrics().stringWidth(strTotalSize);			
				g.drawString(strTotalSize, getWidth() - 5 - COLUM_WIDTH+(COLUM_WIDTH-swTotalSize), 15);							
								
				g.setColor(Color.GRAY);				
				g.drawLine(0, 20, getWidth(), 20);
			
				for (int i=0; i<getRowCount(); i++)
				{
					Object obj =  getPathForRow(i).getLastPathComponent();		    	
					Rectangle b = getRowBounds(i);
					
					CheckBoxNode checkboxNode = (CheckBoxNode)obj;
					// Level 0 is the hidden root, so this selects top-level packs; only checked
					// ones show a subtree total.
					if (checkboxNode.getLevel()<=1)
					{
						if (checkboxNode.isSelected()) {
							if (checkboxNode.isEnabled()) 							
								g.setColor(Color.BLACK);
							else
								g.setColor(Color.LIGHT_GRAY);								
							
							String totalSizeString = "";
							long totalSize = checkboxNode.getTotalSize();
							if (totalSize>0)
								totalSizeString = Pack.toMegaByteUnitsString(totalSize);
														
							int swtotalSizeString =  g.getFontMetrics().stringWidth(totalSizeString);								
							// Baseline is 6 px above the bottom of the row, matching the per-pack
							// column below.
							g.drawString(totalSizeString, getWidth() - 5 - COLUM_WIDTH+(COLUM_WIDTH-swtotalSizeString), b.y + (b.height - 6));		
						}	
					}
										
					if (checkboxNode.isEnabled()) 							
						g.setColor(Color.GRAY);					
					else
						g.setColor(Color.LIGHT_GRAY);	
					
					// Child packs with no bytes show "0.00 MB"; top-level packs with no bytes show
					// nothing.
					String packbytesString = "0.00 MB";
					long packbytes =	checkboxNode.getPack().nbytes;
					if (packbytes>0) 
						packbytesString = Pack.toMegaByteUnitsString(packbytes);						
					else {
						if (checkboxNode.getLevel()<=1)
						packbytesString = "";
					}
					int swpackbytesString =  g.getFontMetrics().stringWidth(packbytesString);			
					g.drawString(packbytesString, getWidth() - 5 - (COLUM_WIDTH * 2 + 20)+(COLUM_WIDTH-swpackbytesString), b.y + (b.height - 6));	
				}
			}
		};		
		// Set here so the field already points at this tree before `createNormalLayout` gets the
		// return value.
		packsTree = tree;
		DefaultTreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
		selectionModel.setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
		packsTree.setSelectionModel(selectionModel);		
		checkTreeController = new CheckTreeController(this,parent,idata);
		// Sets each node's checked and enabled state; the same controller then handles mouse, key
		// and selection events.
		checkTreeController.initStates(treeStructure);
		tree.setCellRenderer(new CheckBoxNodeRenderer(this));
		tree.setLargeModel(true);
		tree.setEditable(false);
		tree.setShowsRootHandles(true);
		tree.setRootVisible(false);
		tree.addMouseListener(checkTreeController);
		tree.addKeyListener(checkTreeController);
		tree.addTreeSelectionListener(checkTreeController);
		tree.setBorder(BorderFactory.createEmptyBorder(25,2,0,2));
		tree.setBackground(Color.white);
		// A click count of 0 stops clicks from expanding or collapsing rows, leaving clicks to the
		// controller.
		tree.setToggleClickCount(0);
		// The root is hidden, so row 0 is the first top-level pack.
		tree.expandRow(0);		
		return (tree);
	}
	
	private void pruneUneditables(CheckBoxNode treeStructure)
	{
		int count = treeStructure.getChildCount();
		RulesEngine rules = parent.getRules();
		Properties variables = idata.getVariables();
		// Runs backwards so removing index `i` does not shift children not yet visited;
		// grandchildren are pruned before their parent is tested.
		for (int i = count -1; i >=0; i-- )
		{
			CheckBoxNode child = (CheckBoxNode)treeStructure.getChildAt(i);
			pruneUneditables(child);
			Pack pack = child.getPack();
			// A pack is dropped only when the rules allow neither a normal nor an optional install
			// of it.
			if ( (!rules.canInstallPack(pack.id,variables)) && (!rules.canInstallPackOptional(pack.id, variables)))
			{
				treeStructure.remove(i);
			}
		}
	}
	

	private void computePacks(List<Pack> packs)
	{
		names = new HashMap<String,Pack>();
		for (Pack item : packs) {
			Pack pack = (Pack) item;
			names.put(pack.name, pack);
		}
	}
	
	void refreshFromPackStates()
	{
		// Needs the tree built by `createPacksTree`; node states are re-derived from current pack
		// states.
		TreeModel model = packsTree.getModel();
		CheckBoxNode root = (CheckBoxNode) model.getRoot();		
		checkTreeController.initStates(root);
	}
	
	private void createTreeData()
	{
		treeData = new HashMap<String,ArrayList<String>>();
		idToPack = new HashMap<String,Pack>();
		// Child lists keep `availablePacks` order; with duplicate ids the later pack replaces the
		// earlier in `idToPack`.
		Iterator<Pack> iter = idata.availablePacks.iterator();
		while (iter.hasNext())
		{
			Pack p = iter.next();
			idToPack.put(p.id, p);
			if (p.parent != null)
			{
				ArrayList<String> kids = null;
				if (treeData.containsKey(p.parent))
				{
					kids = treeData.get(p.parent); 
				} else
				{
					kids = new ArrayList<String>();
				}
				kids.add(p.id);
				// Storing the list again is needed only for a new parent; for an existing one it
				// is the same list.
				treeData.put(p.parent, kids);
			}
		}
		
	}

	public void setDescription(String id)
	{
		
		// Text is picked as the `langpack` entry `<id>.description`, else the pack's own
		// description; then variables are substituted.
		VariableSubstitutor substitutor = new VariableSubstitutor(idata.getVariables());
		
		if (descriptionArea != null)
		{
			Pack pack = idToPack.get(id);
			String desc = "";
			String key = pack.id+".description";
			if (langpack != null && pack.id != null && (!"".equals(pack.id)))
			{
				desc = langpack.getString(key);
			}
			if ("".equals(desc)||(key.equals(desc)))
			{
				desc = pack.description;
			}
			desc = substitutor.substitute(desc,null);
					
			String requires = getRequiresText(pack);
			String requiredBy = getRequiredByText(pack);

			if (requires!=null)
				desc = "("+langpack.getString("CCServerPacksPanel.requires")+": "+requires+")\n\n" + desc;

			if (requiredBy!=null)
				desc = "("+langpack.getString("CCServerPacksPanel.requiredby")+": "+requiredBy+")\n\n" + desc;
			
			descriptionArea.setText(desc);
		}
	}

	private String getRequiredByText(Pack pack) {
		StringBuilder sb = new StringBuilder();
		// Dependencies are matched by pack name; every available pack naming this pack is listed,
		// joined with ", ".
		for (Iterator iterator = idata.availablePacks.iterator(); iterator.hasNext();) {
			Pack p = (Pack) iterator.next();
			if (p.dependencies!=null)
			{
				if (p.dependencies.contains(pack.name))
				{
					sb.append(getI18NPackName(p)).append(", ");
				}
			}
		}
		if (sb.length()>0) {
			String result = sb.toString();
			// Drops the trailing ", "; `null` means no pack depends on this one.
			return result.substring(0, result.length()-2);
		} else return null;
	}

	private String getRequiresText(Pack pack) {
		
		if (pack.dependencies!=null)
		{
			StringBuilder sb = new StringBuilder();
			// For each dependency name, only the first available pack with that name is listed;
			// names matching no pack are skipped.
			for (String dependency : pack.dependencies) {
				for (Pack p : idata.availablePacks) {
					if (p.name.equals(dependency))
					{
						sb.append(getI18NPackName(p)).append(", ");
						break;
					}
				}
			}
			if (sb.length()>0) {
				String result = sb.toString();
				return result.substring(0, result.length()-2);
			}
		}
		return null;
	}

	CheckBoxNode getCheckBoxNodeByName(String name)
	{
		return nameToCheckBoxNode.get(name);		
	}
	
	private CheckBoxNode populateTreePacks(String parentName)
	{
		// `null` starts the build: a synthetic "Root" node with no pack, holding one subtree per
		// pack that has no parent; otherwise `parentName` is a pack id.
		if (parentName == null)
		{
			// start populating tree with all root items
			Iterator<Pack> iter = idata.availablePacks.iterator();
			List<CheckBoxNode> rootNodes = new ArrayList<CheckBoxNode>();
			while (iter.hasNext())
			{
				Pack p = iter.next();
				if (p.parent == null)
				{
					rootNodes.add(populateTreePacks(p.id));
				}
			}
			CheckBoxNode nv = new CheckBoxNode
					("Root", "Root", rootNodes.toArray(), true);
			return nv;
		}
		// child node?
		List<CheckBoxNode> links = new ArrayList<CheckBoxNode>();
		Object kidsObject = treeData.get(parentName);
		Pack p = idToPack.get(parentName);
		// Called for every node, so a pack id unknown to `idToPack` falls back to a plain
		// `langpack` lookup.
		String translated = getI18NPackName(parentName); 
		if (kidsObject != null)
		{
			List<Object> kids = (List<Object>)kidsObject;
			Iterator<Object> iter = kids.iterator();
			while (iter.hasNext())
			{
				String kidId = (String)iter.next();
				links.add(populateTreePacks(kidId));
			}
			CheckBoxNode cbn = new CheckBoxNode(parentName, translated, links.toArray(), true);
			nameToCheckBoxNode.put(p.name, cbn);
			cbn.setPack(p);
			// Seeds the total with the pack's own size; `CheckTreeController.initTotalSize` is run
			// on the tree afterwards by `initPanelGUI` and `panelActivate`.
			cbn.setTotalSize(p.nbytes);
			return cbn;
		} else // leaf?
		{
			CheckBoxNode cbn = new CheckBoxNode(parentName,translated, true);
			nameToCheckBoxNode.put(p.name, cbn);
			cbn.setPack(p);
			cbn.setTotalSize(p.nbytes);
			return cbn;
		}
	}
	
	@Override
	public JPanel initPanelGUI()
	{
		localPanel = new JPanel();
		try
		{
			// Steps run in a fixed order: row numbers, tree data (needed by the tree build),
			// layout (builds tree and controller), node states, parent states and totals. An
			// exception stops the rest but the panel is still returned.
			packToRowNumber = new HashMap<Pack, Integer>();
			Iterator<Pack> rowpack = idata.availablePacks.iterator();
			while (rowpack.hasNext())
			{
				Pack p = rowpack.next();
				// `indexOf` gives the first matching position, so equal packs share one row
				// number.
				packToRowNumber.put(p, idata.availablePacks.indexOf(p));
			}
			createTreeData();
			createNormalLayout();
			refreshFromPackStates();
			CheckBoxNode root = (CheckBoxNode) packsTree.getModel().getRoot();
			checkTreeController.updateAllParents(root);
			CheckTreeController.initTotalSize(root,false);
			packsTree.revalidate();
			packsTree.repaint();
			tableScroller.setColumnHeaderView(null);
			tableScroller.setColumnHeader(null);
			Iterator<Pack> iter = idata.availablePacks.iterator();
			// For example, a required 10 MB pack, a selected optional 5 MB pack and an unselected
			// 3 MB pack give 15 MB.
			bytes = 0;
			// required packs always count, optional ones only when selected
			while (iter.hasNext())
			{
				Pack p = iter.next();
				if (p.required)
				{
					bytes += p.nbytes;
					continue;
				}
				if (idata.selectedPacks.contains(p))
				{
					bytes += p.nbytes;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return localPanel;
	}
	
	@Override
	public void panelActivate()
	{
		String chosenComponent = idata.getVariable("COMPONENT_TO_INSTALL");
		if (chosenComponent.equalsIgnoreCase("Designer"))
		{
			// The rest of the method still runs after asking the frame to skip this panel.
			parent.skipPanel();
		}
		super.panelActivate();
		// A changed component re-derives the tree from pack states; an unchanged one writes the
		// tree into `selectedPacks`. Parents and totals are refreshed either way.
		if (!chosenComponent.equals(lastChosenComponent))
		{
			lastChosenComponent = chosenComponent;
			refreshFromPackStates();
		} else
		{
			refreshPacksToInstall();
		}
		CheckBoxNode root = (CheckBoxNode) packsTree.getModel().getRoot();		
		checkTreeController.updateAllParents(root);
		CheckTreeController.initTotalSize(root,false);
		packsTree.revalidate();
		packsTree.repaint();		
	}
	
	public String getSummaryBody()
	{
		// Lists selected packs whose id matches an entry of `Constants.PACKAGES_TO_SHOW` (ignoring
		// case), in that entry order, separated by "<br>".
		StringBuffer retval = new StringBuffer(256);
		boolean first = true;

		List<String> dependencies = new ArrayList<String>();
		Iterator iter = idata.selectedPacks.iterator();
		while (iter.hasNext())
		{
			Pack pack = (Pack) iter.next();
			if (pack != null && pack.getDependencies() != null)
			{
				dependencies.addAll(pack.getDependencies());
			}
		}

		// remove duplicates
		HashSet<String> s = new HashSet<String>(dependencies);
		// The order of dependency names is lost here, but they are only used for membership tests.
		dependencies = new ArrayList<String>(s);
		for (String packToShow : Constants.PACKAGES_TO_SHOW)
		{
			Iterator iter2 = idata.selectedPacks.iterator();
			while (iter2.hasNext())
			{
				Pack pack = (Pack) iter2.next();				
				// A pack another selected pack depends on is left out; the `break` shows at most
				// one pack per entry.
				if (pack.id.equalsIgnoreCase(packToShow) && (!(dependencies.contains(pack.name))))
				{
					if (!first)
					{
						retval.append("<br>");
					}
					retval.append(getI18NPackName(pack));
					first = false;
					break;
				}
			}

		}
		return retval.toString();
	}

	public JTree getTree()
	{		
		return packsTree;
	}
	
}
