/*
 * Collects the component settings of every AdHocRendererFactory registered with the plugin manager
 * for a complexity level chosen by the client. Each factory is asked for its settings at that
 * level, and the results are returned together in one response in the order the plugin manager
 * yields the factories.
 */
package com.inet.report.adhoc.webgui.handler;

import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.webgui.controls.ComponentComplexity;
import com.inet.report.adhoc.webgui.handler.data.UpdateComponentSettingsRequest;
import com.inet.report.adhoc.webgui.handler.data.UpdateComponentSettingsResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Gets the settings needed to adapt a component to the given complexity
 *
 */
public class UpdateComponentSettingsMethod
	extends ServiceMethod<UpdateComponentSettingsRequest, UpdateComponentSettingsResponse>
{

	/**
	 * @param req the http-request
	 * @param resp the http-response
	 * @param parameters an UpdateComponentSettingsRequest object with the complexity
	 * @return a UpdateComponentSettingsResponse object with new settings of all existing components
	 */
	public UpdateComponentSettingsResponse updateComponentSettings( @Nonnull HttpServletRequest req,
	                                                                @Nonnull HttpServletResponse resp,
	                                                                UpdateComponentSettingsRequest parameters )
		throws IOException
	{
		ComponentComplexity mode = parameters.getComplexity();
		// Left untyped, so it takes whatever each factory returns; with no registered factories
		// the response holds an empty list.
		List settings = new ArrayList<>();

		for( AdHocRendererFactory factory : ServerPluginManager.getInstance().get( AdHocRendererFactory.class ) )
		{
			// One element per factory, so a factory that returns null still adds a null element.
			settings.add( factory.getComponentSettings( mode ) );
		}

		return new UpdateComponentSettingsResponse( settings );
	}

	@Override
	public String getMethodName()
	{
		return "adhoc.updatecomponentsettings";
	}

	@Override
	public short getMethodType()
	{
		return 1;
	}

	@Override
	public UpdateComponentSettingsResponse invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
	                                               UpdateComponentSettingsRequest parameters ) throws IOException
	{
		return updateComponentSettings( req, resp, parameters );
	}
}
