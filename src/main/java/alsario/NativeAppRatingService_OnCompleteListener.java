/*
 * Receives completion callbacks from a Play Core task and passes each task to a managed peer. The
 * registration in the static block must run before the native onComplete can be bound, and class
 * initialisation guarantees that it runs before any constructor.
 */
package alsario;

public class NativeAppRatingService_OnCompleteListener
	implements
		mono.android.IGCUserPeer,
		com.google.android.play.core.tasks.OnCompleteListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry pairs a Java method name and its JNI signature with the
		// managed handler getter and, here, the invoker type for the listener interface.
		__md_methods = 
			"n_onComplete:(Lcom/google/android/play/core/tasks/Task;)V:GetOnComplete_Lcom_google_android_play_core_tasks_Task_Handler:Xamarin.Google.Android.Play.Core.Tasks.IOnCompleteListenerInvoker, Xamarin.Google.Android.Play.Core\n" +
			"";
		mono.android.Runtime.register ("AppCommon.Core.Service.NativeAppRatingService+OnCompleteListener, AppCommon.Core", NativeAppRatingService_OnCompleteListener.class, __md_methods);
	}


	public NativeAppRatingService_OnCompleteListener ()
	{
		super ();
		if (getClass () == NativeAppRatingService_OnCompleteListener.class)
			mono.android.TypeManager.Activate ("AppCommon.Core.Service.NativeAppRatingService+OnCompleteListener, AppCommon.Core", "", this, new java.lang.Object[] {  });
	}


	public void onComplete (com.google.android.play.core.tasks.Task p0)
	{
		n_onComplete (p0);
	}

	private native void n_onComplete (com.google.android.play.core.tasks.Task p0);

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
