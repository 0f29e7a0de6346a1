/*
 * Subclasses an app-events delegate so that connection-lost, connection-resumed and generic events
 * reach a managed peer. Each public method calls a matching native method with no arguments, and
 * the registration string lists all three so the runtime can bind them.
 */
package alvabex;

public class GalvemexAppEventsDelegateImpl
	extends com.brataza.hab.galvemex.delegates.AppEventDelegateKT
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// The three entries correspond one-to-one with the native methods below, in the same
		// order; each ()V signature means no arguments and a void result.
		__md_methods = 
			"n_onConnectionLost:()V:GetOnConnectionLostHandler\n" +
			"n_onConnectionResumed:()V:GetOnConnectionResumedHandler\n" +
			"n_onGenericEvent:()V:GetOnGenericEventHandler\n" +
			"";
		mono.android.Runtime.register ("Brataza.HAB.Galvemex.GalvemexAppEventsDelegateImpl, Brataza.HAB.Galvemex", GalvemexAppEventsDelegateImpl.class, __md_methods);
	}


	public GalvemexAppEventsDelegateImpl ()
	{
		super ();
		if (getClass () == GalvemexAppEventsDelegateImpl.class)
			mono.android.TypeManager.Activate ("Brataza.HAB.Galvemex.GalvemexAppEventsDelegateImpl, Brataza.HAB.Galvemex", "", this, new java.lang.Object[] {  });
	}


	public void onConnectionLost ()
	{
		n_onConnectionLost ();
	}

	private native void n_onConnectionLost ();


	public void onConnectionResumed ()
	{
		n_onConnectionResumed ();
	}

	private native void n_onConnectionResumed ();


	public void onGenericEvent ()
	{
		n_onGenericEvent ();
	}

	private native void n_onGenericEvent ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
