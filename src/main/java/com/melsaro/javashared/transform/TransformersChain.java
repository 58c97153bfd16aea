package com.melsaro.javashared.transform;

import com.melsaro.javashared.infra.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Each agent receives the previous agent's output; a null result keeps the bytes that agent was
 * given.
 */
public class TransformersChain implements ClassTransformer
{
	private AgentData agents[];
	private File dumpFolder;

	public TransformersChain(List agentsList)
	{
		agents = (AgentData[])agentsList.toArray(new AgentData[agentsList.size()]);
	}


	private void dumpByteCode(String className, byte[] byteCode, String suffix)
	{
	    // user preferred not to dump.
	    if (dumpFolder == null)
	    {
	        return;
	    }

	    try 
	    {
	        // The layout is <dump>/<stage>/<internal name>.class, so java/lang/String gives
	        // dump/Original/java/lang/String.class.
	        File file = new File(dumpFolder + File.separator + suffix + File.separator + className + ".class").getCanonicalFile();
			// The class name comes from the class bytes, and this check keeps a name with ".."
			// segments from writing outside the dump folder.
			if (!isInsideFolder(file, dumpFolder))
			{
				System.err.println("Class " + className + " cannot be dumped under " + dumpFolder);
				return;
			}
			File dumpDir = file.getParentFile();
			dumpDir.mkdirs();

			OutputStream out= new FileOutputStream(file);
			try
			{
				out.write(byteCode);
			}
			finally
			{
				out.close();
			}
	    }
	    catch (IOException e) {
			e.printStackTrace();
	    }
	}

	// Checks that the given canonical file lies below the given folder.
	private static boolean isInsideFolder(File file, File folder) throws IOException
	{
		String basePath = folder.getCanonicalFile().getPath();
		// The trailing separator stops a sibling such as /dumpX from matching /dump.
		if (!basePath.endsWith(File.separator))
		{
			basePath += File.separator;
		}
		return file.getPath().startsWith(basePath);
	}

	// Removes the folder with everything in it, so an earlier run's dump is not mixed with this one.
	private static void removeDirectory(File dir)
	{
		String[] names = dir.list();
		for (int i = 0; names != null && i < names.length; i++)
		{
			File file = new File(dir, names[i]);
			if (file.isDirectory())
			{
				removeDirectory(file);
			}
			else
			{
				file.delete();
			}
		}
		dir.delete();
	}

	public void setDumpFolder(String dumpPath)
	{
	    // user preferred not to dump
			if (dumpPath == null || dumpPath.trim().length() == 0)
			{
					return;
			}

			dumpFolder = new File(dumpPath);

			// A plain file in the way of the dump folder is deleted.
			if (dumpFolder.exists())
			{
				if (dumpFolder.isDirectory())
				{
					removeDirectory(dumpFolder);
				}
				else
				{
					dumpFolder.delete();
				}
			}
	}


	public byte[] transform(byte[]  classBytes)
	{
		byte[] newClassBytes = null;
		String className = ByteCodeUtil.getClassName(classBytes);

		// Used for dumping the bytecode (if enabled).
		dumpByteCode(className, classBytes, "Original");

		for(int i=0; i<agents.length; i++)
		{
			try
			{
				AgentData agentData = agents[i];

				Logger.getLogger().println("Letting agent " + agentData.id + " do the transformation");
				newClassBytes = agentData.transformer.transform(classBytes);

				if (newClassBytes != null)
				{
					classBytes = newClassBytes;
				}

				// Dump the current class version.
				dumpByteCode(className, classBytes, (i+1) + "." + agentData.id);
			}
			catch(NoSuchElementException ex)	
			{
				// Logged only; the bytes stay as they were and the next agent continues.
				Logger.getLogger().println("Agent " + agents[i].id + " does not have mapping for class: " + className);
			}
			catch(Exception e)
			{
				// TODO Send proper information - exception message or tool exit code or something.
				e.printStackTrace(System.err);
			}
		}

		// Used for dumping the bytecode (if enabled).
		dumpByteCode(className, classBytes, "Final");

		Logger.getLogger().println("Transform done for "+className);
		return classBytes;
	}
}
