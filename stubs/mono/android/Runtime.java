// Stand-in for mono.android.Runtime of the .NET for Android runtime (a host program, not a library
// that can be had here). The real register binds the class's native methods to the managed type's
// handlers; with no .NET runtime on the machine this one records each registration instead, so
// the wrappers load and a caller can see what they registered. The native callbacks stay unbound.
package mono.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Runtime {
	/** One call of register: the managed type, the Java class and its method list. */
	public record Registration (String managedType, Class<?> type, String methods) {}

	/** Every registration so far, in order. */
	public static final List<Registration> registrations = new CopyOnWriteArrayList<> ();

	private Runtime () {}

	public static void register (String managedType, Class<?> type, String methods)
	{
		registrations.add (new Registration (managedType, type, methods));
	}
}
