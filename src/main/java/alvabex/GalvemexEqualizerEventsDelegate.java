/*
 * Forwards equalizer events to a managed handler: onLevelChanged carries an EqualizerInfoKT and
 * onRangeChanged carries an EqualizerRangeInfoKT. Each method calls its native counterpart with
 * the argument unchanged. The static block registers both native methods before the first call can
 * reach them, and the constructor then links this object to its managed peer.
 */
package alvabex;

public class GalvemexEqualizerEventsDelegate
	implements
		mono.android.IGCUserPeer,
		com.brataza.hab.galvemex.service.delegates.IEqualizerEventsDelegateKT,
		com.brataza.hab.galvemex.service.core.IEventsDelegateKT
{
	/**
	 * Each entry has a fourth field naming the interface invoker type whose handler getter is
	 * used, because these methods come from an implemented interface.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onLevelChanged:(Lcom/brataza/hab/galvemex/service/models/EqualizerInfoKT;)V:GetOnLevelChanged_Lcom_brataza_hab_galvemex_service_models_EqualizerInfoKT_Handler:Com.Brataza.Hab.Galvemex.Service.Delegates.IEqualizerEventsDelegateKTInvoker, Brataza.HAB.Galvemex\n" +
			"n_onRangeChanged:(Lcom/brataza/hab/galvemex/service/models/EqualizerRangeInfoKT;)V:GetOnRangeChanged_Lcom_brataza_hab_galvemex_service_models_EqualizerRangeInfoKT_Handler:Com.Brataza.Hab.Galvemex.Service.Delegates.IEqualizerEventsDelegateKTInvoker, Brataza.HAB.Galvemex\n" +
			"";
		mono.android.Runtime.register ("Brataza.HAB.Galvemex.GalvemexEqualizerEventsDelegate, Brataza.HAB.Galvemex", GalvemexEqualizerEventsDelegate.class, __md_methods);
	}


	public GalvemexEqualizerEventsDelegate ()
	{
		super ();
		if (getClass () == GalvemexEqualizerEventsDelegate.class)
			mono.android.TypeManager.Activate ("Brataza.HAB.Galvemex.GalvemexEqualizerEventsDelegate, Brataza.HAB.Galvemex", "", this, new java.lang.Object[] {  });
	}


	public void onLevelChanged (com.brataza.hab.galvemex.service.models.EqualizerInfoKT p0)
	{
		n_onLevelChanged (p0);
	}

	private native void n_onLevelChanged (com.brataza.hab.galvemex.service.models.EqualizerInfoKT p0);


	public void onRangeChanged (com.brataza.hab.galvemex.service.models.EqualizerRangeInfoKT p0)
	{
		n_onRangeChanged (p0);
	}

	private native void n_onRangeChanged (com.brataza.hab.galvemex.service.models.EqualizerRangeInfoKT p0);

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
