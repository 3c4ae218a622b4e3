/*
 * Builds a Directions XML request from origin, destination, travel mode and optional waypoints,
 * fetches it over HTTP and parses the reply into a DOM Document. The other static methods read
 * that Document or its nodes. parseBounds, totalDuration and totalDistance read the whole
 * Document. parseLatLng and decodePolyline turn single nodes and encoded polyline strings into
 * LatLng points, and findChildIndex is their shared lookup for a named child element.
 */
package com.obvarex.android.busroutes.record;

import com.google.android.gms.maps.model.LatLng;
import com.obvarex.android.busroutes.AppUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Client for the Google Directions XML API.
 */
public final class DirectionsClient {

	private boolean useAlternateRoutes;

	public DirectionsClient(boolean useAlternateRoutes) {
		this.useAlternateRoutes = useAlternateRoutes;
	}

	/**
	 * Returns null when the response code is not 200, or when building the URL, connecting or
	 * parsing throws; the stack trace is printed and the exception is not rethrown. The parts are
	 * appended as given, without URL encoding. waypoints must be non-null, and an empty string
	 * leaves out the waypoints parameter.
	 */
	public static Document fetchDirections(String startPoint, String endPoint, String mode, String waypoints) {
		Document doc = null;

		String mUrl = AppUtils.serverUrl("https://maps.googleapis.com/maps/api/directions/xml?") +
				"origin=";
		mUrl += startPoint;
		mUrl += "&destination=";
		mUrl += endPoint;
		if (!waypoints.equals("")) {
			// optimize:true lets the service reorder the waypoints. Waypoints are separated by
			// "|", sent as %7C.
			mUrl += "&waypoints=optimize:true%7C";
			mUrl += waypoints;
		}
		mUrl += "&units=metric&mode=";

		mUrl += mode;
		mUrl += "&key=";
		mUrl += "YOUR_API_KEY";
		try {
			URL url = new URL(mUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.setDoOutput(false);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-type",
					"application/x-java-serialized-object");
			connection.connect();

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = connection.getInputStream();
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				doc = builder.parse(in);
			}

			connection.disconnect();

		} // try
		catch (Exception e) {
			e.printStackTrace();
		} // catch

		return (doc);
	}

	/**
	 * Returns {south, west, north, east} from the first southwest and first northeast elements in
	 * document order, each read from its lat and lng children. A document without either element
	 * makes item(0) return null, so the call throws a NullPointerException.
	 */
	public static double[] parseBounds(Document d) {
		double south;
		double west;
		NodeList nl1;
		nl1 = d.getElementsByTagName("southwest");
		NodeList nl2 = null;
		NodeList nl3;

		Node latNode = null;
		Node lngNode = null;

		nl2 = nl1.item(0).getChildNodes();
		latNode = nl2.item(findChildIndex(nl2, "lat"));
		lngNode = nl2.item(findChildIndex(nl2, "lng"));

		south = Double.parseDouble(latNode.getTextContent());
		west = Double.parseDouble(lngNode.getTextContent());
		//get the other point
		nl1 = d.getElementsByTagName("northeast");
		nl3 = nl1.item(0).getChildNodes();
		latNode = nl3.item(findChildIndex(nl3, "lat"));
		lngNode = nl3.item(findChildIndex(nl3, "lng"));

		return new double[] {south, west, Double.parseDouble(latNode.getTextContent()),
				Double.parseDouble(lngNode.getTextContent())};
	}

	/**
	 * Returns the position of the first child whose node name equals nodeName, or -1 if none does.
	 * The index counts every node in the list, including whitespace text nodes, so it only suits
	 * item() on the same list.
	 */
	static int findChildIndex(NodeList nodeList, String nodeName) {
		int index = -1;
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node n = nodeList.item(i);
			if (n.getNodeName().equals(nodeName)) {
				index = i;
				break;
			} // if
		} // for
		return index;
	}


	/**
	 * Both lat and lng children must be present, because item(-1) yields null.
	 */
	static LatLng parseLatLng(Node nd) {
		NodeList cNodes = nd.getChildNodes();
		Node latNode = null;
		Node lngNode = null;
		int ndIndex = findChildIndex(cNodes, "lat");
		latNode = cNodes.item(ndIndex);
		ndIndex = findChildIndex(cNodes, "lng");
		lngNode = cNodes.item(ndIndex);
		String content = latNode.getTextContent();
		double lat = Double.parseDouble(content);
		double lng = Double.parseDouble(lngNode.getTextContent());
		return new LatLng(lat, lng);
	}

	// decodes an encoded polyline string into its points
	static ArrayList<LatLng> decodePolyline(String encoded) {
		ArrayList<LatLng> result = new ArrayList<LatLng>();
		int index = 0;
		int len = encoded.length();
		int lat = 0;
		int lng = 0;

		// An empty string gives an empty list. A string that ends partway through a point throws
		// from charAt.
		while (index < len) {
			int com;
			int shift = 0;
			int results = 0;
			// A character minus 63 gives six bits. The low five are data, added least significant
			// first, and 0x20 means another chunk follows. A set low bit in the result marks a
			// negative delta, taken as the bitwise NOT of the rest. For example "A" gives 65-63=2,
			// a delta of +1, which is 0.00001 degrees after scaling; "@" gives 1, a delta of -1.
			do {
				com = encoded.charAt(index++) - 63;
				results |= (com & 0x1f) << shift;
				shift += 5;
			} while (com >= 0x20);
			int dLat = ((results & 1) != 0 ? ~(results >> 1) : (results >> 1));
			lat += dLat;

			shift = 0;
			results = 0;
			do {
				com = encoded.charAt(index++) - 63;
				results |= (com & 0x1f) << shift;
				shift += 5;
			} while (com >= 0x20);
			int dLng = ((results & 1) != 0 ? ~(results >> 1) : (results >> 1));
			lng += dLng;

			LatLng position = new LatLng((double) lat * 1E-5, (double) lng * 1E-5);
			result.add(position);
		}
		return result;
	}

	/**
	 * Sums the value child of every duration element and halves the total. When step durations add
	 * up to their leg's duration, each second is counted twice: steps of 120 and 180 plus a leg of
	 * 300 sum to 600 and return 300.
	 */
	public static int totalDuration(Document d) {
		int durationTotal = 0;
		NodeList dn1 = d.getElementsByTagName("duration");
		NodeList dn2 = null;
		int durationIndex = 0;
		for (int i = 0; i < dn1.getLength(); i++) {
			dn2 = dn1.item(i).getChildNodes();
			durationIndex = findChildIndex(dn2, "value");
			durationTotal += Integer.parseInt(dn2.item(durationIndex).getTextContent());
		}
		return durationTotal / 2;
	} // totalDuration

	/**
	 * Uses the same summing and halving, applied to distance elements: step values of 400 and 600
	 * plus their leg's 1000 give 2000, which is returned as 1000.
	 */
	public static int totalDistance(Document d) {
		int distanceTotal = 0;
		NodeList dn1 = d.getElementsByTagName("distance");
		NodeList dn2 = null;
		int durationIndex = 0;
		for (int i = 0; i < dn1.getLength(); i++) {
			dn2 = dn1.item(i).getChildNodes();
			durationIndex = findChildIndex(dn2, "value");
			distanceTotal += Integer.parseInt(dn2.item(durationIndex).getTextContent());
		}
		return distanceTotal / 2;
	} // totalDistance
}
