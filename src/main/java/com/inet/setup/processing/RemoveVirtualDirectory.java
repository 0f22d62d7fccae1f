/*
 * Offers to remove a marked configuration block from a web server config file during uninstall.
 * main takes the config path, a language code and an install name, and calls removeFromApache only
 * when the path exists. removeFromApache scans the file once for a per-install marker or an older
 * bare marker, then asks in German or English, or assumes yes when headless. On yes it copies the
 * file byte for byte to a timestamped backup and rewrites the original from that backup without
 * the marked lines. The language and installname fields carry the command-line values into that
 * method.
 */
package com.inet.setup.processing;

import com.inet.looks.plastic.PlasticLookAndFeel;
import com.inet.looks.plastic.PlasticXPLookAndFeel;
import com.inet.looks.plastic.theme.InetCrystalClear;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * This class removes the virtual directory entry from the Apache configuration
 */
public class RemoveVirtualDirectory {
    
    private String language = "";
    private String installname = "";
    
    /**
     * Expects at least three arguments: config path, language code and install name. With fewer,
     * an ArrayIndexOutOfBoundsException is thrown before anything runs. The status returned by
     * removeFromApache is discarded.
     */
    public static void main(String[] args) {
        RemoveVirtualDirectory proc = new RemoveVirtualDirectory();
        proc.language = args[1];
        proc.installname = args[2];
        if(new File(args[0]).exists())
            proc.removeFromApache(args[0]);
    }
    
