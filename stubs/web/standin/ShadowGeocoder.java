// Stand-in for the device's geocoding service: a Robolectric shadow of android.location.Geocoder
// that answers from PlaceList. Enable it with @Config(shadows = ShadowGeocoder.class).
package standin;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoder {

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	/**
	 * The places whose name contains locationName (ignoring case), at most maxResults of them.
	 */
	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		if (locationName == null) {
			throw new IllegalArgumentException("locationName == null");
		}
		List<Address> addresses = new ArrayList<Address>();
		for (PlaceList.Place p : PlaceList.find(locationName)) {
			if (addresses.size() >= maxResults) {
				break;
			}
			Address a = new Address(Locale.getDefault());
			a.setFeatureName(p.name);
			a.setAddressLine(0, p.name);
			a.setLatitude(p.latitude);
			a.setLongitude(p.longitude);
			addresses.add(a);
		}
		return addresses;
	}
}
