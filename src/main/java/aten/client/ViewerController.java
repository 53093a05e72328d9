package aten.client;

/**
 * Hook run before a port is attached to a TV-wall cell. The in-process viewer needs no
 * preparation, so prepareView has nothing to do.
 */
public class ViewerController
{
	private static ViewerController instance = null;

	public static synchronized ViewerController getInstance()
	{
		if (instance == null)
			instance = new ViewerController();
		return instance;
	}

	public void prepareView()
	{
	}
}
