/*
 * Device stand-in: the geocoder's search of a place by name, which Robolectric does not serve
 * for getFromLocationName(String, int). It finds the name, case-insensitively, in the place list
 * named by the system property standin.places (lines "name,latitude,longitude"; # starts a
 * comment). An unknown name gives an empty list. Registered in robolectric.properties.
 */
package standin.device;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowPlacesGeocoder {

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		List<Address> found = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("standin.places")), StandardCharsets.UTF_8)) {
			String[] fields = line.split(",");
			if (line.startsWith("#") || fields.length != 3 || found.size() >= maxResults) {
				continue;
			}
			if (fields[0].trim().equalsIgnoreCase(locationName.trim())) {
				Address address = new Address(Locale.getDefault());
				address.setFeatureName(fields[0].trim());
				address.setLatitude(Double.parseDouble(fields[1].trim()));
				address.setLongitude(Double.parseDouble(fields[2].trim()));
				found.add(address);
			}
		}
		return found;
	}
}
