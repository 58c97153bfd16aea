/*
 * Answers requests read from one stream on another until the input ends or fails. A request begins
 * with a four-byte little-endian length: zero is a ping answered with zero, and any other value is
 * followed by that many class bytes, which are transformed and returned as a length plus the
 * bytes. Each flushed reply starts a watchdog that the next request's arrival interrupts.
 */
package com.melsaro.javashared.transform;

import com.melsaro.javashared.infra.Logger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CommunicationThread extends Thread
{
	private ClassTransformer transformer = null;
	private InputStream input = null;
	private OutputStream output = null;

	public CommunicationThread(ClassTransformer transformer, InputStream input, OutputStream output)
	{
		super("Communication thread");
		this.transformer = transformer;
		this.input = input;
		this.output = output;
	}


	private void processPingRequest() throws IOException
	{
		writeInt(output, 0);
		Logger.getLogger().println("Ping done");
	}

	private void processTransformRequest(int byteCodeSize)
		throws IOException
	{
		Logger.getLogger().println("processTransformRequest begin");
		byte[] byteCode = readNBytes(input, byteCodeSize);
		Logger.getLogger().println("read bytes: " + byteCode.length);

		// Falls back to the received bytes, so a transformer that throws sends the request back
		// unchanged.
		byte[] newByteCode = byteCode;

		try
		{
			newByteCode = transformer.transform(byteCode);
			Logger.getLogger().println("transform done.");
		}
		catch(Exception e)
		{
			// TODO send proper information - exception message or tool exit code or something.
			e.printStackTrace(System.err);
		}

		Logger.getLogger().println("going to write bytes: " + newByteCode.length);
		writeInt(output, newByteCode.length);
		Logger.getLogger().println("wrote len");
		output.write(newByteCode);
		Logger.getLogger().println("wrote bytes: " + newByteCode.length);
	}


	private int readInt(InputStream in)
		throws IOException
	{
		int ch1 = in.read();
		int ch2 = in.read();
		int ch3 = in.read();
		int ch4 = in.read();
		// Bytes are 0 to 255 and end of stream is -1, so the OR goes negative only when the input
		// ran out.
		if ((ch1 | ch2 | ch3 | ch4) < 0)
		{
			throw new EOFException();
		}

		// For example, bytes 0x10 0x00 0x00 0x00 give 16.
		return (ch4 << 24) + (ch3 << 16) + (ch2 << 8) + ch1;      // Little endian byte order.
	}

	private byte[] readNBytes(InputStream in, int n)
		throws IOException
	{
		byte[] nBytes = new byte[n];
		int offset = 0;
		int bytesRead = 0;
		while (offset < nBytes.length)
		{
			// A read may return fewer bytes than asked for, so reading repeats until all n are in.
			bytesRead = in.read(nBytes, offset, nBytes.length - offset);
			if (bytesRead < 0)
			{
				throw new EOFException();
			}
			offset += bytesRead;
		}
		return nBytes;
	}

	public void run()
	{
		WatchdogThread watchdogThr = null;
		try
		{
			while (true)
			{
				Logger.getLogger().println("CommThrIter begin");

				// Read the length of the byte code array.
				int byteCodeSize = readInt(input);
				Logger.getLogger().println("byteCodeSize = " + byteCodeSize);

				if (watchdogThr != null)
				{
					// The next request arrived in time, so the previous watchdog must not end the
					// process.
					watchdogThr.interrupt();
				}

				// 'Ping' request.
				if (byteCodeSize == 0)
				{
					processPingRequest();
				}
				// Transformation request
				else
				{
					processTransformRequest(byteCodeSize);
				}

				output.flush();
				watchdogThr = new WatchdogThread();
				watchdogThr.start();

				Logger.getLogger().println("CommThrIter end");
			}
		}
		catch(EOFException eofe)
		{
			Logger.getLogger().printStackTrace(eofe);
		}
		catch(IOException ioe)
		{
			Logger.getLogger().printStackTrace(ioe);
			ioe.printStackTrace(System.err);
		}

		// Stop the watchdog if needed.
		if (watchdogThr != null)
		{
			// Without this, the pending watchdog would still exit the process once its sleep ends.
			watchdogThr.interrupt();
		}
	}


	private void writeInt(OutputStream out, int intVal)
		throws IOException
	{
		// Lowest byte first, matching readInt; 300 goes out as 0x2C 0x01 0x00 0x00.
		out.write((intVal >> 0) & 0xff);
		out.write((intVal >> 8) & 0xff);
		out.write((intVal >> 16) & 0xff);
		out.write((intVal >> 24) & 0xff);
	}

}
