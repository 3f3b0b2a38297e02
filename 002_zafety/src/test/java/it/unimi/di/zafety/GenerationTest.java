package it.unimi.di.zafety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.unimi.di.zafety.analysis.Flow;
import it.unimi.di.zafety.analysis.Graph;
import it.unimi.di.zafety.analysis.GraphNode;
import it.unimi.di.zafety.dataLayer.TBNet;
import it.unimi.di.zafety.dataLayer.Transition;
import it.unimi.di.zafety.main.GraphBuilder;
import it.unimi.di.zafety.main.Zafety;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenerationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void defaults() {
		Zafety.RelativeTime = true;
		Zafety.TimeAnonymous = true;
		Zafety.checkingMode = false;
	}

	static String model(String name) throws Exception {
		return new File(GenerationTest.class.getResource("/" + name + ".xml").toURI()).getPath();
	}

	static TBNet net(String name) throws Exception {
		TBNet net = new TBNet(name);
		net.buildFromFile(model(name));
		return net;
	}

	/** Copies a model into the temporary folder and runs the generation on it. */
	File generate(String name, String... options) throws Exception {
		File copy = new File(tmp.getRoot(), name + ".xml");
		Files.copy(Paths.get(model(name)), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		List<String> args = new ArrayList<String>(Arrays.asList("-m", copy.getPath()));
		args.addAll(Arrays.asList(options));
		Zafety.main(args.toArray(new String[0]));
		return new File(tmp.getRoot(), name + ".graph");
	}

	static Graph read(File graph) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(graph))) {
			return (Graph) in.readObject();
		}
	}

	static List<String> states(Graph g) {
		List<String> list = new ArrayList<String>();
		for (GraphNode n : g.getNodes())
			list.add(n.getName() + " " + n.getNormMark() + " " + n.getNormConstraint());
		return list;
	}

	static List<String> arcs(Graph g) {
		List<String> list = new ArrayList<String>();
		for (Flow f : flows(g))
			list.add(f.getSource().getName() + " " + f.getTransition() + " " + f.getMin() + "-" + f.getMax() + " " + f.getTarget().getName());
		return list;
	}

	static List<Flow> flows(Graph g) {
		List<Flow> list = new ArrayList<Flow>();
		for (GraphNode n : g.getNodes())
			list.addAll(g.getFlowsFrom(n));
		return list;
	}

	/**
	 * The plant: start takes idle (T0) and ready (T1 = T0+1) within 2 of the later one; finish
	 * (weak) gives both back 1 to 3 later, crash (weak) breaks the plant 5 later. idle's older
	 * stamp cannot matter, so it is TA; broken has no way out, so its state is a deadlock.
	 */
	@Test
	public void generationWritesTheGraphAndTheDotFile() throws Exception {
		Graph g = read(generate("plant"));
		assertEquals(Arrays.asList("S0 idle{TA;}ready{T0;} TL-T0==0", "S1 busy{T0;} TL-T0==0", "S2 broken{TA;} TRUE"), states(g));
		assertEquals(Arrays.asList("S0 start 0.0-2.0 S1", "S1 finish 1.0-3.0 S0", "S1 crash 5.0-5.0 S2"), arcs(g));
		assertEquals(Arrays.asList(TBNet.INVALID_BEHAVIOR), g.getNodes().get(2).getCategories());
		String dot = new String(Files.readAllBytes(new File(tmp.getRoot(), "plant.dot").toPath()));
		assertTrue(dot.contains("node [shape = circle ]; S2;"));
		assertTrue(dot.contains("S1->S2[arrowtail=dot label=\"crash\\n5.0-5.0\"];"));
		assertTrue(dot.contains("S1 [xlabel=\"S1\", label=\"busy{T0;}\nTL-T0==0\n RESTRICTED_AREA\"];"));
		File out = new File(tmp.getRoot(), "out");
		generate("plant", "-o", out.getPath());
		assertEquals(states(g), states(read(out)));
		assertTrue(new File(tmp.getRoot(), "out.dot").exists());
	}

	/**
	 * tick fires every 1 on clock, ring fires 3 after the alarm: TL-T0 grows to 3, then ring
	 * and tick meet. A limit of 2 stops at the state where TL-T0 is 2.
	 */
	@Test
	public void timeLimitStopsExpandingTheStatesPastIt() throws Exception {
		Graph g = read(generate("tick"));
		assertEquals(6, g.getNodes().size());
		assertEquals(Arrays.asList("S0 tick 1.0-1.0 S1", "S1 tick 1.0-1.0 S2", "S2 tick 1.0-1.0 S3", "S2 ring 1.0-1.0 S4",
				"S3 ring 0.0-0.0 S5", "S4 tick 0.0-0.0 S5", "S5 tick 1.0-1.0 S5"), arcs(g));
		g = read(generate("tick", "-t", "2"));
		assertEquals(3, g.getNodes().size());
		assertEquals(Arrays.asList(g.getNodes().get(2)), g.getOverLimitNodes());
		assertTrue(g.getFlowsFrom(g.getNodes().get(2)).isEmpty());
	}

	/** Without relative times the absolute lower bound of TL stays; without anonymous ones done's stamp stays. */
	@Test
	public void relativeAndAnonymousTimestampsCanBeSwitchedOff() throws Exception {
		Graph g = read(generate("tick", "-R"));
		assertEquals("S5 clock{T0;}done{TA;} TL-3.0>=0 && TL-T0==0", states(g).get(5));
		defaults();
		g = read(generate("tick", "-A", "-t", "4"));
		assertEquals(10, g.getNodes().size());
		assertEquals("clock{T1;}done{T0;}", g.getNodes().get(6).getNormMark());
	}

	/** Runs Zafety as its users do, in a JVM of its own, and gives what it prints. */
	static String run(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Zafety.class.getName()));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	@Test
	public void usageAndMissingFiles() throws Exception {
		assertTrue(run("-h").startsWith("usage: Zafety [OPTION] ..."));
		assertTrue(run("-t", "5").startsWith("usage: Zafety [OPTION] ..."));
		assertEquals("ERROR: input file not found\n", run("-m", "missing.xml"));
		assertTrue(run("-c", "-m", model("plant")).startsWith("usage: Zafety [OPTION] ..."));
		assertEquals("ERROR: TRG (.graph file) not found\n", run("-c", "-m", model("plant"), "-g", "missing.graph"));
	}

	@Test
	public void unorderedInitialMarkingGivesNoGraph() throws Exception {
		TBNet net = net("plant");
		assertEquals("T1-T0==1", net.getConstraint());
		for (String constraint : new String[] { "TRUE", "T1-T0>=-1" }) {
			File unordered = tmp.newFile();
			Files.write(unordered.toPath(), new String(Files.readAllBytes(Paths.get(model("plant")))).replace("T1-T0==1", constraint).getBytes());
			net = new TBNet("unordered");
			net.buildFromFile(unordered.getPath());
			assertNull(new GraphBuilder(net, "-1").build());
		}
	}

	/**
	 * jam's interval is always empty and late's is when a.time+1 > b.time: both are dangerous;
	 * the strong ones with a finite max are jam and fit. A marking whose only transition is jam
	 * is a deadlock.
	 */
	@Test
	public void dangerousTransitionsAndEmptyIntervalDeadlock() throws Exception {
		TBNet net = net("stuck");
		assertEquals(Arrays.asList("jam", "late"), names(net.getDangerousTransition()));
		assertEquals(Arrays.asList("jam", "fit"), names(net.getDangerousTransition2()));
		Graph g = new GraphBuilder(net, "-1").build();
		assertEquals(1, g.getNodes().size());
		assertTrue(g.getRoot().isDeadlock());
		assertEquals(Arrays.asList(TBNet.INVALID_BEHAVIOR), g.getRoot().getCategories());
	}

	static List<String> names(List<Transition> transitions) {
		List<String> list = new ArrayList<String>();
		for (Transition t : transitions)
			list.add(t.getName());
		return list;
	}
}
