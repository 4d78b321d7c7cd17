// Stand-in for the places that Google's geocoding and Places Autocomplete services know: a small
// fixed list, shared by ShadowGeocoder and the Places endpoint of WebServices.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Four places near the app's sample stops and one (Point Pleasant Park) farther than 3 km from
 * every stop.
 */
public final class PlaceList {

	public static final class Place {
		public final String name;
		public final double latitude;
		public final double longitude;

		Place(String name, double latitude, double longitude) {
			this.name = name;
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}

	public static final List<Place> PLACES = Arrays.asList(
			new Place("Quinpool Plaza", 44.6815, -63.6015),
			new Place("Bayers Road Centre", 44.6738, -63.6125),
			new Place("Dutch Village Park", 44.6702, -63.6045),
			new Place("Dalhousie Campus", 44.6795, -63.6048),
			new Place("Point Pleasant Park", 44.6230, -63.5690));

	private PlaceList() {
	}

	/**
	 * The places whose name contains text, ignoring case, in list order (none for null).
	 */
	public static List<Place> find(String text) {
		List<Place> found = new ArrayList<Place>();
		if (text == null) {
			return found;
		}
		String t = text.trim().toLowerCase(Locale.ROOT);
		for (Place p : PLACES) {
			if (p.name.toLowerCase(Locale.ROOT).contains(t)) {
				found.add(p);
			}
		}
		return found;
	}
}
