package com.izforge.izpack.installer;

import com.izforge.izpack.GUIPrefs;
import com.izforge.izpack.Panel;
import com.izforge.izpack.util.StatisticHandler;

import java.awt.Color;
import java.io.Serializable;

/**
 * Contains GUI specific installation data.
 *
 * @see AutomatedInstallData
 */
public class InstallData extends AutomatedInstallData implements Serializable
{

    /**
     * The serial version UID
     */
    private static final long serialVersionUID = 4048793450990024505L;

    /**
     * The gui preferences.
     */
    public GUIPrefs guiPrefs;

    /**
     * The current panel.
     */
    public Panel currentPanel;

    /**
     * A color object which defines a not selected button.
     */
    public Color buttonsHColor = new Color(230, 230, 230);

    /**
     * Created in the constructor with this object, so it is never null after construction.
     */
    private StatisticHandler statHandler;

    /**
     * The constructor.
     */
    protected InstallData()
    {
        statHandler = new StatisticHandler(this);
    }

    public StatisticHandler getStatHandler()
    {
        return statHandler;
    }
}
