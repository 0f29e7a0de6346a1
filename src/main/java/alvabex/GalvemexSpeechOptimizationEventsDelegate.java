/*
 * Relays speech optimization events to a managed handler: onLevelChanged takes a
 * SpeechOptimizationInfoKT and onRangeChanged takes a SpeechOptimizationRangeInfoKT. The method
 * names match those on the equalizer and streaming volume delegates, so the argument type alone
 * tells which interface method is meant. The JNI signatures in __md_methods keep the native
 * bindings apart.
 */
package alvabex;

public class GalvemexSpeechOptimizationEventsDelegate
	implements
		mono.android.IGCUserPeer,
		com.brataza.hab.galvemex.service.delegates.ISpeechOptimizationEventsDelegateKT,
		com.brataza.hab.galvemex.service.core.IEventsDelegateKT
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onLevelChanged:(Lcom/brataza/hab/galvemex/service/models/SpeechOptimizationInfoKT;)V:GetOnLevelChanged_Lcom_brataza_hab_galvemex_service_models_SpeechOptimizationInfoKT_Handler:Com.Brataza.Hab.Galvemex.Service.Delegates.ISpeechOptimizationEventsDelegateKTInvoker, Brataza.HAB.Galvemex\n" +
			"n_onRangeChanged:(Lcom/brataza/hab/galvemex/service/models/SpeechOptimizationRangeInfoKT;)V:GetOnRangeChanged_Lcom_brataza_hab_galvemex_service_models_SpeechOptimizationRangeInfoKT_Handler:Com.Brataza.Hab.Galvemex.Service.Delegates.ISpeechOptimizationEventsDelegateKTInvoker, Brataza.HAB.Galvemex\n" +
			"";
		// The first argument names the managed type and its assembly, and the bindings attach to
		// that type, so renaming the type on the managed side needs the same change here.
		mono.android.Runtime.register ("Brataza.HAB.Galvemex.GalvemexSpeechOptimizationEventsDelegate, Brataza.HAB.Galvemex", GalvemexSpeechOptimizationEventsDelegate.class, __md_methods);
	}


	public GalvemexSpeechOptimizationEventsDelegate ()
	{
		super ();
		if (getClass () == GalvemexSpeechOptimizationEventsDelegate.class)
			mono.android.TypeManager.Activate ("Brataza.HAB.Galvemex.GalvemexSpeechOptimizationEventsDelegate, Brataza.HAB.Galvemex", "", this, new java.lang.Object[] {  });
	}


	public void onLevelChanged (com.brataza.hab.galvemex.service.models.SpeechOptimizationInfoKT p0)
	{
		n_onLevelChanged (p0);
	}

	private native void n_onLevelChanged (com.brataza.hab.galvemex.service.models.SpeechOptimizationInfoKT p0);


	public void onRangeChanged (com.brataza.hab.galvemex.service.models.SpeechOptimizationRangeInfoKT p0)
	{
		n_onRangeChanged (p0);
	}

	private native void n_onRangeChanged (com.brataza.hab.galvemex.service.models.SpeechOptimizationRangeInfoKT p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing keeps the list allocated, so later adds reuse it, while the objects it held become
	 * collectable once nothing else refers to them.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
