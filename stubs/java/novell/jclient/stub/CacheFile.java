// Part of the stand-in for the directory server host: a driver's event cache file
// <entryID>.TAO in the folder -Dnds.stub.cacheDir (default: the working directory). Layout:
// FF 44 58 03, then two big-endian uint32 offsets (start of live data, end of valid data)
// relative to the 12-byte prefix, then the event records.
package novell.jclient.stub;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import com.novell.nds.dhutil.DSErr;

public class CacheFile
{
	private static final int BLOCK = 65536;
	private static Map locks = new HashMap();

	public static File file(long id)
	{
		return new File(System.getProperty("nds.stub.cacheDir", "."), id + ".TAO");
	}

	public static Object lockFor(long id)
	{
		synchronized (locks)
		{
			Object lock = locks.get(Long.valueOf(id));
			if (lock == null)
			{
				lock = new Object();
				locks.put(Long.valueOf(id), lock);
			}
			return lock;
		}
	}

	private static RandomAccessFile open(long id) throws IOException
	{
		RandomAccessFile f = new RandomAccessFile(file(id), "rw");
		if (f.length() < 12)
		{
			f.setLength(0);
			f.write(new byte[] { (byte) 0xFF, 0x44, 0x58, 0x03 });
			f.writeInt(0);
			f.writeInt(0);
		}
		return f;
	}

	/**
	 * Adds records at the end of the valid data.
	 */
	public static void append(long id, byte[] records) throws IOException
	{
		synchronized (lockFor(id))
		{
			RandomAccessFile f = open(id);
			try
			{
				f.seek(8);
				long next = f.readInt() & 0xFFFFFFFFL;
				f.seek(12 + next);
				f.write(records);
				f.seek(8);
				f.writeInt((int) (next + records.length));
			}
			finally
			{
				f.close();
			}
		}
	}

	/**
	 * The next block of live data from position (counted from the start of live data); -734 when
	 * there is none.
	 */
	public static byte[] read(long id, long position) throws DSErr
	{
		synchronized (lockFor(id))
		{
			if (!file(id).exists())
				throw new DSErr(-734);
			try
			{
				RandomAccessFile f = open(id);
				try
				{
					f.seek(4);
					long first = f.readInt() & 0xFFFFFFFFL;
					long next = f.readInt() & 0xFFFFFFFFL;
					long from = first + position;
					if (from >= next)
						throw new DSErr(-734);
					byte[] block = new byte[(int) Math.min(BLOCK, next - from)];
					f.seek(12 + from);
					f.readFully(block);
					return block;
				}
				finally
				{
					f.close();
				}
			}
			catch (IOException e)
			{
				throw new DSErr(-255);
			}
		}
	}

	/**
	 * Drops count bytes from the start of live data; when all is consumed the file starts over.
	 */
	public static void purge(long id, long count) throws DSErr
	{
		synchronized (lockFor(id))
		{
			if (!file(id).exists())
				throw new DSErr(-734);
			try
			{
				RandomAccessFile f = open(id);
				try
				{
					f.seek(4);
					long first = f.readInt() & 0xFFFFFFFFL;
					long next = f.readInt() & 0xFFFFFFFFL;
					first = Math.min(next, first + count);
					if (first == next)
					{
						first = 0;
						next = 0;
						f.setLength(12);
					}
					f.seek(4);
					f.writeInt((int) first);
					f.writeInt((int) next);
				}
				finally
				{
					f.close();
				}
			}
			catch (IOException e)
			{
				throw new DSErr(-255);
			}
		}
	}

	/**
	 * Overwrites live data at position (counted from the start of live data).
	 */
	public static void write(long id, byte[] b, long position) throws DSErr
	{
		synchronized (lockFor(id))
		{
			try
			{
				RandomAccessFile f = open(id);
				try
				{
					f.seek(4);
					long first = f.readInt() & 0xFFFFFFFFL;
					long next = f.readInt() & 0xFFFFFFFFL;
					f.seek(12 + first + position);
					f.write(b);
					if (first + position + b.length > next)
					{
						f.seek(8);
						f.writeInt((int) (first + position + b.length));
					}
				}
				finally
				{
					f.close();
				}
			}
			catch (IOException e)
			{
				throw new DSErr(-255);
			}
		}
	}
}
