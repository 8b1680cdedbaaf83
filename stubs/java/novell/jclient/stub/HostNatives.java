// Part of the stand-in for the directory server host: the Java side of the host's native
// methods. The JNI functions of stubs/native/ndshost.c (library libndshost) hand each native
// method of the engine (ConfigAbstraction, event.DSEUtil, cache.CacheInputStream,
// cache.DriverCache, PersistentLog) to the static method of the same name here.
package novell.jclient.stub;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.novell.nds.dhutil.DSErr;

import novell.jclient.JCException;

public class HostNatives
{
	private static boolean loaded;
	private static ThreadLocal driverThread = new ThreadLocal();
	private static ThreadLocal eventID = new ThreadLocal();

	/**
	 * Loads the native library: -Dnds.stub.native=<file>, else native/libndshost.so beside the
	 * classes folder or jar of the stand-in (the build's target/native), else the library path.
	 */
	public static synchronized void load()
	{
		if (loaded)
			return;
		loaded = true;
		String name = System.mapLibraryName("ndshost");
		String path = System.getProperty("nds.stub.native");
		try
		{
			if (path == null)
			{
				File here = new File(HostNatives.class.getProtectionDomain().getCodeSource().getLocation().toURI());
				File candidate = new File(new File(here.getParentFile(), "native"), name);
				if (candidate.exists())
					path = candidate.getAbsolutePath();
			}
			if (path != null)
				System.load(path);
			else
				System.loadLibrary("ndshost");
		}
		catch (Throwable t)
		{
			System.err.println("Host native library " + (path != null ? path : name) + " not loaded: " + t);
		}
	}

	// ---------------------------------------------------------------- ConfigAbstraction

	public static void setDriverThreadID(long driverID, boolean clear)
	{
		driverThread.set(clear ? null : Long.valueOf(driverID));
	}

	public static long getDriverThreadID()
	{
		Long id = (Long) driverThread.get();
		return id == null ? 0 : id.longValue();
	}

	public static void setThreadEventID(String id) throws DSErr
	{
		eventID.set(id == null || id.length() == 0 ? null : id);
	}

	public static String getThreadEventID()
	{
		return (String) eventID.get();
	}

	/**
	 * The password of the driver entry, or null.
	 */
	public static String getDriverPassword(long driverID)
	{
		try
		{
			return Directory.get().getPassword(driverID);
		}
		catch (JCException e)
		{
			return null;
		}
	}

	/**
	 * A named password: the second part of a DirXML-NamedPasswords value, encrypted with the
	 * directory's key (see encryptNamedPassword).
	 */
	public static String c23(byte[] encrypted) throws DSErr
	{
		try
		{
			return new String(cipher(Cipher.DECRYPT_MODE, Directory.get().key(), encrypted), "UTF-8");
		}
		catch (Exception e)
		{
			throw new DSErr(-255);
		}
	}

	public static byte[] encryptNamedPassword(String password) throws DSErr
	{
		try
		{
			return cipher(Cipher.ENCRYPT_MODE, Directory.get().key(), password.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			throw new DSErr(-255);
		}
	}

	// ---------------------------------------------------------------- event.DSEUtil

	/**
	 * Encrypts with a key derived from pKey.
	 */
	public static byte[] s1(byte[] value, byte[] key) throws DSErr
	{
		try
		{
			return cipher(Cipher.ENCRYPT_MODE, key, value);
		}
		catch (GeneralSecurityException e)
		{
			throw new DSErr(-255);
		}
	}

	public static byte[] s2(byte[] value, byte[] key) throws DSErr
	{
		try
		{
			return cipher(Cipher.DECRYPT_MODE, key, value);
		}
		catch (GeneralSecurityException e)
		{
			throw new DSErr(-255);
		}
	}

	/**
	 * The host keeps private keys as they are: the transform is a copy.
	 */
	public static byte[] s3(byte[] value) throws DSErr
	{
		return value == null ? null : value.clone();
	}

	private static byte[] cipher(int mode, byte[] key, byte[] data) throws GeneralSecurityException
	{
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key == null ? new byte[0] : key);
		byte[] k = new byte[16];
		System.arraycopy(digest, 0, k, 0, 16);
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(k, "AES"));
		return c.doFinal(data);
	}

	/**
	 * A new random directory key.
	 */
	public static byte[] newKey()
	{
		byte[] k = new byte[16];
		new SecureRandom().nextBytes(k);
		return k;
	}

	// ---------------------------------------------------------------- cache

	public static byte[] readCacheBlock(long entryID, long position) throws DSErr
	{
		return CacheFile.read(entryID, position);
	}

	public static void purgeCacheBlock(long entryID, long count) throws DSErr
	{
		CacheFile.purge(entryID, count);
	}

	public static void writeCacheBlock(long entryID, byte[] b, long end) throws DSErr
	{
		CacheFile.write(entryID, b, end);
	}

	// ---------------------------------------------------------------- PersistentLog

	/**
	 * There is no log service.
	 */
	public static boolean isOntarioAvailable()
	{
		return false;
	}

	public static void writeToLogService(String clientID, long eventID, long severity, String entryDN, long entryType,
			String target, long targetType, String subTarget, String text1, String text2, String text3, long category,
			long tickCount, long done, long eventTime, long dataType, byte[] eventData)
	{
	}
}
