package com.melsaro.javashared.transform;

import com.melsaro.javashared.agentloader.AgentClassLoader;
import com.melsaro.javashared.agentloader.AgentClassLoadersManager;
import com.melsaro.javashared.infra.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
Java class transformer server.
Arguments are pairs of [agent id][jar file], optionally mixed with "-debug <log prefix>" and "-dump <folder>".

Each agent's transformer class is named by the Main-Transformer-Class attribute of its jar's manifest.
The transformers are chained in the order given on the command line, and transformation requests are
read from standard input and answered on standard output.
*/
public class TransformServer 
{		
	private List agentsList;
  	private String dumpFolder;
	private static boolean debugMode = false;

	public TransformServer(String[] args)
	{
		// Kept before redirection because standard output carries the protocol replies, and any
		// other print there would corrupt them.
		PrintStream realOutStream = System.out;

		// Silence both System.out and System.err.
		try 
		{
			// Stray prints from agents or libraries are discarded unless -debug later points them
			// to log files.
			System.setErr(new PrintStream(new EmptyStream(this)));
			System.setOut(new PrintStream(new EmptyStream(this)));	
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}

		// Parsed after silencing, so the -debug log files replace the discarding streams.
		parseArgs(args);

		// All agents are loaded before the thread starts, so no request is served before the chain
		// is built.
		ClassTransformer classTransformer = createUnifiedTransformer();

		Logger.getLogger().turnOn();
		
		CommunicationThread commThr = new CommunicationThread(classTransformer, System.in, realOutStream);
		// The constructor returns at once; the communication thread, which is not a daemon, keeps
		// the JVM alive.
		commThr.start();
	}

	private ClassTransformer createUnifiedTransformer()
	{
		// Create a class loader and a transformer for each agent.
		Iterator iterObj = agentsList.iterator();
		while (iterObj.hasNext())
		{
			try
			{
				// Check the jar exists.
				AgentData ad = (AgentData)iterObj.next(); 	
				File f = new File(ad.jarName); 
				if (!f.exists())
				{
					System.err.println("Jar "+ ad.jarName + " of agent "+ ad.id + " not found!");
					// Agents that cannot be set up are removed, so the chain only holds agents
					// with a transformer.
					iterObj.remove();
					continue;
				}
				ClassLoader cl = AgentClassLoadersManager.createAgentClassLoader(ad.id, ad.jarName, this);
				AgentClassLoader agentLoader = (AgentClassLoader)cl;

				Logger.getLogger().turnOn();

				// Create an instance of the agent's class transformer named in the jar's manifest.
				String className = agentLoader.getManifestAttribute(ClassTransformer.TRANSFORMER_CLASS_ATTR);
				if (className != null)
				{
					Logger.getLogger().shutOff();
					ad.transformer = (ClassTransformer)cl.loadClass(className).newInstance();
				}
				else
				{
					System.err.println("Jar " + ad.jarName + " of agent " + ad.id + " does not have attribute " +
											ClassTransformer.TRANSFORMER_CLASS_ATTR + " defined in its manifest");
					iterObj.remove();
				}
			}
			catch (Exception e)
			{
				// Remove the agent so it won't try to initialized each class.
				iterObj.remove();
				e.printStackTrace();
			}
			finally
			{
				// Shutoff the logger in any case.
				Logger.getLogger().shutOff();
			}
		}

		// Agents keep their command-line order.
		TransformersChain transChain = new TransformersChain(agentsList);
		transChain.setDumpFolder(dumpFolder);

		return transChain;
	}

	public static boolean isDebugMode()
	{
		return debugMode;
	}

 	public static void main(String[] args)
	{
		Logger.getLogger().shutOff();
		new TransformServer(args);
	}

	private void parseArgs(String[] args)
	{
		agentsList = new ArrayList();
		AgentData agentData = null;

		// "-debug" and "-dump" each take the next argument as their value; any other argument is
		// an agent id, followed by its jar.
		for(int x=0 ; x<args.length ; x++)
		{
			String arg = args[x];
			if (arg.equals("-debug"))
			{
				// Debug mode? Read next parameter as log file prefix.
				arg = args[++x];
				setDebugStream(arg);
				debugMode = true;
			}
			else if (arg.equals("-dump"))
			{
				arg = args[++x];
				dumpFolder = arg;
			}
			// Agent data?
			else
			{
				agentData = new AgentData();
				agentData.id = arg;			//the agent id
				arg = args[++x];
				agentData.jarName = arg;		//and the agent's jar file
					
				agentsList.add(agentData);
			}
		}
	}

	private void setDebugStream(String outputDir) 
	{
		try 
		{
			System.setErr(new PrintStream(new FileOutputStream(outputDir + "_java_err.log", true), true));
			System.setOut(new PrintStream(new FileOutputStream(outputDir + "_java_out.log", true), true));
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}


	/**
	 * Discards every byte written to it.
	 */
	static class EmptyStream extends OutputStream
	{
		final TransformServer server;

		EmptyStream(TransformServer server) throws FileNotFoundException
		{
			this.server = server;
		}


		public void write(int i)
		{
		}
	}

}
