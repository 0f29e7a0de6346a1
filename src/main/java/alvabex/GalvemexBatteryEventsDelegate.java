/*
 * Passes battery change notifications to a managed peer. The static block registers the type under
 * its managed name with one native method, and onBatteryChanged forwards its argument unchanged.
 */
package alvabex;

public class GalvemexBatteryEventsDelegate
	implements
		mono.android.IGCUserPeer,
		com.brataza.hab.galvemex.service.delegates.IBatteryEventsDelegateKT,
		com.brataza.hab.galvemex.service.core.IEventsDelegateKT
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onBatteryChanged:(Lcom/brataza/hab/galvemex/service/models/BatteryInfoKT;)V:GetOnBatteryChanged_Lcom_brataza_hab_galvemex_service_models_BatteryInfoKT_Handler:Com.Brataza.Hab.Galvemex.Service.Delegates.IBatteryEventsDelegateKTInvoker, Brataza.HAB.Galvemex\n" +
			"";
		mono.android.Runtime.register ("Brataza.HAB.Galvemex.GalvemexBatteryEventsDelegate, Brataza.HAB.Galvemex", GalvemexBatteryEventsDelegate.class, __md_methods);
	}


	public GalvemexBatteryEventsDelegate ()
	{
		super ();
		// Activation with an empty constructor signature and an empty argument array asks the
		// runtime for the managed type's parameterless constructor; subclasses skip this step.
		if (getClass () == GalvemexBatteryEventsDelegate.class)
			mono.android.TypeManager.Activate ("Brataza.HAB.Galvemex.GalvemexBatteryEventsDelegate, Brataza.HAB.Galvemex", "", this, new java.lang.Object[] {  });
	}


	public void onBatteryChanged (com.brataza.hab.galvemex.service.models.BatteryInfoKT p0)
	{
		n_onBatteryChanged (p0);
	}

	private native void n_onBatteryChanged (com.brataza.hab.galvemex.service.models.BatteryInfoKT p0);

	/**
	 * Holding objects here keeps them reachable from Java while the managed peer depends on them.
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
