/*
 * Lets the user edit the remote-interface IP filter and merges it into the JSON held in
 * ADD_TO_CONFIG. On activation it reads SELECTED and SELECTED_PROPERTY and prefills the filter
 * according to the import choice: from a properties file, from an existing configuration, or from
 * the machine's local addresses. chosenConfigId and alreadyAddedDefaults persist between
 * activations, so a prefill does not overwrite the user's edits on every visit. In a headless
 * environment no component exists, and the stored filter is empty. Validation lets the component
 * check the choice, then panelFinish writes the JSON and the summary entry.
 */
package com.inet.setup.panels;

import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.gui.widget.IPFilterComponentPanel;
import com.inet.report.config.gui.widget.IPFilterModel;
import com.inet.report.config.gui.widget.IPFilterValidator;
import com.inet.setup.panels.util.IPFilterValueInterface;
import com.inet.setup.panels.util.IPFilterValues5;
import com.inet.setup.panels.util.JsonCreator;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.util.Debug;

import java.awt.GraphicsEnvironment;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JPanel;

public class IPFilterPanel extends AbstractPanel
{

    private IPFilterComponentPanel localPanel;

    private FilteredVariables filteredVariables;

    /**
     * Holds the SELECTED_PROPERTY seen on the last activation; a different value on a later
     * activation clears alreadyAddedDefaults.
     */
    private Object chosenConfigId;

    /**
     * Set once a local, old or new-address prefill has been applied, so returning to this panel
     * keeps the current filter.
     */
    private boolean alreadyAddedDefaults;


    public IPFilterPanel( InstallerFrame parent, InstallData idata )
    {
        this(parent, idata, new IPFilterModel(), new IPFilterValidator());
    }


    IPFilterPanel( InstallerFrame parent, InstallData data, IPFilterModel model, IPFilterValidator validator )
    {
        super(parent, data, parent.langpack.getString("IPFilterPanel.heading"), null, null, "com/inet/setup/images/Database48.png");
    }


    @Override
    public Map<String, String> getRequiredVariables()
    {
        HashMap<String, String> requiredVariables = new HashMap<String, String>();
        requiredVariables.put("SELECTED", "");
        requiredVariables.put("SELECTED_PROPERTY", "");
        requiredVariables.put("ADD_TO_CONFIG", "");// written in panelFinish
        return requiredVariables;
    }


