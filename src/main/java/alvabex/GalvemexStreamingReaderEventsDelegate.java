/*
 * Delivers changes to streaming source information to managed code: onSourceInfoChanged hands its
 * StreamingInfoKT to the native n_onSourceInfoChanged. The implementation of that native method is
 * bound at class load by the static block. Without that registration, the native call would fail
 * with an UnsatisfiedLinkError.
 */
package alvabex;

public class GalvemexStreamingReaderEventsDelegate
	implements
		mono.android.IGCUserPeer,
		com.brataza.hab.galvemex.service.delegates.IStreamingReaderEventsDelegateKT,
		com.brataza.hab.galvemex.service.core.IEventsDelegateKT
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onSourceInfoChanged:(Lcom/brataza/hab/galvemex/service/models/StreamingInfoKT;)V:GetOnSourceInfoChanged_Lcom_brataza_hab_galvemex_service_models_StreamingInfoKT_Handler:Com.Brataza.Hab.Galvemex.Service.Delegates.IStreamingReaderEventsDelegateKTInvoker, Brataza.HAB.Galvemex\n" +
			"";
		mono.android.Runtime.register ("Brataza.HAB.Galvemex.GalvemexStreamingReaderEventsDelegate, Brataza.HAB.Galvemex", GalvemexStreamingReaderEventsDelegate.class, __md_methods);
	}


	public GalvemexStreamingReaderEventsDelegate ()
	{
		super ();
		if (getClass () == GalvemexStreamingReaderEventsDelegate.class)
			mono.android.TypeManager.Activate ("Brataza.HAB.Galvemex.GalvemexStreamingReaderEventsDelegate, Brataza.HAB.Galvemex", "", this, new java.lang.Object[] {  });
	}


	public void onSourceInfoChanged (com.brataza.hab.galvemex.service.models.StreamingInfoKT p0)
	{
		n_onSourceInfoChanged (p0);
	}

	/**
	 * This is declared private and native, so only the public wrapper above calls it, and its body
	 * lives in the managed handler.
	 */
	private native void n_onSourceInfoChanged (com.brataza.hab.galvemex.service.models.StreamingInfoKT p0);

	private java.util.ArrayList refList;
	/**
	 * This may be called many times with the same object, and duplicates are kept because an
	 * ArrayList does not check for them.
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
