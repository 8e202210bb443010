/*
 * Device stand-in: the GPS status listeners of LocationManager as the platform handles them.
 * The platform accepts addGpsStatusListener and removeGpsStatusListener from apps that target
 * API 30 or lower and refuses them above; Robolectric's own shadow refuses them whenever the
 * emulated API is above 30, whatever the app targets. Registered in robolectric.properties.
 */
package standin.device;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {

	private final List<GpsStatus.Listener> gpsListeners = new ArrayList<>();

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		refuseAboveApi30();
		if (!gpsListeners.contains(listener)) {
			gpsListeners.add(listener);
		}
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		refuseAboveApi30();
		gpsListeners.remove(listener);
	}

	@Override
	public List<GpsStatus.Listener> getGpsStatusListeners() {
		return new ArrayList<>(gpsListeners);
	}

	private static void refuseAboveApi30() {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 30) {
			throw new UnsupportedOperationException("GpsStatus APIs are not supported above API 30, use GnssStatus");
		}
	}
}
