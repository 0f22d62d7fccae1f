package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.remote.gui.echo2.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;

import echopointng.LabelEx;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.webcontainer.ContainerContext;

/**
 * Diese Klasse bietet generische Dialogfenster an, in welche Eingaben oder Auswahlen vorgenommen werden können.  
 */
public class EditDialog {

    private final String message;
    private final String initialValue;
    private ActionListener okListener;
    private WindowPane window;
    private TextField textField;
    /**
     * 
     * EditDialog-Konstruktor
     * 
     * @param label Titel des Dialogfensters.
     * @param newText Nachricht, die über der Auswahl anzeigt wird.
     * @param initialValue (optional) Ein Default-Ausgangswert, der entweder per Eingabe überschrieben oder gespeichert werden kann.
     * @param validator (optional) Prüft den Wert beim Klick auf OK
     */
    public EditDialog(String label, String newText, String initialValue, final Validator validator) {
        this.message=newText;
        this.initialValue=initialValue;
        // Needs an active ApplicationInstance; constructing the dialog outside a request thread
        // fails here.
        final MessageBundle translator=new MessageBundle((ApplicationInstance.getActive()).getLocale(),"com.inet.remote.gui.i18n.LanguageResources");
        // getDefaultWidth and getDefaultHeight are overridable and called from the constructor, so
        // overrides must not depend on subclass fields.
        window=new WindowPane(label,getDefaultWidth(),getDefaultHeight());
        window.setModal(true);
        window.setResizable(true);
        window.setDefaultCloseOperation(WindowPane.DISPOSE_ON_CLOSE);
        window.setInsets(new Insets(10));        
        SplitPane splitpane=new SplitPane(6, new Extent(30));
        Row bottomRow = new Row();
        bottomRow.setAlignment(Alignment.ALIGN_CENTER);
        bottomRow.setCellSpacing(new Extent(5));
        splitpane.add(bottomRow);
        
        Button okButton=new Button(translator.getText("gui.label.ok"));
        okListener=new ActionListener(){
            public void actionPerformed(ActionEvent e){
                // The value is taken and checked on every OK click; if the validator returns a
                // message the dialog stays open and shows it.
                Object newValue=EditDialog.this.getValue();
                if (validator!=null){
                    String error = validator.validate(newValue);
                    if (error!=null){
                        new MessageDialog(translator.getText("gui.label.error"),error,0,500,null);
                        return;
                    }
                }
                EditDialog.this.window.userClose();
            }            
        };
        okButton.addActionListener(okListener);
        Button cancelButton=new Button(translator.getText("gui.label.cancel"));
        cancelButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                EditDialog.this.window.userClose();
            }            
        });
        
        // On Windows clients OK comes before Cancel, on all other platforms after it. Throws if
        // the client sends no "navigatorPlatform" property.
        if (((ContainerContext)ApplicationInstance.getActive().getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME )).getClientProperties().getString("navigatorPlatform").toLowerCase().startsWith("win")){
            bottomRow.add(okButton);
            bottomRow.add(cancelButton);
        }else{
            bottomRow.add(cancelButton);
            bottomRow.add(okButton);
        }
        
        
        ContentPane contentPane=new ContentPane();
        contentPane.setInsets(new Insets(10));
        // Subclass hook called from this constructor: subclass fields are not initialized yet, and
        // okListener must already exist because the default content registers it on the text
        // field.
        buildContent(contentPane);
        splitpane.add(contentPane);
        window.add(splitpane);

        ApplicationInstance app = ApplicationInstance.getActive();
        app.getDefaultWindow().getContent().add(window);
        // textField stays null when a subclass replaces buildContent, so no component is focused
        // then.
        app.setFocusedComponent(textField);
        window.setVisible(true);
    }
    
    protected Extent getDefaultHeight(){
        return new Extent(200);
    }
    
    protected Extent getDefaultWidth(){
        return new Extent(450);
    }

    /**
     * Mithilfe dieser Methode lässt sich der bearbeitete Wert gewinnen, z.&nbsp;B. der per Eingabe gewählte Text oder eine vorgenommene Datumsauswahl.
     * Um sicherzugehen, dass der gewonnene Wert gültig ist, kann die <code>getOKListener()</code>-Methode verwendet werden.
     * Diese gewährt Zugriff auf den OK-Button, wodurch sich der entsprechende Buttonclick überwachen lässt. In der implementierten <code>actionPerformed</code>-Methode können
     * dann die entsprechenden Vorkehrungen getroffen werden (z.&nbsp;B. eine automatische Fokussierung des fehlerhaften Eingabefeldes).
     * 
     * @return der eingegebene Text oder <code>null</code>, wenn er leer ist
     * @see com.inet.remote.gui.modules.repositorybrowser.manage.EditDialog#getOkListener()
     */
    protected Object getValue(){
        // Throws if buildContent was overridden without creating textField; such subclasses must
        // override this method too.
        String text=textField.getText();
        if (text.trim().length()>0)
            return text;
        else
            return null;
    }
    
    /**
     * Gibt den initialen Wert des Eingabefeldes zurück.
     * Damit dieser Wert gesetzt wird, muss er beim Erzeugen des Dialogs im {@link EditDialog#EditDialog(String, String, String, Validator) Konstruktor} übergeben werden.
     * 
     * @return Der initial gesetzte Wert des Eingabefelds (String)
     */
    protected String getInitialValue(){
        return initialValue;
    }
    
    /**
     * Baut den Inhalt des Dialogs auf: die Nachricht und darunter das Eingabefeld.
     * 
     * @param content Der Inhalt des Fensters.
     */
    protected void buildContent(ContentPane content){
        Grid grid = new Grid(1);
        grid.setWidth(new Extent(99, Extent.PERCENT));
        grid.setHeight(new Extent(99, Extent.PERCENT));
        LabelEx label2=new LabelEx (message);
        label2.setIntepretNewlines(true);
        grid.add(label2);
        textField=new TextField();
        if (initialValue!=null)
            textField.setText(initialValue);
        textField.setWidth(new Extent(99, Extent.PERCENT));
        // Pressing Enter in the field behaves like clicking OK, including validation.
        textField.addActionListener(okListener);
        grid.add(textField);

        content.add(grid);
    }
    
    /**
     * Gibt den internen ActionListener zurück. Über diesen kann überwacht werden, ob der Button angeklickt wurde. In der Implementation der {@link ActionListener#actionPerformed(ActionEvent)}-Methode sollte 
     * dann zuallererst ein Aufruf der {@link EditDialog#getValue()}-Methode absolviert werden, um den erzeugten Wert entgegenzunehmen.
     * 
     */
    public ActionListener getOkListener(){
        return okListener;
    }
    
    protected void setHeight(Extent newHeight){
        window.setHeight(newHeight);
    }
    
    public Extent getHeight(){
        return window.getHeight();
    }

    /**
     * Gibt das erzeugte Fensterobjekt zurück.
     * 
     * @return das Fensterobjekt
     */
    public WindowPane getWindow(){
        return window;
    }
}
