/*
 * Shows a modal window with a calendar and OK and Cancel buttons for choosing a date. Each call to
 * show builds a new window, resets the result to 0 and adds the window to the active application's
 * default window. OK sets result to 1 and Cancel to 0, and both close the window through userClose
 * so the listener passed to show is told. That listener can then read getResult and getDate;
 * closing the window any other way leaves the result at 0.
 */
package com.inet.remote.gui.echo2;

import com.inet.remote.gui.i18n.MessageBundle;

import java.util.Date;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.extras.app.CalendarSelect;
import nextapp.echo2.webcontainer.ContainerContext;

public class CalendarPopup {

	private int result = 0;
	
	private WindowPane window;
	
	private Date date = null;
	
	private CalendarSelect calendar;
	
	/**
	 * Built when the object is created, so construction needs an active ApplicationInstance.
	 */
	private MessageBundle messages = 
		new MessageBundle( ApplicationInstance.getActive().getLocale(), "com.inet.remote.gui.i18n.LanguageResources");
	
	
	
	
	public void show(Date cdate, WindowPaneListener wpl){
		
		date = cdate;
		result = 0;
		
		buildWindow();
		
		if( wpl != null)
			window.addWindowPaneListener( wpl );
		
		 ApplicationInstance.getActive().getDefaultWindow().getContent().add( window );
	}
	
	
	
	private void buildWindow(){
		
		window = new WindowPane( messages.getText("gui.label.date"), new Extent(250), new Extent(270) );
		window.setModal(true);
        window.setResizable(false);
        window.setDefaultCloseOperation( 2 );
		
        Grid grid = new Grid(1);
        grid.setInsets( new Insets(10) );
        grid.setWidth( new Extent(100,Extent.PERCENT));
        grid.setHeight( new Extent(100,Extent.PERCENT) );
        
        calendar = new CalendarSelect();
        // With no date given, the calendar opens on the current time.
        if (date == null) {
           calendar.setDate(new Date(System.currentTimeMillis()));
        } else {
           calendar.setDate( date );
        }
        grid.add( calendar );
        
        
        Row row = new Row();
        
        row.setAlignment( Alignment.ALIGN_RIGHT );
        row.setCellSpacing( new Extent(10) );
        row.setInsets( new Insets(0) );
        
        Button ok = new Button( messages.getText("gui.label.ok") );
        ok.addActionListener( new ActionListener(){
        	public void actionPerformed(ActionEvent e) {
        		result = 1;
        		window.userClose();
        	}
        });
        Button cancel = new Button( messages.getText("gui.label.cancel") );
        cancel.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e) {
        		result = 0;
        		window.userClose();
        	}
        });
        
        // Button order follows the client platform: OK first on Windows, Cancel first elsewhere
        ContainerContext cc = (ContainerContext)ApplicationInstance.getActive().getContextProperty(ContainerContext.CONTEXT_PROPERTY_NAME);
        // The check is case-insensitive on the platform's prefix: "Win32" lowers to "win32" and
        // matches, "MacIntel" does not.
        if( cc.getClientProperties().getString("navigatorPlatform").toLowerCase().startsWith("win")) {
	        row.add(ok);
	        row.add(cancel);
	    }
        else {
	        row.add(cancel);
	        row.add(ok);
	    }
        
        grid.add( row );
        window.add( grid ); 
	}
	
	
	public int getResult(){
		return result;
	}
	
	/**
	 * Returns whatever the calendar shows, even after Cancel. show must have run first, since
	 * calendar is only created there.
	 */
	public Date getDate(){
		return calendar.getDate();
	}
	

}
