/*
 * Forwards connection progress updates, each carrying a progress state value, to a managed peer.
 * Unlike the other delegates in this package, it implements only the progress delegate interface
 * and not the general events interface.
 */
package alvabex;

public class GalvemexConnectionProgressDelegate
	implements
		mono.android.IGCUserPeer,
		com.brataza.hab.galvemex.delegates.IConnectionProgressDelegateKT
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onUpdate:(Lcom/brataza/hab/galvemex/enums/ConnectionProgressStateKT;)V:GetOnUpdate_Lcom_brataza_hab_galvemex_enums_ConnectionProgressStateKT_Handler:Com.Brataza.Hab.Galvemex.Delegates.IConnectionProgressDelegateKTInvoker, Brataza.HAB.Galvemex\n" +
			"";
		mono.android.Runtime.register ("Brataza.HAB.Galvemex.GalvemexConnectionProgressDelegate, Brataza.HAB.Galvemex", GalvemexConnectionProgressDelegate.class, __md_methods);
	}


	/**
	 * Runs after static registration, so the managed type is already known when the activation
	 * below runs.
	 */
	public GalvemexConnectionProgressDelegate ()
	{
		super ();
		if (getClass () == GalvemexConnectionProgressDelegate.class)
			mono.android.TypeManager.Activate ("Brataza.HAB.Galvemex.GalvemexConnectionProgressDelegate, Brataza.HAB.Galvemex", "", this, new java.lang.Object[] {  });
	}


	public void onUpdate (com.brataza.hab.galvemex.enums.ConnectionProgressStateKT state)
	{
		n_onUpdate (state);
	}

	private native void n_onUpdate (com.brataza.hab.galvemex.enums.ConnectionProgressStateKT state);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Called to drop the references this peer held; the list object itself is reused for later
	 * additions.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
