package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.directorytree.DirectoryTree;
import com.inet.report.repository.RepositoryFolder;

import echopointng.LabelEx;
import echopointng.TextFieldEx;

import java.util.HashMap;
import java.util.Map;

import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.SplitPane;

/**
 * Diese Klasse zeigt einen Dialog, in dem ein Name und ein Pfad angegeben werden können.<br>
 * <br>
 * Oben wird ein Label und daneben ein Textfeld für den Namen angezeigt.<br>
 * Darunter folgen die Nachricht und ein Verzeichnisbaum, in dem ein Pfad ausgewählt werden kann.
 */

public class PathNameDialog extends EditDialog {
    
    private DirectoryTree directoryTree;
    private LabelEx titleLabel;
    private LabelEx pathLabel;
    private TextFieldEx nameField;
    private Map values=new HashMap();
    private MessageBundle translator;
    
    /**
     * PathNameDialog-Konstruktor.
     * 
     * @param label Fenstertitel
     * @param message Nachricht im Dialog
     * @param initialName Vorbelegter Wert für Namensfeld
     * @param initialPath Wird dem vorbelegten Namen im Namensfeld vorangestellt
     * @param item Text des Labels neben dem Namensfeld
     * @param translator Übersetzungen für die Oberfläche
     * @param validator Prüft den eingegebenen Wert
     */
    public PathNameDialog(String label, String message, String initialName, String initialPath, String item, MessageBundle translator, Validator validator) {
        // Passes null as initial value because this dialog fills its own name field; the fields
        // used below were created by buildContent during the super call.
        super(label, message, null, validator);
        this.translator=translator;
        titleLabel.setText(message);
        pathLabel.setText(item);
        // Path and name are simply concatenated, so initialPath must end with its own separator; a
        // null argument appears as the text "null".
        nameField.setText(initialPath + initialName);
    }

    /**
     * Mithilfe dieser Methode wird im {@link EditDialog} ein Map-Objekt sowie der ausgewählte Pfad zurückgegeben, und zwar mit den korrespondierenden Keys &quot;name&quot; und &quot;path&quot;.  
     * 
     * @see com.inet.remote.gui.modules.repositorybrowser.manage.EditDialog#getValue()
     */
    @Override
    protected Object getValue() {
        // The same map instance is reused and overwritten on every call, so a caller keeping an
        // earlier result sees later values.
        values.put("path",directoryTree.getSelectedPath());
        values.put("name",nameField.getText().trim());
        return values;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildContent(ContentPane content) {
        
        SplitPane top=new SplitPane(5, new Extent(30));
        SplitPane bottom=new SplitPane(5, new Extent(30));
        SplitPane bottomLeftTop=new SplitPane(3, new Extent(120));
        
        titleLabel=new LabelEx ();
        titleLabel.setIntepretNewlines(true);
        pathLabel=new LabelEx ();
        nameField=new TextFieldEx();
        nameField.setWidth(new Extent(98, Extent.PERCENT));

        // translator is still null here, because buildContent runs inside the superclass
        // constructor before this class's constructor assigns it.
        directoryTree = new DirectoryTree(null,false,translator);
        
        bottomLeftTop.add(pathLabel);
        bottomLeftTop.add(nameField);
        top.add(bottomLeftTop);
        bottom.add(titleLabel);
        bottom.add(directoryTree.getComponent());
        directoryTree.setSelectionMode(2);
        top.add(bottom);

        content.add(top);
    }
    @Override
    protected Extent getDefaultHeight(){
        return new Extent(400, Extent.PX);
    }
    
      /**
     * Mithilfe dieser Methode wird der oberste Knoten festgelegt. Man kann also den Pfad auf einen bestimmten Teilpfad festlegen.
     * 
     * @param folder Neues Basisverzeichnis
     */
    public void setFolder(RepositoryFolder folder){
        // Passing the same folder twice makes it both the tree root and the selected folder.
        directoryTree.setRootFolder(folder,folder);
    }
}
