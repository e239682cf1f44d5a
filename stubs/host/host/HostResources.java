// Stand-in for a part of the host's resource lookup, used by the tests and the app's start under
// Robolectric: as a device's AssetManager does, getIdentifier takes a name written "@type/entry"
// (Robolectric's port of it does not). Register with shadows=host.HostResources.
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Resources.class)
public class HostResources extends ShadowResources {
	@RealObject private Resources real;

	@Implementation
	protected int getIdentifier(String name, String defType, String defPackage) {
		return reflector(Lookup.class, real).getIdentifier(name.startsWith("@") ? name.substring(1) : name, defType, defPackage);
	}

	@ForType(Resources.class)
	interface Lookup {
		@Direct
		int getIdentifier(String name, String defType, String defPackage);
	}
}
