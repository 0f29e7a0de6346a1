// Stand-in for mono.android.TypeManager of the .NET for Android runtime (a host program, not a
// library that can be had here). The real Activate creates the managed peer of a Java instance
// through the managed constructor that the signature names; with no .NET runtime on the machine
// this one records each activation instead, so the wrappers construct and a caller can see it.
package mono.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TypeManager {
	/** One call of Activate: the managed type, the constructor signature, the instance and its arguments. */
	public record Activation (String managedType, String signature, Object instance, Object[] args) {}

	/** Every activation so far, in order. */
	public static final List<Activation> activations = new CopyOnWriteArrayList<> ();

	private TypeManager () {}

	public static void Activate (String managedType, String signature, Object instance, Object[] args)
	{
		activations.add (new Activation (managedType, signature, instance, args));
	}
}
