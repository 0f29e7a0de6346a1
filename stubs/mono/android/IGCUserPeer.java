// Stand-in for mono.android.IGCUserPeer of the .NET for Android runtime (a host program, not a
// library that can be had here): the interface each callable wrapper implements so that the
// runtime's collector can pin and release the objects the managed peer holds.
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference (Object obj);

	void monodroidClearReferences ();
}
