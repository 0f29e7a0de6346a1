/*
 * Forwards streaming volume events to managed code: onLevelChanged passes a StreamingVolumeInfoKT
 * and onRangeChanged passes a StreamingVolumeRangeInfoKT through their native counterparts. The
 * static block must finish before either method is called. The constructor activates the managed
 * peer only for exact instances. refList, filled through monodroidAddReference and emptied by
 * monodroidClearReferences, is the only instance state.
 */
package alvabex;

public class GalvemexStreamingVolumeEventsDelegate
	implements
		mono.android.IGCUserPeer,
		com.brataza.hab.galvemex.service.delegates.IStreamingVolumeEventsDelegateKT,
		com.brataza.hab.galvemex.service.core.IEventsDelegateKT
{
	public static final String __md_methods;
	static {
		// The trailing empty string ends the concatenation after the last newline, so every entry,
		// including the last one, ends with a newline.
		__md_methods = 
			"n_onLevelChanged:(Lcom/brataza/hab/galvemex/service/models/StreamingVolumeInfoKT;)V:GetOnLevelChanged_Lcom_brataza_hab_galvemex_service_models_StreamingVolumeInfoKT_Handler:Com.Brataza.Hab.Galvemex.Service.Delegates.IStreamingVolumeEventsDelegateKTInvoker, Brataza.HAB.Galvemex\n" +
			"n_onRangeChanged:(Lcom/brataza/hab/galvemex/service/models/StreamingVolumeRangeInfoKT;)V:GetOnRangeChanged_Lcom_brataza_hab_galvemex_service_models_StreamingVolumeRangeInfoKT_Handler:Com.Brataza.Hab.Galvemex.Service.Delegates.IStreamingVolumeEventsDelegateKTInvoker, Brataza.HAB.Galvemex\n" +
			"";
		mono.android.Runtime.register ("Brataza.HAB.Galvemex.GalvemexStreamingVolumeEventsDelegate, Brataza.HAB.Galvemex", GalvemexStreamingVolumeEventsDelegate.class, __md_methods);
	}


	public GalvemexStreamingVolumeEventsDelegate ()
	{
		super ();
		if (getClass () == GalvemexStreamingVolumeEventsDelegate.class)
			mono.android.TypeManager.Activate ("Brataza.HAB.Galvemex.GalvemexStreamingVolumeEventsDelegate, Brataza.HAB.Galvemex", "", this, new java.lang.Object[] {  });
	}


	public void onLevelChanged (com.brataza.hab.galvemex.service.models.StreamingVolumeInfoKT p0)
	{
		n_onLevelChanged (p0);
	}

	private native void n_onLevelChanged (com.brataza.hab.galvemex.service.models.StreamingVolumeInfoKT p0);


	/**
	 * This method carries range data rather than a level value. It shares its native name with the
	 * speech optimization and equalizer delegates but is bound by this class's own registration.
	 */
	public void onRangeChanged (com.brataza.hab.galvemex.service.models.StreamingVolumeRangeInfoKT p0)
	{
		n_onRangeChanged (p0);
	}

	private native void n_onRangeChanged (com.brataza.hab.galvemex.service.models.StreamingVolumeRangeInfoKT p0);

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
