/*
 * Passes program events to managed code: onActiveProgramChanged receives an ActiveProgramInfoKT
 * and onProgramsChanged receives a ProgramInfoKT. Each is forwarded without checks, so a null
 * argument reaches the managed handler as null. Registration in the static block happens once per
 * class load and binds both native methods to the managed type named there.
 */
package alvabex;

public class GalvemexProgramEventsDelegate
	implements
		mono.android.IGCUserPeer,
		com.brataza.hab.galvemex.service.delegates.IProgramEventsDelegateKT,
		com.brataza.hab.galvemex.service.core.IEventsDelegateKT
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onActiveProgramChanged:(Lcom/brataza/hab/galvemex/service/models/ActiveProgramInfoKT;)V:GetOnActiveProgramChanged_Lcom_brataza_hab_galvemex_service_models_ActiveProgramInfoKT_Handler:Com.Brataza.Hab.Galvemex.Service.Delegates.IProgramEventsDelegateKTInvoker, Brataza.HAB.Galvemex\n" +
			"n_onProgramsChanged:(Lcom/brataza/hab/galvemex/service/models/ProgramInfoKT;)V:GetOnProgramsChanged_Lcom_brataza_hab_galvemex_service_models_ProgramInfoKT_Handler:Com.Brataza.Hab.Galvemex.Service.Delegates.IProgramEventsDelegateKTInvoker, Brataza.HAB.Galvemex\n" +
			"";
		mono.android.Runtime.register ("Brataza.HAB.Galvemex.GalvemexProgramEventsDelegate, Brataza.HAB.Galvemex", GalvemexProgramEventsDelegate.class, __md_methods);
	}


	public GalvemexProgramEventsDelegate ()
	{
		super ();
		// Constructing this exact class from Java asks the runtime to create the matching managed
		// object with an empty signature and no arguments, which selects its parameterless
		// constructor.
		if (getClass () == GalvemexProgramEventsDelegate.class)
			mono.android.TypeManager.Activate ("Brataza.HAB.Galvemex.GalvemexProgramEventsDelegate, Brataza.HAB.Galvemex", "", this, new java.lang.Object[] {  });
	}


	public void onActiveProgramChanged (com.brataza.hab.galvemex.service.models.ActiveProgramInfoKT p0)
	{
		n_onActiveProgramChanged (p0);
	}

	private native void n_onActiveProgramChanged (com.brataza.hab.galvemex.service.models.ActiveProgramInfoKT p0);


	public void onProgramsChanged (com.brataza.hab.galvemex.service.models.ProgramInfoKT p0)
	{
		n_onProgramsChanged (p0);
	}

	private native void n_onProgramsChanged (com.brataza.hab.galvemex.service.models.ProgramInfoKT p0);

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
