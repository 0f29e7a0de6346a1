/*
 * Receives directionality change events and passes each DirectionalityInfoKT unchanged to a
 * managed handler through the native n_onDirectionalityChanged. The class implements both the
 * specific delegate interface and the shared IEventsDelegateKT, so it satisfies both interface
 * types.
 */
package alvabex;

public class GalvemexDirectionalityEventsDelegate
	implements
		mono.android.IGCUserPeer,
		com.brataza.hab.galvemex.service.delegates.IDirectionalityEventsDelegateKT,
		com.brataza.hab.galvemex.service.core.IEventsDelegateKT
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onDirectionalityChanged:(Lcom/brataza/hab/galvemex/service/models/DirectionalityInfoKT;)V:GetOnDirectionalityChanged_Lcom_brataza_hab_galvemex_service_models_DirectionalityInfoKT_Handler:Com.Brataza.Hab.Galvemex.Service.Delegates.IDirectionalityEventsDelegateKTInvoker, Brataza.HAB.Galvemex\n" +
			"";
		mono.android.Runtime.register ("Brataza.HAB.Galvemex.GalvemexDirectionalityEventsDelegate, Brataza.HAB.Galvemex", GalvemexDirectionalityEventsDelegate.class, __md_methods);
	}


	public GalvemexDirectionalityEventsDelegate ()
	{
		super ();
		if (getClass () == GalvemexDirectionalityEventsDelegate.class)
			mono.android.TypeManager.Activate ("Brataza.HAB.Galvemex.GalvemexDirectionalityEventsDelegate, Brataza.HAB.Galvemex", "", this, new java.lang.Object[] {  });
	}


	public void onDirectionalityChanged (com.brataza.hab.galvemex.service.models.DirectionalityInfoKT p0)
	{
		n_onDirectionalityChanged (p0);
	}

	private native void n_onDirectionalityChanged (com.brataza.hab.galvemex.service.models.DirectionalityInfoKT p0);

	/**
	 * Holds the objects passed to monodroidAddReference so they stay strongly reachable from this
	 * Java object until monodroidClearReferences empties the list. The list is created lazily: it
	 * stays null until the first add, and clearing before then does nothing.
	 */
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
