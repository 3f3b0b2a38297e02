/*
 * Command-line entry point that reads options with Commons CLI and either builds or queries a
 * time-reachability graph. In building mode it loads the net from the model file, runs
 * GraphBuilder with the time limit and writes a .graph file and a .dot file. In checking mode it
 * deserializes a saved graph, loads the net, and evaluates properties typed on standard input
 * until a blank line. Its static flags are set here from the options and read by other classes,
 * for example by GraphBuilder.identifyArcTail.
 */
package it.unimi.di.zafety.main;

import it.unimi.di.zafety.analysis.Graph;
import it.unimi.di.zafety.dataLayer.TBNet;
import it.unimi.di.zafety.properties.Property;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

public class Zafety {


	
	/**
	 * Passed as the projection flag in GraphBuilder.identifyArcTail; the -R option sets it to
	 * false.
	 */
	public static boolean RelativeTime=true;

	/**
	 * The -A option sets it to false.
	 */
	public static boolean TimeAnonymous=true;

	public static boolean checkingMode=false;


	public static void main(String[] args) {

		// At FINER, GraphBuilder's isLoggable(FINEST) checks fail, so its FINER progress branch
		// runs instead of the profiling lines.
		Logger lg = Logger.getLogger("main.GraphBuilder");
		lg.setLevel(Level.FINER);
	
	    // create the parser  
	    CommandLineParser parser = new BasicParser();  
	    
	    HelpFormatter formatter = new HelpFormatter();
	    
	    
		String limit=null;
		String output  = null;
		String model="";
		String graph="";

		
	    // create the Options  
	    Options options = new Options();  
	    options.addOption("h", "help", false, "Show the basic usage.");  
	    options.addOption("m", "model", true, "Set the TB net model path (mandatory).");
	    options.addOption("g", "graph", true, "Set the TRG file path (mandatory in checking mode).");
	    options.addOption("o", "output", true, "Set the output file name.");
	    options.addOption("t", "time-limit", true, "Set the time limit.");
	    options.addOption("R", "relative-time", false, "Disable relative timestamps.");
	    options.addOption("A", "anonymous-time", false, "Disable anonymous timestamps.");
	    options.addOption("c", "checking-mode", false, "Execute the formal verification module.");
		


	    // parse the command line arguments
	    try {
	    	CommandLine line = parser.parse( options, args );  
	    	
			// Help, or a missing model option, prints usage and exits with status 0.
			if (line.hasOption("help") || !line.hasOption("model")) {
				formatter.printHelp( "Zafety [OPTION] ...", options );
				System.exit(0);
			}
			
			
			// Checking mode without a graph path also prints usage and exits with 0.
			if (line.hasOption("checking-mode") && !line.hasOption("graph")) {
				formatter.printHelp( "Zafety [OPTION] ...", options );
				System.exit(0);
			}
			
			
			if (line.hasOption("model"))
				model = line.getOptionValue("model");
			
			if (line.hasOption("output"))
				output = line.getOptionValue("output");
			
			if (line.hasOption("time-limit"))
				limit = line.getOptionValue("time-limit");
			
			if (line.hasOption("relative-time"))
				Zafety.RelativeTime=false;
			
			if (line.hasOption("anonymous-time"))
				Zafety.TimeAnonymous=false;
			if (line.hasOption("checking-mode")){
				Zafety.checkingMode = true;
				
				}
			if (line.hasOption("graph"))
				graph = line.getOptionValue("graph");
	    } catch (Exception exp) {
	    	// Any parse error prints its trace and exits with status 1.
	    	exp.printStackTrace();
	    	System.exit(1);
	    }

	    File inputFile = new File(model);
	    if (!inputFile.exists()){
				System.out.println("ERROR: input file not found");
				System.exit(1);
			}
	    
	    
	 // call the TRG generator
	    if (!Zafety.checkingMode){
			// Strips ".xml" from the file name, so "net.xml" gives the net name "net".
			String netName = inputFile.getName().replace(".xml", "");
		
			// A missing limit is passed to GraphBuilder as "-1".
			if(limit==null)
				limit = "-1";
			
			if(output==null)
				output = (inputFile.getParent() == null ? "" : inputFile.getParent()+"/")+netName+".graph";

			TBNet net = new TBNet(netName);
			net.buildFromFile(inputFile.getPath());

			GraphBuilder builder = new GraphBuilder(net, limit);

			long start = System.currentTimeMillis();

			try {
				Graph trg = builder.build();
				long end = System.currentTimeMillis();

				// build returns null for an unordered initial marking, in which case nothing is
				// written.
				if (trg != null) {
					System.out.println("\nTRG generated in " + ((end - start) / 1000.) + " sec.");
					trg.writeOutputFile(output);
					// Replaces a trailing ".graph" with ".dot", or appends ".dot" otherwise:
					// "out.graph" becomes "out.dot" and "out.txt" becomes "out.txt.dot".
					trg.writeDotFile(net, output.replaceFirst("(\\.graph)?$", ".dot"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
    	} 
	    else{ 
	    	try {
	    		File inputGraph = new File(graph);
	    	    if (! inputGraph.exists()){
						System.out.println("ERROR: TRG (.graph file) not found");
						System.exit(1);
					}

				Graph trg = null;
				System.out.print("Loading Graph...");
				// The graph is read back with Java serialization, so the file must hold a
				// serialized Graph.
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(inputGraph));
				trg = (Graph) in.readObject();
				System.out.println("Done!");
				in.close();
				
				
				System.out.print("Loading Model...");
				String netName = inputFile.getName().replace(".xml", "");
				TBNet net = new TBNet(netName);
				net.buildFromFile(inputFile.getPath());
				System.out.println("Done!");
				
				
				if(checkingMode){
					
					boolean exit = false;
					BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
					while (!exit){
						System.out.println("\nInsert a Property (leave blank to exit):" );
						String inputFromKeyboard = null;
						
						try {
							inputFromKeyboard = br.readLine();
						} catch (IOException e) {
							System.out.println("errore." );
						}
						// A blank line, end of input, or a read error (which leaves the input
						// null) ends the loop.
						if(inputFromKeyboard==null || inputFromKeyboard.isEmpty())
							exit = true;
						else{
							long start = System.currentTimeMillis();
							// Each property is parsed against the loaded net and evaluated on the
							// deserialized graph.
							Property p = new Property(inputFromKeyboard,net);
							p.evaluate(trg);
							
							System.out.println("\nProperty evaluated in: " + (System.currentTimeMillis()-start) + " ms." );

						}
					}
					return;
				}
				
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
	    }
	    
	    

	    
	}

}
