/*
 * Subclasses a logger delegate so that every log call, with its severity, component string,
 * message and log data, is passed unchanged to the managed implementation behind n_log.
 */
package alvabex;

public class LoggerDelegateImpl
	extends com.brataza.hab.galvemex.delegates.LoggerDelegateKT
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Unlike the interface-based delegates, this entry has no invoker type, since the method
		// overrides a class method rather than implementing an interface.
		__md_methods = 
			"n_log:(Lcom/brataza/hab/galvemex/enums/LogSeverityKT;Ljava/lang/String;Ljava/lang/String;Lcom/brataza/hab/galvemex/model/logger/LogDataKT;)V:GetLog_Lcom_brataza_hab_galvemex_enums_LogSeverityKT_Ljava_lang_String_Ljava_lang_String_Lcom_brataza_hab_galvemex_model_logger_LogDataKT_Handler\n" +
			"";
		mono.android.Runtime.register ("Brataza.HAB.Galvemex.LoggerDelegateImpl, Brataza.HAB.Galvemex", LoggerDelegateImpl.class, __md_methods);
	}


	public LoggerDelegateImpl ()
	{
		super ();
		if (getClass () == LoggerDelegateImpl.class)
			mono.android.TypeManager.Activate ("Brataza.HAB.Galvemex.LoggerDelegateImpl, Brataza.HAB.Galvemex", "", this, new java.lang.Object[] {  });
	}


	/**
	 * All four arguments, including null ones, go to native code unaltered; this method adds no
	 * filtering or formatting.
	 */
	public void log (com.brataza.hab.galvemex.enums.LogSeverityKT logSeverity, java.lang.String components, java.lang.String message, com.brataza.hab.galvemex.model.logger.LogDataKT logData)
	{
		n_log (logSeverity, components, message, logData);
	}

	private native void n_log (com.brataza.hab.galvemex.enums.LogSeverityKT logSeverity, java.lang.String components, java.lang.String message, com.brataza.hab.galvemex.model.logger.LogDataKT logData);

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
