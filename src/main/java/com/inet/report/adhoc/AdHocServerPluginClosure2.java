/*
 * Registers the ad hoc web GUI with the server plugin manager when the plugin runs this closure.
 * It registers the GUI module, the servlet, the upload cache's session listener and the icon
 * service. When the Freedesigner is enabled it also registers its WebSocket event handlers and
 * JavaScript modules. It then builds combined script, stylesheet and HTML bundles and registers
 * each under "remotegui". It finishes with the configuration pages and the configuration structure
 * provider. The manager field is the only state, and every registration passes through it in the
 * order written.
 */
package com.inet.report.adhoc;

import com.inet.config.structure.model.ConfigPage;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.file.JavaScriptModule;
import com.inet.http.PluginServlet;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.dataview.file.UploadedFileCache;
import com.inet.report.adhoc.structure.AdHocConfigPage;
import com.inet.report.adhoc.structure.AdHocConfigStructure;
import com.inet.report.adhoc.structure.AdHocSettingsConfigPage;
import com.inet.report.adhoc.structure.AdHocTemplatesConfigPage;
import com.inet.report.adhoc.structure.AdHocThemesConfigPage;
import com.inet.report.adhoc.webgui.AdHocModule;
import com.inet.report.adhoc.webgui.AdHocServlet;
import com.inet.report.adhoc.webgui.handler.IconHandler;
import com.inet.report.adhoc.webgui.handler.freedesign.FreedesignCopyEvent;
import com.inet.report.adhoc.webgui.handler.freedesign.FreedesignCreateElementEvent;
import com.inet.report.adhoc.webgui.handler.freedesign.FreedesignCreateSectionEvent;
import com.inet.report.adhoc.webgui.handler.freedesign.FreedesignDeleteEvent;
import com.inet.report.adhoc.webgui.handler.freedesign.FreedesignGeometryChangeEvent;
import com.inet.report.adhoc.webgui.handler.freedesign.FreedesignPageLayoutEvent;
import com.inet.report.adhoc.webgui.handler.freedesign.FreedesignPasteEvent;
import com.inet.report.adhoc.webgui.handler.freedesign.FreedesignPropertyChangeEvent;
import com.inet.report.adhoc.webgui.handler.freedesign.FreedesignRedoEvent;
import com.inet.report.adhoc.webgui.handler.freedesign.FreedesignSelectionChangeEvent;
import com.inet.report.adhoc.webgui.handler.freedesign.FreedesignTextContentChangeEvent;
import com.inet.report.adhoc.webgui.handler.freedesign.FreedesignUndoEvent;
import com.inet.report.adhoc.webgui.handler.freedesign.FreedesignZOrderEvent;

import jakarta.servlet.http.HttpSessionListener;

/**
 * Registers the web gui, the Freedesigner handlers, the combined script, style and html files and the configuration pages.
 */
class AdHocServerPluginClosure2 extends Executable {
	/**
	 * Set once in the constructor and used by every registration in execute(); if it is null,
	 * execute() throws a NullPointerException at its first register call, before anything is
	 * registered.
	 */
	final ServerPluginManager manager;

	/**
	 * Only the manager is kept; the plugin argument is not stored, so execute() reaches
	 * plugin-level settings only through static members of AdHocServerPlugin.
	 */
	AdHocServerPluginClosure2( AdHocServerPlugin plugin, ServerPluginManager manager) {
		this.manager = manager;
	}

