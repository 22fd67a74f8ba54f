/*
 * Lazily created singleton of RemoteComponentSelection that reports Running as its app library
 * name and runs with debug off; ManagerInitializer calls init(context) on it.
 */
package com.nortedex.running.managers;

import com.nortedex.remotecomponent.RemoteComponentSelection;

public class LocalRemoteComponentSelection extends RemoteComponentSelection
{
	private static LocalRemoteComponentSelection instance;
	
	private LocalRemoteComponentSelection() 
	{
		super();
	}
	
	public static RemoteComponentSelection getInstance()
	{
		if ( instance == null )
		{
			instance = new LocalRemoteComponentSelection();
		}
		return instance;
	}
	
	@Override
	protected String getAppLibraryName() { return "Running"; }
	
	@Override
	protected boolean debug() { return false; }

	
}
