/*
 * Drives the install step and shows two levels of progress: an overall bar that counts steps and a
 * per-step bar that counts substeps. On activation it deletes old Install_*.log files from the
 * install path and locks navigation. It then builds a ProcessPanel whose worker reads its spec,
 * and passes itself to parent.install as the progress handler. The installer calls startAction,
 * nextStep, progress or setSubStepNo, and finally stopAction. stopAction runs the process worker's
 * jobs after the packs and combines their result with the unpacker's. On the Swing thread it then
 * fills both bars, sets the shared finished flag and moves on unless this is the last panel.
 */
package com.inet.setup.panels;

import com.inet.setup.GUIUtils;
import com.inet.textui.Group;
import com.inet.textui.ListGroup;
import com.izforge.izpack.installer.IUnpacker;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.UnpackerBase;
import com.izforge.izpack.panels.ProcessPanel;
import com.izforge.izpack.util.AbstractUIProgressHandler;
import com.izforge.izpack.util.Debug;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Extends the original installation panel to include subpro progress
 */
public class CCInstallPanel extends AbstractPanel implements AbstractUIProgressHandler
{
    private static final long serialVersionUID = 1L;

    /**
     * Root container built by initPanelGUI and returned to the superclass.
     */
    private JPanel localPanel;

    private JLabel lblProgressPack;

    private JLabel lblProgressAll;

    /**
     * Per-step bar: nextStep resets it to 0 with the step's substep count as maximum, and progress
     * moves it to substepNo + 1.
     */
    private JProgressBar barProgressPack;

    /**
     * Overall bar: startAction sets its maximum to the pack count plus the process jobs, and
     * nextStep sets its value to the completed step count.
     */
    private JProgressBar barProgressAll;

    /**
     * Installation including all packs
     */
    private int noOfPacks = 0;

    /**
     * Set to true only on the Swing thread at the end of stopAction; the text UI group polls it
     * from its own caller to know when installation is done.
     */
    private boolean finished = false;

    /**
     * Recreated on every activation; its worker's jobs are counted in startAction and run in
     * stopAction after the packs.
     */
    private ProcessPanel processpanel;

    /** is set if installer is running in headless mode */
    private boolean headless;

    /**
     * The constructor.
     * 
     * @param parent The parent window.
     * @param idata The installation data.
     */
    public CCInstallPanel( InstallerFrame parent, InstallData idata )
    {
        super( parent, idata, parent.langpack.getString( "CCInstallPanel.heading" ), null, null,
            "com/inet/setup/images/Install48.png" );
    }

    @Override
    public void panelActivate()
    {
        // remove old Install_*.log files

        headless = "true".equals( idata.getVariable( "HEADLESS" ) );

        // Log cleanup is best effort: if the install path is not a directory, listFiles returns
        // null and the loop's NullPointerException is caught here and ignored.
        try
        {
            File directory = new File( idata.getInstallPath() );
            File[] oldLogFiles = directory.listFiles( new FileFilter()
            {
                
                @Override
                public boolean accept( File pathname )
                {
                    // The match ignores case, so "INSTALL_2.LOG" and "install_a.log" match, but
                    // "Install.log" does not because the underscore is required.
                    String pathLower = pathname.getName().toLowerCase();
                    if( pathLower.startsWith( "Install_".toLowerCase() ) && pathLower.endsWith( ".log" ) )
                    {
                        return true;
                    }
                    return false;
                }
            } );

            for( File logFile : oldLogFiles )
            {
                // The boolean result is ignored, so a file that cannot be deleted just stays.
                logFile.delete();
            }
        } catch( Exception e )
        {
            // can be ignored
        }

        idata.getStatHandler().notifyPanelActivation( this );
        super.panelActivate();
        // Both buttons stay locked while installing; stopAction unlocks Next, while Prev is locked
        // again there.
        parent.lockNextButton();
        parent.lockPrevButton();

        try
        {
            // This anonymous subclass routes the process panel's callbacks into this panel's bars
            // instead of its own display.
            processpanel = new ProcessPanel( parent, idata )
            {
                @Override
                public void startProcess( String jobName )
                {
                    jobName = parent.langpack.getString( jobName );
                    // Each process job counts as one more overall step: nextStep shows stepNo - 1,
                    // so passing value + 2 moves the bar forward by one. For example, value 5
                    // gives stepNo 7, the bar becomes 6 and the label reads "7 / N". The per-step
                    // maximum is 1.
                    CCInstallPanel.this.nextStep( jobName, CCInstallPanel.this.barProgressAll.getValue()+2, 1 );
                }
                
                @Override
                public void progress( final int substepNo, String message )
                {
                    // The callback comes from the worker's thread, so the bar update is posted to
                    // the event dispatch thread.
                    SwingUtilities.invokeLater( new Runnable()
                    {
                        public void run()
                        {
                            CCInstallPanel.this.barProgressPack.setValue( substepNo + 1 );
                        }
                    } );
                };
                
                /** 
                 * still required to initialize status bar 
                 */
                @Override
                public void setMaxSteps(int max) {
                    // Unlike the other callbacks, this sets the maximum directly on the calling
                    // thread.
                    CCInstallPanel.this.barProgressPack.setMaximum( max );
                };
                
            };
            // The spec is read before the install starts so that startAction can count the jobs
            // with getJobs(); an IOException is only printed and the install still goes on.
            processpanel.worker.readSpec();
        } catch( IOException e )
        {
            e.printStackTrace();
        }
        // Starts the installation with this panel as its progress handler; the callbacks below
        // follow from this call.
        parent.install( this );
    }