	/**
	 * Performs all registrations in one pass. The Freedesigner flag is queried separately at each
	 * optional block (handlers, modules, two script entries and one HTML page), so a new
	 * Freedesigner resource needs its own check with the same condition.
	 */
	@Override
	public void execute() {
		// register the web gui module
		manager.register( IModule.class, new AdHocModule() );
		// register the servlet
		manager.register( PluginServlet.class, new AdHocServlet() );
		// Registers a shared static listener from UploadedFileCache instead of a new instance. It
		// goes under the Jakarta HttpSessionListener type, the interface through which session
		// creation and destruction are reported.
		manager.register( HttpSessionListener.class, UploadedFileCache.sessionListener);
		// register the icon handler
		manager.register( ServiceMethod.class, new IconHandler() );
		// register Freedesigner WebSocket event handlers (only when not disabled)
		if( !AdHocServerPlugin.isFreedesignerDisabled() )
		{
			// Thirteen separate handler instances are registered under the same WebSocketEvent
			// key. Each covers one editing action: create element or section, copy, delete,
			// geometry, page layout, paste, property, text content, undo, redo, selection and
			// z-order. None of them exist when the Freedesigner is disabled.
			manager.register( WebSocketEvent.class, new FreedesignCreateElementEvent());
			manager.register( WebSocketEvent.class, new FreedesignCreateSectionEvent());
			manager.register( WebSocketEvent.class, new FreedesignCopyEvent());
			manager.register( WebSocketEvent.class, new FreedesignDeleteEvent());
			manager.register( WebSocketEvent.class, new FreedesignGeometryChangeEvent());
			manager.register( WebSocketEvent.class, new FreedesignPageLayoutEvent());
			manager.register( WebSocketEvent.class, new FreedesignPasteEvent());
			manager.register( WebSocketEvent.class, new FreedesignPropertyChangeEvent());
			manager.register( WebSocketEvent.class, new FreedesignTextContentChangeEvent());
			manager.register( WebSocketEvent.class, new FreedesignUndoEvent());
			manager.register( WebSocketEvent.class, new FreedesignRedoEvent());
			manager.register( WebSocketEvent.class, new FreedesignSelectionChangeEvent());
			manager.register( WebSocketEvent.class, new FreedesignZOrderEvent());
		}

		// add the JS modules and CSS files.
		Class<?> clazz = getClass();
		if( !AdHocServerPlugin.isFreedesignerDisabled() ) {
			// Each Freedesigner script is registered as its own module rather than being bundled.
			// The absolute resource path is passed together with clazz, the runtime class of this
			// object, which serves as the anchor for loading it.
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-ruler-corner.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-ruler.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-tree.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-toolbar.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-picture-picker.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-page-layout.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-element-id.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-report-root.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-editor-geometry.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-editor-dom.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-multi-section-geometry.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-grid-renderer.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-drag-selection.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-element-create.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-field-drop.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-element-drag.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-element-resize.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-section-resize.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-section-ruler.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-page-renderer.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-text-toolbar.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-text-editor.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-object.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-object-line.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-object-page.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-object-section.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-object-subreport.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-object-crosstab.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-editorpage.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-properties.js" );
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/freedesign-contextmenu.js" );
			// This script sits in the freedesign folder without the freedesign- prefix, but it is
			// still registered only while the Freedesigner is enabled.
			JavaScriptModule.registerJavaScriptModule( manager, clazz, "/com/inet/report/adhoc/webgui/js/freedesign/ui-formula-button.js" );
		}
		// Builds the main client script bundle, served as UTF-8 JavaScript. It contains 28 files
		// when the Freedesigner is enabled and 26 when it is disabled, followed by the client
		// messages added below. The add calls are the only ordering this code expresses, so place
		// new entries deliberately.
		CombinedFile cf = new CombinedFile( "application/x-javascript; charset=utf-8" );
		cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhocmodel.js" );
		cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhocfactory.js" );
		cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoccontroller.js" );
		cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.ai.panel.js" );
		cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.toolbar.js" );
		cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportview.js" );
		if( !AdHocServerPlugin.isFreedesignerDisabled() ) {
			// Inserted between the report view and the page header toolbar only when the
			// Freedesigner is enabled, so the entries after it keep their relative order either
			// way.
			cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.freereportview.js" );
		}
		cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.pageheadertoolbar.js" );
		cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportcomponentview.js" );
		cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.chartresizeobserver.js" );
		cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.openfiledropzone.js" );
		cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.componentresizeobserver.js" );
		
		// The report properties area is always present. The Freedesigner settings area added just
		// below depends on the flag and sits between it and the page layout script.
		cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportpropertiesarea.js" );
		if( !AdHocServerPlugin.isFreedesignerDisabled() ) {
			cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.freedesignsettingsarea.js" );
		}
		cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.pagelayout.js" );
		
		// The report property script comes first, followed by the print converter and the renderer
		// scripts. The main bundle uses the source renderer, while the configuration bundle below
		// uses templatesource and access instead.
		cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.js" );
		cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.printconverter.js" );
		cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.source.js" );
		cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.columns.js" );
		cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.image.select.js" );
		cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.text.js" );
		cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.boolean.js" );
		cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.filter.js" );
		cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.select.js" );
		cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.color.js" );
		cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.colorscheme.js" );
		cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.logo.js" );
		cf.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.slider.js" );
		// Appends the CLIENT_MSG messages to the script bundle. The configuration script bundle
		// adds the same messages, so both client bundles carry them.
		cf.addMessages( AdHocServerPlugin.CLIENT_MSG );
		// Registered under "remotegui" as adhoc.js with the value 200. The other descriptions in
		// this method use 108 to 116, and configAppExtras.js uses the constructor without a
		// number.
		manager.register( CombinedFileDescription.class,
				new CombinedFileDescription( "remotegui", 200, "adhoc.js", cf ) );

		// The default theme stylesheet combines two ad hoc stylesheets with one from the dashboard
		// package. A change to the dashboard CSS path must therefore be mirrored here.
		CombinedFile css = new CombinedFile( "text/css" );
		css.add( clazz, "/com/inet/report/adhoc/webgui/css/adhoc.css" );
		css.add( clazz, "/com/inet/report/adhoc/webgui/css/adhoc-sprites.css" );
		css.add( clazz, "/com/inet/report/adhoc/server/dashboard/css/adhoc-dashboard.css" );
		manager.register( CombinedFileDescription.class,
				new CombinedFileDescription( "remotegui", 108, "defaulttheme.css", css ) );

		CombinedFile start = new CombinedFile( "text/html; charset=utf-8" );
		start.add( clazz, "/com/inet/report/adhoc/webgui/html/adhoc.start.html" );
		// The start page is a single-file bundle registered with the value 109.
		manager.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 109, "adhoc.start.html", start ) );

		// add the AI report html to the file list.
		CombinedFile ai = new CombinedFile( "text/html; charset=utf-8" );
		ai.add( clazz, "/com/inet/report/adhoc/webgui/html/adhoc.ai.html" );
		// The AI page uses the value 116, which is the highest of the numbered HTML descriptions
		// even though it is registered before most of them.
		manager.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 116, "adhoc.ai.html", ai ) );

		// add the report design html to the file list.
		CombinedFile report = new CombinedFile( "text/html; charset=utf-8" );
		report.add( clazz, "/com/inet/report/adhoc/webgui/html/adhoc.reportdesign.html" );
		// The report design page, the free report view and the page layout page all register with
		// the same value, 110.
		manager.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 110, "adhoc.reportdesign.html", report ) );

		// add the freereport view html to the file list.
		if( !AdHocServerPlugin.isFreedesignerDisabled() ) {
			CombinedFile freereport = new CombinedFile( "text/html; charset=utf-8" );
			freereport.add( clazz, "/com/inet/report/adhoc/webgui/html/adhoc.freereportview.html" );
			// Created and registered only when the Freedesigner is enabled, so
			// adhoc.freereportview.html is not registered at all when it is disabled.
			manager.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 110, "adhoc.freereportview.html", freereport ) );
		}

		// add the pagelayout html to the file list.
		CombinedFile pageLayout = new CombinedFile( "text/html; charset=utf-8" );
		pageLayout.add( clazz, "/com/inet/report/adhoc/webgui/html/adhoc.pagelayout.html" );
		// The page layout HTML is registered whether or not the Freedesigner is enabled. This
		// matches adhoc.pagelayout.js, which is always part of the main bundle.
		manager.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 110, "adhoc.pagelayout.html", pageLayout ) );

		// add the configuration html to the file list.
		CombinedFile configuration = new CombinedFile( "text/html; charset=utf-8" );
		configuration.add( clazz, "/com/inet/report/adhoc/webgui/configuration/configuration.adhoc.html" );
		// The configuration HTML pages run from 111 to 115 in the order they are added here: main,
		// templates, templates edit, themes, themes edit.
		manager.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 111, "configuration.adhoc.html", configuration ) );

		// add the templates html to the file list.
		CombinedFile templates = new CombinedFile( "text/html; charset=utf-8" );
		templates.add( clazz, "/com/inet/report/adhoc/webgui/configuration/templates/configuration.adhoc.templates.html" );
		// The templates overview and its edit page are separate bundles, so each resolves to its
		// own file name.
		manager.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 112, "configuration.adhoc.templates.html", templates ) );

		// add the templates edit html to the file list.
		CombinedFile templatesEdit = new CombinedFile( "text/html; charset=utf-8" );
		templatesEdit.add( clazz, "/com/inet/report/adhoc/webgui/configuration/templates/configuration.adhoc.templates.edit.html" );
		manager.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 113, "configuration.adhoc.templates.edit.html", templatesEdit ) );

		// add the themes html to the file list.
		CombinedFile themes = new CombinedFile( "text/html; charset=utf-8" );
		themes.add( clazz, "/com/inet/report/adhoc/webgui/configuration/themes/configuration.adhoc.themes.html" );
		// The themes pages follow the same overview and edit pattern as the templates pages, with
		// consecutive values 114 and 115.
		manager.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 114, "configuration.adhoc.themes.html", themes ) );

		// add the themes edit html to the file list.
		CombinedFile themesEdit = new CombinedFile( "text/html; charset=utf-8" );
		themesEdit.add( clazz, "/com/inet/report/adhoc/webgui/configuration/themes/configuration.adhoc.themes.edit.html" );
		manager.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 115, "configuration.adhoc.themes.edit.html", themesEdit ) );

		// combine the config script
		CombinedFile configJS = new CombinedFile( "application/x-javascript; charset=utf-8" );
		// Builds the configuration script bundle. It starts with the four template and theme
		// scripts and then repeats shared files from the main bundle: the model, factory, chart
		// resize observer, report property and most renderers. A change to any shared file
		// therefore reaches both bundles. It omits the print converter and the source renderer,
		// and adds the templatesource and access renderers.
		configJS.add( clazz, "/com/inet/report/adhoc/webgui/configuration/templates/configuration.adhoc.templates.js" );
		configJS.add( clazz, "/com/inet/report/adhoc/webgui/configuration/templates/configuration.adhoc.templates.edit.js" );
		configJS.add( clazz, "/com/inet/report/adhoc/webgui/configuration/themes/configuration.adhoc.themes.js" );
		configJS.add( clazz, "/com/inet/report/adhoc/webgui/configuration/themes/configuration.adhoc.themes.edit.js" );
		configJS.add( clazz, "/com/inet/report/adhoc/webgui/js/adhocmodel.js" );
		configJS.add( clazz, "/com/inet/report/adhoc/webgui/js/adhocfactory.js" );
		configJS.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.chartresizeobserver.js" );
		configJS.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.js" );
		// The templatesource renderer takes the place in this bundle of the source renderer used
		// in adhoc.js.
		configJS.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.templatesource.js" );
		configJS.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.columns.js" );
		configJS.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.image.select.js" );
		configJS.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.text.js" );
		configJS.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.boolean.js" );
		configJS.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.filter.js" );
		// The access renderer appears only in this configuration bundle and not in the main script
		// bundle.
		configJS.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.access.js" );
		configJS.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.select.js" );
		configJS.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.color.js" );
		configJS.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.colorscheme.js" );
		configJS.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.logo.js" );
		configJS.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.slider.js" );
		configJS.addMessages( AdHocServerPlugin.CLIENT_MSG );
		// Registered as configAppExtras.js using the constructor without the numeric argument,
		// unlike every other CombinedFileDescription in this method.
		manager.register( CombinedFileDescription.class,
				new CombinedFileDescription( "remotegui", "configAppExtras.js", configJS ) );
		
		// Registers four configuration pages: general, settings, templates and themes. The last
		// two correspond to the template and theme HTML and scripts registered above.
		manager.register( ConfigPage.class, new AdHocConfigPage() );
		manager.register( ConfigPage.class, new AdHocSettingsConfigPage() );
		manager.register( ConfigPage.class, new AdHocTemplatesConfigPage() );
		manager.register( ConfigPage.class, new AdHocThemesConfigPage() );
		
		// The structure provider is registered last, after the configuration pages it is grouped
		// with, and completes the configuration side of the registrations.
		manager.register( ConfigStructureProvider.class, new AdHocConfigStructure() );
	}
}
