package com.velretro.helpers;

/**
 * Great-circle distance and bearing between two points given in degrees, on a sphere of the
 * Earth's mean radius.
 */
public class GeoUtils {

	private static final double EARTH_RADIUS_KM = 6371.0;

	public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
		return distanceKm(lat1, lon1, lat2, lon2) * 1000;
	}

	/**
	 * Initial bearing from the first point to the second, in degrees clockwise from north, from 0
	 * up to 360.
	 */
	public static double azimuth(double lat1, double lon1, double lat2, double lon2) {
		double phi1 = Math.toRadians(lat1);
		double phi2 = Math.toRadians(lat2);
		double dLon = Math.toRadians(lon2 - lon1);
		double y = Math.sin(dLon) * Math.cos(phi2);
		double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon);
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}
}