    @Override
    public boolean isValidated()
    {
        return super.isValidated();
    }

    /** 
     * in autoinstall process user is not able to interact anymore 
     */
    @Override
    public Group getTextUiGroup()
    {
        // isValid blocks its caller, polling finished every 100 ms, and returns null once
        // stopAction has set it. Interrupts are swallowed, so the loop keeps waiting.
        ListGroup g = new ListGroup() {
            @Override
            public String isValid() {
                while ( !finished ) {
                    try
                    {
                        Thread.sleep( 100 );
                    } catch( InterruptedException e )
                    {
                        ; // Nothing to do
                    }
                }
                return null;
            }
        };
        // Only the overall bar is added to the text UI group.
        g.addEntry( barProgressAll );
        return g;    
    }

    @Override
    public JPanel initPanelGUI()
    {
        localPanel = new JPanel( new GridBagLayout() );

        // Show all steps
        lblProgressPack = new JLabel( parent.langpack.getString( "InstallPanel.tip" ), SwingConstants.CENTER );
        barProgressPack = new JProgressBar();
        barProgressPack.setStringPainted( true );
        barProgressPack.setString( parent.langpack.getString( "InstallPanel.begin" ) );
        barProgressPack.setValue( 0 ); // Make sure the progress bar is displayed properly
        lblProgressAll = new JLabel( parent.langpack.getString( "InstallPanel.progress" ), SwingConstants.CENTER );
        barProgressAll = new JProgressBar();
        barProgressAll.setStringPainted( true );
        // A single step has no useful fraction, so the bar animates instead; stopAction turns this
        // off again when noOfPacks is 1.
        if( noOfPacks == 1 )
        {
            barProgressAll.setIndeterminate( true );
        }
        barProgressAll.setString( "" );
        barProgressAll.setValue( 0 ); // Make sure the progress bar is displayed properly

        // Empty panels in rows 0 and 5 fill the cells above and below the two label and bar pairs.
        localPanel.add( new JPanel(), new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH, GUIUtils.INSETS_NULL, 0, 0 ) );
        localPanel.add( lblProgressAll, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, GUIUtils.INSETS_TOP, 0, 0 ) );
        localPanel.add( barProgressAll, new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, GUIUtils.INSETS_BOTTOM, 0, 0 ) );
        localPanel.add( lblProgressPack, new GridBagConstraints( 0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, GUIUtils.INSETS_TOP, 0, 0 ) );
        localPanel.add( barProgressPack, new GridBagConstraints( 0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, GUIUtils.INSETS_MIDDLE, 0, 0 ) );
        localPanel.add( new JPanel(), new GridBagConstraints( 0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH, GUIUtils.INSETS_NULL, 0, 0 ) );

        return localPanel;
    }

    /**
     * This method will be called when a beginning with a new pack.
     * 
     * @param packName The new pack name.
     * @param stepNo The actual pack number.
     * @param max The number of sub steps of the pack.
     */
    @Override
    public void nextStep( String packName, int stepNo, int max )
    {
        // The value is reset before the maximum, so the bar never shows the old step's fill
        // against the new range.
        barProgressPack.setValue( 0 );
        barProgressPack.setMinimum( 0 );
        barProgressPack.setMaximum( max );
        barProgressPack.setString( packName );
        Debug.log( "processing now (" + Integer.toString( stepNo ) + " / " + Integer.toString( noOfPacks ) + ") : "
            + packName, getClass() );
        // stepNo counts from 1, so the bar shows completed steps: the 3rd of 5 shows 2 filled and
        // the label "3 / 5".
        barProgressAll.setValue( stepNo - 1 );
        if( headless )
        {
            // headless mode shows a fixed text instead of the step count
            barProgressAll.setString( parent.langpack.getString( "InstallPanel.progress" ) );
        } else
        {
            barProgressAll.setString( Integer.toString( stepNo ) + " / " + Integer.toString( noOfPacks ) );
        }
    }

    /** 
     * progress used for Packs
     */
    @Override
    public void progress(final int substepNo, String message )
    {
        // The installer calls this from its own thread, so the update goes to the event dispatch
        // thread; the +1 makes substep 0 already show one unit done.
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                barProgressPack.setValue( substepNo + 1 );
            }
        } );
    }

    @Override
    public void setSubStepNo( final int noOfSubsteps )
    {
        // Posted to the event dispatch thread like progress, so the two are applied in call order.
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                barProgressPack.setMaximum( noOfSubsteps );
            }
        } );
    }


    @Override
    public void startAction( final String name, final int noOfJobs )
    {
        // The pack count is stored at once on the calling thread; the Runnable then adds the
        // process job count on the event dispatch thread. For example, 3 packs and 2 jobs give a
        // maximum of 5 and the label "0 / 5".
        this.noOfPacks = noOfJobs;
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                // Avoid modifying the GUI in headless mode
                if( !"true".equals( idata.getVariable( "HEADLESS" ) ) )
                {
                    // block GUI 
                    parent.blockGUI();

                    // pack sizes
                    noOfPacks += processpanel.worker.getJobs().size();

                    // Range of the overall bar is 0 to packs plus jobs; nextStep and stopAction
                    // fill it within that range.
                    barProgressAll.setMinimum( 0 );
                    barProgressAll.setMaximum( noOfPacks );
                    if( headless )
                    {
                        // headless mode shows a fixed text instead of the step count
                        barProgressAll.setString( parent.langpack.getString( "InstallPanel.progress" ) );
                    } else
                    {
                        barProgressAll.setString( "0 / " + Integer.toString( noOfPacks ) );
                    }
                }
            }
        } );
        
    }

    @Override
    public void stopAction()
    {
        // Runs the process jobs synchronously on the calling thread once all packs are done,
        // before any UI update below.
        processpanel.worker.run();
        IUnpacker unpacker = this.parent.getUnpacker();
        // The unpacker's result becomes false if either the packs or the process jobs failed; this
        // happens only for an UnpackerBase.
        if( unpacker instanceof UnpackerBase )
        {
            ( (UnpackerBase)unpacker ).setResult( unpacker.getResult() && processpanel.worker.getResult() );
        }
    
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                // Undoes the blockGUI from startAction, but Prev is locked again so the user
                // cannot go back over a finished install.
                parent.releaseGUI();
                parent.lockPrevButton();
                // Releases the text UI group waiting in isValid.
                finished = true;
                barProgressAll.setValue( CCInstallPanel.this.barProgressAll.getMaximum() );
                processpanel.displayLoggedErrorsIfAny();

                // ALL PACKS FINISHED
                int ppbMax = barProgressPack.getMaximum();
                // Forces a maximum of at least 1 so the bar can show as full, e.g. a step with
                // maximum 0 becomes 1 of 1.
                if( ppbMax < 1 )
                {
                    ppbMax = 1;
                    barProgressPack.setMaximum( ppbMax );
                }
                barProgressPack.setValue( ppbMax );
                barProgressPack.setString( parent.langpack.getString( "InstallPanel.finished" ) );

                barProgressPack.setEnabled( false );
                String no_of_packs = Integer.toString( CCInstallPanel.this.noOfPacks );
                // Undoes the indeterminate mode set in initPanelGUI for a single step.
                if( CCInstallPanel.this.noOfPacks == 1 )
                {
                    barProgressAll.setIndeterminate( false );
                }
                // The label shows the total over itself, e.g. "5 / 5".
                barProgressAll.setString( no_of_packs + " / " + no_of_packs );
                barProgressAll.setEnabled( false );

                idata.canClose = true;

                // Next is unlocked only if this is not the last panel, and only in GUI mode does
                // the frame move on by itself.
                if( idata.panels.indexOf( CCInstallPanel.this ) != idata.panels.size() - 1 )
                {
                    parent.unlockNextButton();
                    if( !headless )
                    {
                        // navigate to next panel only when in GUI mode
                        parent.navigateNext();
                    }
                }
            }
        } );
    }
}
