/*
 * Relays two kinds of cross-balance update, balance changes and range changes, to a managed peer.
 * Unlike the single-method delegates, it registers two native methods, and each public method
 * forwards its own model object to its matching native counterpart. Construction activates the
 * managed object only for this exact class.
 */
package alvabex;

public class GalvemexCrosBalanceEventsDelegate
	implements
		mono.android.IGCUserPeer,
		com.brataza.hab.galvemex.service.delegates.ICrosBalanceEventsDelegateKT,
		com.brataza.hab.galvemex.service.core.IEventsDelegateKT
{
/** @hide */
	public static final String __md_methods;
	static {
		// There are two newline-terminated entries, one per callback, and both name the same
		// invoker type because both methods belong to the one delegate interface.
		__md_methods = 
			"n_onBalanceChanged:(Lcom/brataza/hab/galvemex/service/models/CrosBalanceInfoKT;)V:GetOnBalanceChanged_Lcom_brataza_hab_galvemex_service_models_CrosBalanceInfoKT_Handler:Com.Brataza.Hab.Galvemex.Service.Delegates.ICrosBalanceEventsDelegateKTInvoker, Brataza.HAB.Galvemex\n" +
			"n_onRangeChanged:(Lcom/brataza/hab/galvemex/service/models/CrosBalanceRangeInfoKT;)V:GetOnRangeChanged_Lcom_brataza_hab_galvemex_service_models_CrosBalanceRangeInfoKT_Handler:Com.Brataza.Hab.Galvemex.Service.Delegates.ICrosBalanceEventsDelegateKTInvoker, Brataza.HAB.Galvemex\n" +
			"";
		mono.android.Runtime.register ("Brataza.HAB.Galvemex.GalvemexCrosBalanceEventsDelegate, Brataza.HAB.Galvemex", GalvemexCrosBalanceEventsDelegate.class, __md_methods);
	}


	public GalvemexCrosBalanceEventsDelegate ()
	{
		super ();
		if (getClass () == GalvemexCrosBalanceEventsDelegate.class)
			mono.android.TypeManager.Activate ("Brataza.HAB.Galvemex.GalvemexCrosBalanceEventsDelegate, Brataza.HAB.Galvemex", "", this, new java.lang.Object[] {  });
	}


	public void onBalanceChanged (com.brataza.hab.galvemex.service.models.CrosBalanceInfoKT info)
	{
		n_onBalanceChanged (info);
	}

	private native void n_onBalanceChanged (com.brataza.hab.galvemex.service.models.CrosBalanceInfoKT info);


	/**
	 * Range updates arrive as a separate model type from balance updates and go to a different
	 * managed handler.
	 */
	public void onRangeChanged (com.brataza.hab.galvemex.service.models.CrosBalanceRangeInfoKT rangeInfo)
	{
		n_onRangeChanged (rangeInfo);
	}

	private native void n_onRangeChanged (com.brataza.hab.galvemex.service.models.CrosBalanceRangeInfoKT rangeInfo);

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
