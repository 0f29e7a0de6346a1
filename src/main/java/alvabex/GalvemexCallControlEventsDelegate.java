/*
 * Delivers call-control state changes to a managed peer. The class is registered with the runtime
 * as it loads, the constructor activates the managed object, and onStateChanged hands its info
 * straight to the native n_onStateChanged, which the managed handler implements.
 */
package alvabex;

public class GalvemexCallControlEventsDelegate
	implements
		mono.android.IGCUserPeer,
		com.brataza.hab.galvemex.service.delegates.ICallControlEventsDelegateKT,
		com.brataza.hab.galvemex.service.core.IEventsDelegateKT
{
/** @hide */
	public static final String __md_methods;
	static {
		// The trailing invoker type names the managed wrapper used for the call-control delegate
		// interface when this handler is bound.
		__md_methods = 
			"n_onStateChanged:(Lcom/brataza/hab/galvemex/service/models/CallControlInfoKT;)V:GetOnStateChanged_Lcom_brataza_hab_galvemex_service_models_CallControlInfoKT_Handler:Com.Brataza.Hab.Galvemex.Service.Delegates.ICallControlEventsDelegateKTInvoker, Brataza.HAB.Galvemex\n" +
			"";
		mono.android.Runtime.register ("Brataza.HAB.Galvemex.GalvemexCallControlEventsDelegate, Brataza.HAB.Galvemex", GalvemexCallControlEventsDelegate.class, __md_methods);
	}


	public GalvemexCallControlEventsDelegate ()
	{
		super ();
		if (getClass () == GalvemexCallControlEventsDelegate.class)
			mono.android.TypeManager.Activate ("Brataza.HAB.Galvemex.GalvemexCallControlEventsDelegate, Brataza.HAB.Galvemex", "", this, new java.lang.Object[] {  });
	}


	public void onStateChanged (com.brataza.hab.galvemex.service.models.CallControlInfoKT info)
	{
		n_onStateChanged (info);
	}

	private native void n_onStateChanged (com.brataza.hab.galvemex.service.models.CallControlInfoKT info);

	private java.util.ArrayList refList;
	/**
	 * Appends duplicates as well, since the list does no checking.
	 */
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
