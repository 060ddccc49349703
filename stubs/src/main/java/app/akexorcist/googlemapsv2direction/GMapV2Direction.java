// Stand-in for GMapV2Direction (Google's directions web service can't be had): a straight route in steps.
package app.akexorcist.googlemapsv2direction;

import com.google.android.gms.maps.model.LatLng;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class GMapV2Direction {

    private static final int STEPS = 4;

    public GMapV2Direction() {
    }

    /**
     * A directions document in the service's XML shape: one route, one leg, and steps that go
     * from start to end in equal parts. Null when no document can be built.
     */
    public Document getDocument(LatLng start, LatLng end, String mode) {
        try {
            // Unlike the library, which asks Google's directions service over the network, this
            // builds the document locally: the route runs in a straight line split into 4 equal
            // steps. Step 1, for example, goes from 0.25 to 0.5 of the way from start to end, so
            // no roads or network call are involved.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element response = doc.createElement("DirectionsResponse");
            doc.appendChild(response);
            append(doc, response, "status").setTextContent("OK");
            Element leg = append(doc, append(doc, response, "route"), "leg");
            for (int i = 0; i < STEPS; i++) {
                Element step = append(doc, leg, "step");
                append(doc, step, "travel_mode").setTextContent(String.valueOf(mode).toUpperCase());
                location(doc, step, "start_location", start, end, i / (double) STEPS);
                location(doc, step, "end_location", start, end, (i + 1) / (double) STEPS);
            }
            return doc;
        } catch (ParserConfigurationException e) {
            return null;
        }
    }

    /** The route's points: the first step's start, then each step's end. */
    public ArrayList<LatLng> getDirection(Document doc) {
        ArrayList<LatLng> points = new ArrayList<>();
        NodeList steps = doc.getElementsByTagName("step");
        for (int i = 0; i < steps.getLength(); i++) {
            Element step = (Element) steps.item(i);
            if (i == 0) {
                points.add(read(step, "start_location"));
            }
            points.add(read(step, "end_location"));
        }
        return points;
    }

    private static Element append(Document doc, Element parent, String name) {
        Element child = doc.createElement(name);
        parent.appendChild(child);
        return child;
    }

    private static void location(Document doc, Element step, String name, LatLng start, LatLng end,
            double fraction) {
        Element location = append(doc, step, name);
        append(doc, location, "lat").setTextContent(
                String.valueOf(start.latitude + (end.latitude - start.latitude) * fraction));
        append(doc, location, "lng").setTextContent(
                String.valueOf(start.longitude + (end.longitude - start.longitude) * fraction));
    }

    private static LatLng read(Element step, String name) {
        Element location = (Element) step.getElementsByTagName(name).item(0);
        return new LatLng(
                Double.parseDouble(location.getElementsByTagName("lat").item(0).getTextContent()),
                Double.parseDouble(location.getElementsByTagName("lng").item(0).getTextContent()));
    }
}
