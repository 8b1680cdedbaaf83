// Part of the stand-in for the directory server host: stands in for the directory server's part of
// loading the engine. It loads the directory file (-Dnds.stub.file), starts the engine, runs the
// console until "quit" or the end of its input, stops the engine and writes the directory back.
//
//   java -Dnds.stub.file=dir.xml novell.jclient.stub.Host
package novell.jclient.stub;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import com.novell.nds.dirxml.engine.DirXML;

import novell.jclient.JClient;

public class Host
{
	public static void main(String[] args) throws Exception
	{
		run(new BufferedReader(new InputStreamReader(System.in)));
		System.exit(0);
	}

	/**
	 * Starts the engine, runs the console commands read from the input, then stops the engine and
	 * writes the directory back.
	 */
	public static void run(BufferedReader in) throws Exception
	{
		JClient.initialize();
		DirXML.startup();
		try
		{
			Console.readCommands(in);
		}
		finally
		{
			DirXML.shutdown();
			JClient.cleanup();
		}
	}
}
