package it.unimi.di.zafety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.unimi.di.zafety.analysis.Graph;
import it.unimi.di.zafety.dataLayer.TBNet;
import it.unimi.di.zafety.main.GraphBuilder;
import it.unimi.di.zafety.main.Zafety;
import it.unimi.di.zafety.properties.Property;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Properties of the plant net, whose graph is S0 (idle, ready) -start 0-2-> S1 (busy), S1
 * -finish 1-3-> S0, S1 -crash 5-5-> S2 (broken, a deadlock). S0 carries the zone SAFE, S1
 * RESTRICTED_AREA, S2 INVALID_BEHAVIOR.
 */
public class CheckingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static TBNet net;
	static Graph graph;

	@BeforeClass
	public static void generate() throws Exception {
		Zafety.RelativeTime = Zafety.TimeAnonymous = true;
		net = GenerationTest.net("plant");
		graph = new GraphBuilder(net, "-1").build();
	}

	static boolean holds(String property) {
		return new Property(property, net).evaluate(graph);
	}

	@Test
	public void checkingModeEvaluatesEachPipedPropertyUntilABlankLine() throws Exception {
		GenerationTest generation = new GenerationTest();
		generation.tmp = tmp;
		generation.defaults();
		File graphFile = generation.generate("plant");
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream("A(idle+busy+broken==1)\nE(broken==1)\nmax(idle+ready)\n\nA(idle==1)\n".getBytes()));
		System.setOut(new PrintStream(printed, true));
		try {
			Zafety.main(new String[] { "-c", "-m", new File(tmp.getRoot(), "plant.xml").getPath(), "-g", graphFile.getPath() });
		} finally {
			System.setIn(in);
			System.setOut(out);
			Zafety.checkingMode = false;
		}
		String prompt = "\nInsert a Property (leave blank to exit):\n";
		assertEquals("Loading Graph...Done!\nLoading Model...Done!\n" + prompt + "TRUE\n" + prompt
				+ "TRUE\nMarcatura: broken{TA;}\nConstraint: TRUE\n" + prompt + "VALUE: 2.0\n" + prompt,
				printed.toString().replaceAll("\nProperty evaluated in: \\d+ ms.\n", ""));
	}

	/** reach needs every path to get there and stops at loops and deadlocks; canReach needs one. */
	@Test
	public void reachAgainstCanReach() {
		assertFalse(holds("idle==1 -> broken==1"));
		assertTrue(holds("idle==1 ?> broken==1"));
		assertFalse(holds("busy==1 -> idle==1"));
		assertTrue(holds("busy==1 ?> idle==1"));
		assertTrue(holds("E(busy==1)"));
		assertFalse(holds("A(busy==0)"));
	}

	/**
	 * Within 2 the start arc always lands in RESTRICTED_AREA; within 1 it only may, which reach
	 * refuses and canReach accepts. broken is 5 away at least.
	 */
	@Test
	public void timeLimits() {
		assertTrue(holds("#SAFE -> #RESTRICTED_AREA, 2"));
		assertFalse(holds("#SAFE -> #RESTRICTED_AREA, 1"));
		assertTrue(holds("#SAFE ?> #RESTRICTED_AREA, 1"));
		assertFalse(holds("idle==1 ?> broken==1, 4"));
		assertTrue(holds("idle==1 ?> broken==1, 6"));
		assertFalse(holds("busy==1 -> idle==1, 10"));
	}

	/**
	 * In relay, done comes exactly 3 after the start, though the arcs' intervals (0-2, then 1-3)
	 * add up to 1-5: the replayed path decides.
	 */
	@Test
	public void timeLimitsReplayThePath() throws Exception {
		TBNet relay = GenerationTest.net("relay");
		Graph g = new GraphBuilder(relay, "-1").build();
		assertFalse(new Property("a==1 -> done==1, 2", relay).evaluate(g));
		assertTrue(new Property("a==1 -> done==1, 4", relay).evaluate(g));
		assertFalse(new Property("a==1 ?> done==1, 2", relay).evaluate(g));
		assertTrue(new Property("a==1 ?> done==1, 4", relay).evaluate(g));
	}

	/** With finish taking no time at least, S0 and S1 can go round with no delay. */
	@Test
	public void timeLimitsStopAtLoopsWithNoDelay() throws Exception {
		File spin = tmp.newFile();
		Files.write(spin.toPath(), new String(Files.readAllBytes(Paths.get(GenerationTest.model("plant")))).replace("enab+1", "enab").getBytes());
		TBNet net = new TBNet("spin");
		net.buildFromFile(spin.getPath());
		Graph g = new GraphBuilder(net, "-1").build();
		assertFalse(new Property("idle==1 -> broken==1, 10", net).evaluate(g));
		assertTrue(new Property("idle==1 ?> broken==1, 10", net).evaluate(g));
	}

	@Test
	public void zoneForms() {
		assertTrue(holds("#SAFE -> #RESTRICTED_AREA"));
		assertFalse(holds("#RESTRICTED_AREA -> #SAFE"));
		assertTrue(holds("#RESTRICTED_AREA ?> #SAFE"));
		assertTrue(holds("#SAFE ?> #INVALID_BEHAVIOR"));
		assertTrue(holds("onepoint(#SAFE, start, #RESTRICTED_AREA)"));
		assertFalse(holds("onepoint(#SAFE, finish, #RESTRICTED_AREA)"));
		assertFalse(holds("guided(#RESTRICTED_AREA, finish, #RESTRICTED_AREA)"));
		assertTrue(holds("overlap(#RESTRICTED_AREA, finish, #SAFE)"));
		assertFalse(holds("guided(#RESTRICTED_AREA, finish, #SAFE)"));
		assertTrue(holds("zonecheck(#SAFE)"));
	}

	@Test
	public void negationAndUnreadableProperties() {
		assertTrue(holds("!(busy==1 -> idle==1)"));
		assertFalse(holds("!E(broken==1)"));
		assertTrue(holds("!A(busy==0)"));
		assertFalse(holds("idle is busy"));
		assertFalse(holds("#SAFE -> #NOWHERE"));
		assertFalse(holds("max(idle,ready"));
	}
}
