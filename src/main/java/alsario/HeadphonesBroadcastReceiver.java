/*
 * Forwards broadcast intents that Android delivers to a managed .NET peer. The static block
 * registers the class and its one native method with the Mono runtime, the constructor creates the
 * managed counterpart, and onReceive hands both arguments straight to native code.
 */
package alsario;

public class HeadphonesBroadcastReceiver
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("AppCommon.Core.Service.HeadphonesBroadcastReceiver, AppCommon.Core", HeadphonesBroadcastReceiver.class, __md_methods);
	}


	public HeadphonesBroadcastReceiver ()
	{
		super ();
		// The exact-class check lets a Java subclass skip this activation so it can activate its
		// own managed type.
		if (getClass () == HeadphonesBroadcastReceiver.class)
			mono.android.TypeManager.Activate ("AppCommon.Core.Service.HeadphonesBroadcastReceiver, AppCommon.Core", "", this, new java.lang.Object[] {  });
	}


	public void onReceive (android.content.Context p0, android.content.Intent p1)
	{
		n_onReceive (p0, p1);
	}

	private native void n_onReceive (android.content.Context p0, android.content.Intent p1);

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
