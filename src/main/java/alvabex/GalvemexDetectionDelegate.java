/*
 * Routes detection callbacks from Java into a .NET type. Because the class extends
 * DetectionDelegateKT, code holding it as that type can call onDetectionCompleted,
 * onDetectionException or onDetectionPartialResult, and each call passes its arguments unchanged
 * to a native method bound to a managed handler. The static block registers those bindings when
 * the class loads, before any native call can run, and the constructor then links the object to
 * its managed peer.
 */
package alvabex;

public class GalvemexDetectionDelegate
	extends com.brataza.hab.galvemex.delegates.DetectionDelegateKT
	implements
		mono.android.IGCUserPeer
{
	/**
	 * Holds one newline-terminated entry per native method, in the form name:JNI signature:handler
	 * getter; Runtime.register reads it to link each n_ method.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onDetectionCompleted:()V:GetOnDetectionCompletedHandler\n" +
			"n_onDetectionException:(Ljava/lang/Exception;)V:GetOnDetectionException_Ljava_lang_Exception_Handler\n" +
			"n_onDetectionPartialResult:(Ljava/util/ArrayList;Lcom/brataza/hab/galvemex/model/HearingDeviceKT;Lcom/brataza/hab/galvemex/model/HearingDeviceKT;)V:GetOnDetectionPartialResult_Ljava_util_ArrayList_Lcom_brataza_hab_galvemex_model_HearingDeviceKT_Lcom_brataza_hab_galvemex_model_HearingDeviceKT_Handler\n" +
			"";
		mono.android.Runtime.register ("Brataza.HAB.Galvemex.GalvemexDetectionDelegate, Brataza.HAB.Galvemex", GalvemexDetectionDelegate.class, __md_methods);
	}


	public GalvemexDetectionDelegate ()
	{
		super ();
		// Only an instance of exactly this class activates the managed peer here; a subclass skips
		// this step so that its own constructor can activate its own managed type.
		if (getClass () == GalvemexDetectionDelegate.class)
			mono.android.TypeManager.Activate ("Brataza.HAB.Galvemex.GalvemexDetectionDelegate, Brataza.HAB.Galvemex", "", this, new java.lang.Object[] {  });
	}


	public void onDetectionCompleted ()
	{
		n_onDetectionCompleted ();
	}

	private native void n_onDetectionCompleted ();


	public void onDetectionException (java.lang.Exception p0)
	{
		n_onDetectionException (p0);
	}

	private native void n_onDetectionException (java.lang.Exception p0);


	public void onDetectionPartialResult (java.util.ArrayList p0, com.brataza.hab.galvemex.model.HearingDeviceKT p1, com.brataza.hab.galvemex.model.HearingDeviceKT p2)
	{
		n_onDetectionPartialResult (p0, p1, p2);
	}

	private native void n_onDetectionPartialResult (java.util.ArrayList p0, com.brataza.hab.galvemex.model.HearingDeviceKT p1, com.brataza.hab.galvemex.model.HearingDeviceKT p2);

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
