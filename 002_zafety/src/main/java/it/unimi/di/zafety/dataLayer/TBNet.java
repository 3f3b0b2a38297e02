package it.unimi.di.zafety.dataLayer;

import it.unimi.di.zafety.algebra.Constraint;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A Time Basic Petri net: zones, places with their initial tokens, transitions with their firing
 * intervals, arcs, and the initial constraint over the initial tokens' timestamps. It is read from
 * an XML model (see the README):
 *
 * <pre>
 * &lt;net&gt;
 *   &lt;zone name="SAFE"/&gt;
 *   &lt;constraint&gt;T0&lt;T1&lt;/constraint&gt;
 *   &lt;place name="p" zone="SAFE"&gt;&lt;token time="T0"/&gt;&lt;/place&gt;
 *   &lt;transition name="t" zone="SAFE" min="enab" max="enab+2" weak="false"/&gt;
 *   &lt;arc from="p" to="t"/&gt;
 * &lt;/net&gt;
 * </pre>
 */
public class TBNet {

	/**
	 * The category of the states that show an invalid behaviour (a deadlock); no zone has this id.
	 */
	public static final short INVALID_BEHAVIOR = -2;
	private static final String INVALID_BEHAVIOR_NAME = "INVALID_BEHAVIOR";

	private final String name;
	private String constraint = "TRUE";
	private final ArrayList<String> zones = new ArrayList<String>();
	private final ArrayList<Place> places = new ArrayList<Place>();
	private final ArrayList<Transition> transitions = new ArrayList<Transition>();
	/** Each arc as {source, target}. */
	private final ArrayList<NetNode[]> arcs = new ArrayList<NetNode[]>();

	public TBNet(String name) {
		this.name = name;
	}

	/**
	 * Reads the XML model at path; a file that cannot be read or names an unknown node throws an
	 * IllegalArgumentException.
	 */
	public void buildFromFile(String path) {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read the model " + path, e);
		}
		for (Element e : elements(root, "zone"))
			zones.add(e.getAttribute("name"));
		for (Element e : elements(root, "constraint"))
			constraint = e.getTextContent().trim();
		for (Element e : elements(root, "place")) {
			Place p = new Place(e.getAttribute("name"), convertZone(e.getAttribute("zone")));
			for (Element t : elements(e, "token"))
				p.getTokens().add(new Token(t.getAttribute("time")));
			places.add(p);
		}
		for (Element e : elements(root, "transition"))
			transitions.add(new Transition(e.getAttribute("name"), convertZone(e.getAttribute("zone")),
					e.getAttribute("min"), e.getAttribute("max"), Boolean.parseBoolean(e.getAttribute("weak"))));
		for (Element e : elements(root, "arc"))
			arcs.add(new NetNode[] { node(e.getAttribute("from")), node(e.getAttribute("to")) });
	}

	private static ArrayList<Element> elements(Element parent, String tag) {
		ArrayList<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}

	private NetNode node(String nodeName) {
		for (Place p : places)
			if (p.getName().equals(nodeName))
				return p;
		for (Transition t : transitions)
			if (t.getName().equals(nodeName))
				return t;
		throw new IllegalArgumentException("Unknown node in an arc: " + nodeName);
	}

	public String getName() {
		return name;
	}

	/**
	 * @return a new list of the net's places
	 */
	public ArrayList<Place> getPlaces() {
		return new ArrayList<Place>(places);
	}

	public ArrayList<Transition> getTransitions() {
		return new ArrayList<Transition>(transitions);
	}

	/**
	 * @return the nodes with an arc into n, in the order of the arcs
	 */
	public ArrayList<NetNode> getPreset(NetNode n) {
		ArrayList<NetNode> list = new ArrayList<NetNode>();
		for (NetNode[] arc : arcs)
			if (arc[1].equals(n))
				list.add(arc[0]);
		return list;
	}

	/**
	 * @return the nodes with an arc from n, in the order of the arcs
	 */
	public ArrayList<NetNode> getPostset(NetNode n) {
		ArrayList<NetNode> list = new ArrayList<NetNode>();
		for (NetNode[] arc : arcs)
			if (arc[0].equals(n))
				list.add(arc[1]);
		return list;
	}

	/**
	 * @return the initial constraint over the timestamps of the initial tokens
	 */
	public String getConstraint() {
		return constraint;
	}

	/**
	 * @return the transitions whose firing interval can be empty: min above a finite max for some
	 * times of their input places
	 */
	public ArrayList<Transition> getDangerousTransition() {
		ArrayList<Transition> list = new ArrayList<Transition>();
		for (Transition t : transitions)
			if (!t.getMaxTime().equals("INFINITE")
					&& new Constraint("(" + placeTimes(t, t.getMinTime()) + ")>(" + placeTimes(t, t.getMaxTime()) + ")").isSatisfiable() == 1)
				list.add(t);
		return list;
	}

	/**
	 * @return the strong transitions with a finite max, which the last firing time TL can pass
	 */
	public ArrayList<Transition> getDangerousTransition2() {
		ArrayList<Transition> list = new ArrayList<Transition>();
		for (Transition t : transitions)
			if (!t.isWeak() && !t.getMaxTime().equals("INFINITE"))
				list.add(t);
		return list;
	}

	/**
	 * Writes "p.time" as the variable "p_time" and "enab" as the latest time of t's input places.
	 */
	private String placeTimes(Transition t, String exp) {
		StringBuilder enab = new StringBuilder();
		ArrayList<NetNode> preset = getPreset(t);
		for (NetNode p : preset)
			enab.append(enab.length() > 0 ? "," : "").append(p.getName()).append("_time");
		if (preset.size() > 1)
			enab.insert(0, "max(").append(")");
		exp = exp.replace(".time", "_time");
		return preset.isEmpty() ? exp : exp.replace("enab", enab);
	}

	/**
	 * @return the id of the named zone, INVALID_BEHAVIOR for its own name, -1 for an unknown name
	 */
	public short convertZone(String zoneName) {
		if (zoneName.equals(INVALID_BEHAVIOR_NAME))
			return INVALID_BEHAVIOR;
		return (short) zones.indexOf(zoneName);
	}

	/**
	 * @return the name of the zone with that id, INVALID_BEHAVIOR for that category, "" for none
	 */
	public String convertZone(short zone) {
		if (zone == INVALID_BEHAVIOR)
			return INVALID_BEHAVIOR_NAME;
		return zone >= 0 && zone < zones.size() ? zones.get(zone) : "";
	}
}
