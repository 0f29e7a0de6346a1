/*
 * Checks each wrapper class in one pass. For each anonymous subclass in SUBCLASSED it takes the
 * wrapper class above it. It compares that class's __md_methods string with the single
 * registration the runtime recorded for the class, and with the native methods the class declares.
 * It then constructs the wrapper itself and expects exactly one activation, with the registered
 * managed type, and none for the subclass instance. Last it checks that monodroidAddReference
 * keeps an object reachable until monodroidClearReferences lets it be collected.
 */
package alvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.invoke.MethodType;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import mono.android.IGCUserPeer;
import mono.android.Runtime;
import mono.android.TypeManager;
import org.junit.Test;

public class CallableWrappersTest {
	/** One subclass of each wrapper: its superclass is the wrapper itself. */
	private static final List<IGCUserPeer> SUBCLASSED = List.of (
		new GalvemexAdvancedSpeechOptimizationEventsDelegate () {}, new GalvemexAppEventsDelegateImpl () {},
		new GalvemexBatteryEventsDelegate () {}, new GalvemexCallControlEventsDelegate () {},
		new GalvemexConnectionProgressDelegate () {}, new GalvemexCrosBalanceEventsDelegate () {},
		new GalvemexDetectionDelegate () {}, new GalvemexDirectionalityEventsDelegate () {},
		new GalvemexEqualizerEventsDelegate () {}, new GalvemexProgramEventsDelegate () {},
		new GalvemexSpeechOptimizationEventsDelegate () {}, new GalvemexStreamingReaderEventsDelegate () {},
		new GalvemexStreamingVolumeEventsDelegate () {}, new LoggerDelegateImpl () {},
		new alsario.HeadphonesBroadcastReceiver () {}, new alsario.NativeAppRatingService_OnCompleteListener () {});

	@Test
	public void eachWrapperRegistersOnLoadActivatesOnceAndHoldsReferences () throws Exception
	{
		for (IGCUserPeer subclassed : SUBCLASSED) {
			Class<?> type = subclassed.getClass ().getSuperclass ();
			// __md_methods is a public static field, so get(null) reads it without needing an
			// instance.
			String methods = (String) type.getField ("__md_methods").get (null);
			List<Runtime.Registration> registered = Runtime.registrations.stream ()
				.filter (r -> r.type () == type).collect (Collectors.toList ());
			// Building SUBCLASSED loaded the class, and that load must have recorded exactly one
			// registration for this type, not none and not two.
			assertEquals (type.getName (), 1, registered.size ());
			// The registered string must equal the class's own, and the check below cuts each
			// newline-separated entry at its second colon, so an entry such as n_a:()V:x compares
			// as n_a:()V.
			assertEquals (methods, registered.get (0).methods ());
			// Each native callback has its entry, named with its JNI signature, and no entry lacks one.
			assertEquals (type.getName (),
				Arrays.stream (type.getDeclaredMethods ()).filter (m -> Modifier.isNative (m.getModifiers ()))
					.map (m -> m.getName () + ":" + MethodType.methodType (m.getReturnType (), m.getParameterTypes ()).toMethodDescriptorString ())
					.sorted ().collect (Collectors.toList ()),
				Arrays.stream (methods.split ("\n")).map (e -> e.substring (0, e.indexOf (':', e.indexOf (':') + 1)))
					.sorted ().collect (Collectors.toList ()));

			// The wrapper class is constructed directly, not through a subclass, and that instance
			// is the one that must show up in the activations.
			IGCUserPeer peer = (IGCUserPeer) type.getConstructor ().newInstance ();
			List<TypeManager.Activation> activated = TypeManager.activations.stream ()
				.filter (a -> a.instance () == peer).collect (Collectors.toList ());
			assertEquals (type.getName (), 1, activated.size ());
			assertEquals (registered.get (0).managedType (), activated.get (0).managedType ());
			// The anonymous subclass instance, built earlier, must have left no activation of its
			// own.
			assertEquals (type.getName (), 0, TypeManager.activations.stream ().filter (a -> a.instance () == subclassed).count ());

			Object kept = new Object ();
			WeakReference<Object> held = new WeakReference<> (kept);
			peer.monodroidAddReference (kept);
			// Dropping the local leaves the peer's held references as the only strong path to the
			// object, so the weak reference shows whether the peer still holds it.
			kept = null;
			System.gc ();
			assertNotNull (type.getName (), held.get ());
			peer.monodroidClearReferences ();
			// A single System.gc call is not guaranteed to collect, so up to 50 attempts are made
			// before asserting that the released object is gone.
			for (int i = 0; i < 50 && held.get () != null; i++)
				System.gc ();
			assertNull (type.getName (), held.get ());
		}
		// The bridge takes the wrappers where it takes its delegates.
		com.brataza.hab.galvemex.GalvemexImplementationKT.setEventDelegate (new GalvemexAppEventsDelegateImpl ());
		com.brataza.hab.galvemex.GalvemexImplementationKT.setEventDelegate (null);
	}
}