    @Override
    public void panelActivate()
    {
        idata.getStatHandler().notifyPanelActivation(this);
        filteredVariables = readFilteredVariables(getRequiredVariables());
        super.panelActivate();
        String selectedConfigImport = filteredVariables.getVariable("SELECTED");
        String selectedProperty = filteredVariables.getVariable("SELECTED_PROPERTY", "");
        // On the first activation chosenConfigId is null, so any selection, even "", counts as
        // new.
        boolean configIsNewOrChanged = !selectedProperty.equals(chosenConfigId);
        if( configIsNewOrChanged )
        {
            alreadyAddedDefaults = false;
        }
        chosenConfigId = selectedProperty;

        // For CREATE_FROM_PROPS, SELECTED_PROPERTY is used as a file path. This branch never sets
        // alreadyAddedDefaults, so the file is read on every activation, but the filter is applied
        // only when the selection has changed.
        if( !alreadyAddedDefaults && selectedConfigImport != null && selectedConfigImport.equalsIgnoreCase("CREATE_FROM_PROPS") )
        {
            Properties properties = new Properties();
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream(selectedProperty);
                properties.load(fis);
                // An empty file or a blank remoteInterface.ipfilter leaves the component
                // unchanged. A missing key raises an exception, which, like an unreadable file, is
                // only logged through Debug.error.
                if( !properties.isEmpty() && configIsNewOrChanged && properties.getProperty("remoteInterface.ipfilter").length() > 0 )
                {
                    // if there is one then add it instead
                    if( !GraphicsEnvironment.isHeadless() )
                    {
                        String ipFilter = properties.getProperty("remoteInterface.ipfilter");
                        localPanel.setFilter(ipFilter);
                    }
                }
            }
            catch( Exception e )
            {
                Debug.error(e);
            }
            finally
            {
                if( fis != null )
                {
                    try
                    {
                        fis.close();
                    }
                    catch( IOException e )
                    {
                        Debug.error(e);
                    }
                }
            }
        }
        else if( !alreadyAddedDefaults && selectedConfigImport != null && (selectedConfigImport.equalsIgnoreCase("CREATE_FROM_LOCAL") || selectedConfigImport.equalsIgnoreCase("USE_OLD")) )
        {
            alreadyAddedDefaults = true;

            // Expects scope and name joined by "::", for example "system::Default". The scope part
            // is compared ignoring case, and a value that does not split into two parts loads
            // nothing.
            String[] config = selectedProperty.split("::");
            if( config.length == 2 )
            {
                // fetch configuration; scope 1 = system, 2 = user
                int scope = config[0].equalsIgnoreCase("system") ? 1 : 2;
                Configuration configuration = ConfigurationManager.getInstance().get(scope, config[1]);
                if( configuration != null && localPanel != null )
                {
                    // fetch ip filter from configuration - don't expect all other values to be there, only filter...
                    String ipFilter = configuration.get("remoteInterface.ipfilter");
                    localPanel.setFilter(ipFilter);
                }
            }
        }
        else if( selectedConfigImport != null && selectedConfigImport.equalsIgnoreCase("CREATE_NEW") && !alreadyAddedDefaults )
        {
            alreadyAddedDefaults = true;
            // use the available local addresses, falling back to IPFilterValues5 if IPFilterValues6 can't be loaded
            IPFilterValueInterface ipfetcher = null;
            try
            {
                // Any exception from loading or instantiating this class, not only a missing
                // class, leads to IPFilterValues5.
                ipfetcher = (IPFilterValueInterface)Class.forName("com.inet.setup.panels.util.IPFilterValues6").newInstance();
            }
            catch( Exception e )
            {
                ipfetcher = new IPFilterValues5();
            }
            String addresses = ipfetcher.getAvailableIPAddresses();
            if( localPanel != null )
            {
                localPanel.setFilter(addresses);
            }
        }
    }


    private void panelFinish()
    {

        // add ip filter to json
        String variable = filteredVariables.getVariable("ADD_TO_CONFIG");
        HashMap<String, String> map = null;
        // Blank input starts from an empty map. So does JSON rejected with
        // IllegalArgumentException or NullPointerException, which drops whatever earlier panels
        // stored.
        if( variable != null && variable.trim().length() > 0 )
        {
            // merge
            try
            {
                map = JsonCreator.createMapFromJson(variable);
            }
            catch( IllegalArgumentException iae )
            {
                map = new HashMap<String, String>();
            }
            catch( NullPointerException npe )
            {
                map = new HashMap<String, String>();
            }
        }
        else
        {
            // no data from previous panels
            map = new HashMap<String, String>();
        }
        String ipfilter = "";
        if( localPanel != null )
        {
            ipfilter = localPanel.getChosenFilter();
        }
        // This key is always written, as an empty string in headless mode, and replaces any filter
        // value already in the map.
        map.put("remoteInterface.ipfilter", ipfilter);

        filteredVariables.setVariable("ADD_TO_CONFIG", JsonCreator.createJsonFromMap(map));

        // A blank filter appears in the summary as the "no IP filter" text instead of an empty
        // entry.
        putToSummary(parent.langpack.getString("CCConfigPanel.remoteIPFilter"), ipfilter.trim().length() == 0 ? parent.langpack.getString("IPFilterPanel.noIPFilter") : ipfilter, 2);
    }


    @Override
    public boolean isValidated()
    {
        if( localPanel != null )
        {
            // Headless runs have no component and skip this check. Otherwise, a rejected choice
            // keeps the user on the panel without writing anything.
            if( !localPanel.validateChoice() )
            {
                return false;
            }
        }
        panelFinish();
        return super.isValidated();
    }


    @Override
    public JPanel initPanelGUI()
    {
        // In headless mode localPanel stays null. The other methods test for that, or for headless
        // mode, before touching it.
        if( GraphicsEnvironment.isHeadless() )
        {
            // no GUI available, return an empty panel
            return new JPanel();
        }
        else
        {
            // create the panel
            this.localPanel = new IPFilterComponentPanel();
            localPanel.invalidate();
            return this.localPanel;
        }
    }

}
