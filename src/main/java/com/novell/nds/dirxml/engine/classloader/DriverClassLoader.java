package com.novell.nds.dirxml.engine.classloader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.StringTokenizer;

/**
 * Loads classes from every .jar or .zip in the directory holding this class's own jar, plus class
 * path entries; parent is the system loader so delegation reaches application classes first.
 */
public class DriverClassLoader extends URLClassLoader implements FilenameFilter
{

	/**
	 * URLs already known from the class path; refresh skips these so no entry is added twice.
	 */
	private HashSet urls = new HashSet();

	/**
	 * Shared scratch for the 4-byte signature read; useHaha is not synchronized, so concurrent
	 * callers would overwrite each other's bytes.
	 */
	private byte[] sigBuffer = new byte[4];

	private static byte[] HAHA_SIG = new byte[]
	{
		(byte) 0x8E, (byte) 0xE4, (byte) 0xB6, (byte) 0xFA
	};

	private File baseDir = null;

	/**
	 * Constructor for DriverClassLoader.
	 */
	public DriverClassLoader()
	{
		// Base it off the system class loader so app classes can
		// get at it.
		super(new URL[0], ClassLoader.getSystemClassLoader());

		// Get the driver directory so we know what to look for
		baseDir = getBaseDir();

		//Get the java.class.path system property.
		String classPath = System.getProperty("java.class.path");
		String pathSeparator = System.getProperty("path.separator");

		StringTokenizer tokenizer = new StringTokenizer(classPath, pathSeparator);
		while (tokenizer.hasMoreTokens())
		{
			try
			{
				File element = new File(tokenizer.nextToken());
				String elementPath = element.getCanonicalPath();
				URL url = new URL("file", "", elementPath);

				if (accept(element, elementPath))
				{
					if (useHaha(url))
					{
						// Entries whose first four bytes match HAHA_SIG are added under the
						// vnd.nds.haha scheme instead of file; only those are added here, plain
						// class path entries stay with the parent loader.
						url = new URL("vnd.nds.haha", "", elementPath);
						addURL(url);
					}
				}

				// The file URL is recorded even when not added, so refresh will not add this class
				// path entry again.
				urls.add(url);
			}
			catch (Throwable t)
			{
			}
		}

		// Runs after the class path scan so that urls is filled before duplicates are checked.
		refresh();

	}

	/**
	 * Method refresh queries for additional jar files.
	 */
	public synchronized void refresh()
	{
		// Nothing to scan when getBaseDir returned null.
		if (baseDir == null)
		{
			return;
		}
		String[] jars = baseDir.list(this);
		if (jars != null && jars.length > 0)
		{
			for (int i = 0; i < jars.length; i++)
			{
				try
				{
					String fullFilename = new File(baseDir, jars[i]).getCanonicalPath();
					URL url = new URL("file", "", fullFilename);

					if (useHaha(url))
					{
						url = new URL("vnd.nds.haha", "", fullFilename);
					}
					// Only the file form is stored by the constructor for ordinary entries, so
					// this check matches it when useHaha is false.
					if (!urls.contains(url))
					{
						addURL(url);
					}
				}
				catch (Throwable t)
				{
				}
			}
		}
	}
	/**
	 * Method setAsCurrentThreadContextClassLoader.
	 */
	public void setAsCurrentThreadContextClassLoader()
	{
		Thread.currentThread().setContextClassLoader(this);
	}

	/* (non-Javadoc)
	 * @see java.io.FilenameFilter#accept(File, String)
	 */
	public boolean accept(File dir, String name)
	{
		// Case-insensitive match, so "DRIVER.JAR" is accepted too.
		name = name.toLowerCase();
		return (name.endsWith(".jar") || name.endsWith(".zip"));
	}

	/**
	 * Returns the directory containing this class's jar, or null when it cannot be worked out.
	 */
	protected File getBaseDir()
	{
		try
		{
			URL url = getClass().getResource("DriverClassLoader.class");
			if (url != null)
			{
				String filePathFull = url.getFile();

				if (filePathFull.indexOf("file:") == 0)
				{
					// For a jar URL such as "file:/opt/lib/x.jar!/pkg/C.class" the part before '!'
					// is kept, then "file:" stripped, giving /opt/lib as the result.
					String temp = filePathFull.substring(0, filePathFull.indexOf('!'));
					temp = temp.substring(temp.indexOf("file:") + 5);
					return new File(new File(temp).getParent());
				}
				if (url.getProtocol().equals("file"))
				{
					// A class folder: go up from the class file's folder once per package name, then
					// once more to the directory holding the class folder.
					File dir = new File(url.toURI()).getParentFile();
					for (int i = getClass().getName().indexOf('.'); i != -1; i = getClass().getName().indexOf('.', i + 1))
						dir = dir.getParentFile();
					return dir.getParentFile();
				}
				// The URL names a class path entry by its index after "ZIP" or "FILE"
				int devIndex = filePathFull.indexOf("ZIP");
				if (devIndex != -1)
					filePathFull = filePathFull.substring(devIndex + 3);
				else
				{
					devIndex = filePathFull.indexOf("FILE");
					if (devIndex == -1)
						return null;
					filePathFull = filePathFull.substring(devIndex + 4);
				}

				// The index text ends at the first '/', e.g. "ZIP3/..." gives "3"; Integer.decode
				// also accepts hex like "0x3".
				int slashIndex = filePathFull.indexOf('/');
				if (slashIndex == -1)
					return null;
				filePathFull = filePathFull.substring(0, slashIndex);
				int position = 0;
				try
				{
					position = Integer.decode(filePathFull).intValue();
				}
				catch (NumberFormatException nfe)
				{
					return null;
				}

				String classPath = System.getProperty("java.class.path");
				String pathSeparator = System.getProperty("path.separator");

				StringTokenizer tokenizer = new StringTokenizer(classPath, pathSeparator);
				while (tokenizer.hasMoreTokens())
				{
					// Walks the class path to the entry at that index, counting from 0; an index
					// past the end returns null.
					if (position == 0)
					{
						File entryFile = new File(tokenizer.nextToken());
						return new File(entryFile.getParent());
					}
					tokenizer.nextToken();
					position--;
				}

			}
		}
		catch (Throwable t)
		{
			t.toString();
		}
		return null;
	}

	protected boolean useHaha(URL url)
	{
		// read in signature of decoded file to see if it is an encoded file
		try
		{
			InputStream is = url.openStream();

			try
			{
				// A file shorter than four bytes, or one where read returns fewer bytes, is
				// treated as not encoded.
				if (is.read(sigBuffer) != sigBuffer.length)
				{
					return false;
				}

				for (int i = 0; i < HAHA_SIG.length; i++)
				{
					if (sigBuffer[i] != HAHA_SIG[i])
					{
						return false;
					}
				}

				return true;
			}
			finally
			{
				// Closed on every path, including the early false returns.
				is.close();
			}
		}
		catch (IOException e)
		{
			return false;
		}
	}

}
