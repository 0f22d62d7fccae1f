package com.inet.viewer;

import java.awt.event.ActionEvent;

/**
 * Action representing the current viewing mode.
 * 
 * 
 */
@SuppressWarnings("serial")
class ViewModeAction extends ViewerAction
{

	/**
	 * Constructs an action to reflect the current viewing mode.
	 * 
	 * @param reportViewer
	 *            the target. Used for information like the current viewing mode.
	 * @param name
	 *            the future name of the toolbar item.
	 * @param caption
	 *            the future chaption of the toolbar item.
	 * @param smallIconPos
	 *            Position of the small icon in the action icon list.
	 * @param largeIconPos
	 *            Position of the large icon in the action icon list.
	 * @param actionType
	 *            The type of the action.
	 * @param pool
	 *            The action pool.
	 */
	ViewModeAction( ReportViewer reportViewer, String name, String caption, int smallIconPos, int largeIconPos,
	        int actionType, ActionPool pool )
	{
		super( reportViewer, name, caption, smallIconPos, largeIconPos, actionType, pool );

	}

	/**
	 * Performs the action. Sets a new viewing mode
	 * 
	 * @param event
	 *            the action event.
	 */
	public void actionPerformed( ActionEvent event )
	{
		if( reportView == null )
		{
			return;
		}

		switch( getActionType() )
		{
			case 9:
				reportView.setViewMode( 1 );
				break;
			case 10:
				reportView.setViewMode( 4 );
				break;
			case 11:
				reportView.setViewMode( 2 );
				break;
			case 12:
				reportView.setViewMode( 8 );
				break;
		}
	}

	@Override
	public void updateState()
	{
		if( reportView != null )
		{
			int totalPageCount = reportView.getTotalPages();
			if( ( (SwingReportView)reportView ).getLoadingStatus() == 0 )
			{
				setActionEnabled( false );
			}
			else
			{
				switch( getActionType() )
				{
					case 9:
						setActionEnabled( true );
						break;
					case 10:
					case 11:
					case 12:
						setActionEnabled( totalPageCount != Integer.MAX_VALUE && totalPageCount > 1 );
						break;
					default:
						break;
				}
			}
		}
	}
}
