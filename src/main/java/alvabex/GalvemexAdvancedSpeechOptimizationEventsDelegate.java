/*
 * Relays level-change notifications for advanced speech optimization to a managed object. The
 * static block binds n_onLevelChanged to its managed handler, the constructor activates the
 * managed peer, and onLevelChanged forwards its info argument unchanged. The refList keeps Java
 * objects reachable for as long as the managed side needs them.
 */
package alvabex;

public class GalvemexAdvancedSpeechOptimizationEventsDelegate
	implements
		mono.android.IGCUserPeer,
		com.brataza.hab.galvemex.service.delegates.IAdvancedSpeechOptimizationEventsDelegateKT,
		com.brataza.hab.galvemex.service.core.IEventsDelegateKT
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onLevelChanged:(Lcom/brataza/hab/galvemex/service/models/AdvancedSpeechOptimizationInfoKT;)V:GetOnLevelChanged_Lcom_brataza_hab_galvemex_service_models_AdvancedSpeechOptimizationInfoKT_Handler:Com.Brataza.Hab.Galvemex.Service.Delegates.IAdvancedSpeechOptimizationEventsDelegateKTInvoker, Brataza.HAB.Galvemex\n" +
			"";
		mono.android.Runtime.register ("Brataza.HAB.Galvemex.GalvemexAdvancedSpeechOptimizationEventsDelegate, Brataza.HAB.Galvemex", GalvemexAdvancedSpeechOptimizationEventsDelegate.class, __md_methods);
	}


	public GalvemexAdvancedSpeechOptimizationEventsDelegate ()
	{
		super ();
		if (getClass () == GalvemexAdvancedSpeechOptimizationEventsDelegate.class)
			mono.android.TypeManager.Activate ("Brataza.HAB.Galvemex.GalvemexAdvancedSpeechOptimizationEventsDelegate, Brataza.HAB.Galvemex", "", this, new java.lang.Object[] {  });
	}


	public void onLevelChanged (com.brataza.hab.galvemex.service.models.AdvancedSpeechOptimizationInfoKT info)
	{
		n_onLevelChanged (info);
	}

	private native void n_onLevelChanged (com.brataza.hab.galvemex.service.models.AdvancedSpeechOptimizationInfoKT info);

	/**
	 * Created lazily on the first added reference, so a peer that never holds any keeps this field
	 * null.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties the list but keeps it allocated; while refList is still null this does nothing.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