    /**
     * This method removes the entries in the httpd.conf.
     * Before the configuration file is modified a backup is
     * created with the time stamp as ending
     *
     * @param configfile httpd.conf with absolute path
     * @return 0 on success, -1 on error
     */
    private int removeFromApache(String configfile) {
        
        try {
            // Styling is only set up when a display exists. Any failure is swallowed, so the
            // uninstall continues with the default look.
            if(!GraphicsEnvironment.isHeadless()) {
                PlasticLookAndFeel laf_class = new PlasticXPLookAndFeel();
                PlasticLookAndFeel.setPlasticTheme(new InetCrystalClear());
                UIManager.setLookAndFeel(laf_class);
                JFrame.setDefaultLookAndFeelDecorated(true);
                JDialog.setDefaultLookAndFeelDecorated(true);
            }
        } catch (Exception ex) {
        }
        
        try {
            boolean ignore;
            FileReader reader;
            BufferedReader r;
            FileOutputStream f_out;
            DataOutputStream out;
            String line;
            int b;
            
            reader = new FileReader(configfile);
            r = new BufferedReader(reader);
            line = r.readLine();
            
            boolean oldconfigfound = false;
            boolean configfound = false;
            
            //look for the new and the old style entry
            while(line != null) {
                // A per-install marker starts with the prefix, a space and the install name, so it
                // matches both its START and END lines. The older style is the bare prefix line
                // alone. If both appear, configfound wins below because it is tested first.
                if(line.startsWith("### i-net Clear Reports " + installname))
                    configfound = true;
                else if(line.equals("### i-net Clear Reports"))
                    oldconfigfound = true;
                
                line = r.readLine();
            }
            
            r.close();
            reader.close();
            
            // NO is the default, so with a display and no marker found the file is left untouched.
            // Headless runs skip the question and proceed even when no marker exists. In that case
            // the bare tag never matches, every line is copied back, and only the backup is added.
            int result = JOptionPane.NO_OPTION;
            
            if(GraphicsEnvironment.isHeadless())
                result = JOptionPane.YES_OPTION;
            else if(language.equals("deu")) {
                if(configfound)
                    result = JOptionPane.showConfirmDialog(null, "Es wurde ein Eintrag für " + installname + " in der Apache Konfiguration gefunden.\nMöchten Sie diesen Eintrag ebenfalls entfernen?\nEs wird vorher eine Sicherungskopie der Konfiguration im selben Ordner erstellt.", "Uninstall", JOptionPane.YES_NO_OPTION);
                else if(oldconfigfound)
                    result = JOptionPane.showConfirmDialog(null, "Es wurde ein Eintrag in der Apache Konfiguration gefunden.\nMöchten Sie diesen Eintrag ebenfalls entfernen?\nEs wird vorher eine Sicherungskopie der Konfiguration im selben Ordner erstellt.", "Uninstall", JOptionPane.YES_NO_OPTION);
            } else {
                if(configfound)
                    result = JOptionPane.showConfirmDialog(null, "An entry for " + installname + " has been found in the apache configuration.\nDo you want to remove this entry as well?\nA backup of this configuration will first be stored in the same folder.", "Uninstall", JOptionPane.YES_NO_OPTION);
                else if(oldconfigfound)
                    result = JOptionPane.showConfirmDialog(null, "An entry in the apache configuration has been found.\nDo you want to remove this entry as well?\nA backup of this configuration will first be stored in the same folder.", "Uninstall", JOptionPane.YES_NO_OPTION);
            }
            
            if(result == JOptionPane.YES_OPTION) {
                //save the original file
                String backup_name = configfile + ".backup_" + DateFormat.getInstance().format(new Date()).replace(':', '_').replace('/', '_');
                f_out = new FileOutputStream(backup_name);
                out = new DataOutputStream(f_out);
                FileInputStream f_in = new FileInputStream(configfile);
                b = f_in.read();
                
                // read returns one byte as 0..255, or -1 at end of file, so the loop copies the
                // file unchanged, one byte per call.
                while(b > -1) {
                    out.write(b);
                    b = f_in.read();
                }
                
                out.flush();
                out.close();
                f_in.close();
                f_out.close();
                
                //Now read the backup and write the file back without the CC entries
                reader = new FileReader(backup_name);
                r = new BufferedReader(reader);
                line = r.readLine();
                
                String start_tag = "### i-net Clear Reports";
                String end_tag = "### i-net Clear Reports";
                
                // New-style blocks have distinct START and END lines. The old style uses the same
                // bare line to open and close a block, which is why foundtimes is needed.
                if(configfound) {
                    start_tag = "### i-net Clear Reports " + installname + " START";
                    end_tag = "### i-net Clear Reports " + installname + " END";
                }
                
                ignore = false;
                
                f_out = new FileOutputStream(configfile, false);
                out = new DataOutputStream(f_out);
                
                //to count the tags if start tag is equal to end tag
                int foundtimes = 0;
                
                while(line != null) {
                    
                    //there is a difference if start tag is equal to end tag
                    if(line.equalsIgnoreCase(start_tag)) {
                        ignore = true;
                        foundtimes++;
                    }
                    
                    // Lines are written with '\n' only, so any other line ending in the original
                    // is replaced. The opening marker line is dropped because ignore is already
                    // true when it is reached.
                    if(!ignore)
                        out.write((line + "\n").getBytes());
                    
                    // && binds tighter than ||. The first part ends an old-style block on its
                    // second marker, and the second part ends a new-style block on its END line.
                    // Old-style trace: the first marker sets foundtimes to 1 and is skipped, the
                    // inner lines are skipped, the next marker makes it 2 and is skipped, and
                    // output resumes with the following line. If no closing marker follows, every
                    // remaining line is dropped, though the backup still holds them.
                    if(((start_tag.equalsIgnoreCase(end_tag)) && (foundtimes == 2)) && ignore || (ignore && !(start_tag.equalsIgnoreCase(end_tag)) && line.equalsIgnoreCase(end_tag))) {
                        ignore = false;
                        foundtimes = 0;
                    }
                    
                    line = r.readLine();
                }
                
                r.close();
                reader.close();
                out.flush();
                out.close();
            }
            // 0 is returned after a rewrite and also when the user declined or no marker was
            // found.
            return (0);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if(GraphicsEnvironment.isHeadless())
                System.err.println("\n" + e.getMessage() + "\n");
            else
                JOptionPane.showMessageDialog(null, e.getMessage());
            return (-1);
        } catch (Exception ex) {
            ex.printStackTrace();
            if(GraphicsEnvironment.isHeadless())
                System.err.println("\n" + ex.getMessage() + "\n");
            else
                JOptionPane.showMessageDialog(null, ex.getMessage());
            return (-1);
        }
    }
}
