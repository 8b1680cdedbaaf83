// Stand-in for the directory client library (novell.jclient): a connection context to the
// directory (the in-memory one of this JVM), with its name form, base and current entry.
package novell.jclient;

import java.io.ByteArrayOutputStream;
import java.util.List;

import novell.jclient.stub.DN;
import novell.jclient.stub.Directory;

public class JCContext
{
	/** The name form (delimiter string) and the base of relative names. */
	String delims = "00.\\+=*'";
	List base;
	/** The current entry, the entry logged in as (0 = none) and the open stream. */
	long entryID;
	long identityID;
	String streamAttr;
	byte[] readData;
	ByteArrayOutputStream writeData;

	public JCContext()
	{
		entryID = Directory.get().rootID;
	}

	public JCContext(int flags, String tree, String delims)
	{
		this();
		if (delims != null)
			this.delims = delims;
	}

	public JCContext duplicate() throws JCException
	{
		JCContext c = new JCContext();
		c.delims = delims;
		c.base = base;
		c.entryID = entryID;
		c.identityID = identityID;
		return c;
	}

	public void free()
	{
		readData = null;
		writeData = null;
		streamAttr = null;
	}

	public void setLocal(int flags) throws JCException
	{
	}

	public void setFlags(int set, int clear) throws JCException
	{
	}

	public void authenticate() throws JCException
	{
	}

	public void loginAsServer() throws JCException
	{
		identityID = Directory.get().serverID;
	}

	/**
	 * Logs in as the current entry; -669 when the password is not its own.
	 */
	public void login(String password) throws JCException
	{
		if (!verifyPassword(password))
			throw new JCException("login", -669);
		identityID = entryID;
	}

	/**
	 * The server gives no connection licence: always refused.
	 */
	public void licenseConnection() throws JCException
	{
		throw new JCException("licenseConnection", -672);
	}

	/**
	 * Does nothing in this stub; the library opens a connection to the server.
	 */
	public void connect(String serverDN) throws JCException
	{
	}

	public void connect(long flags, JCReferral referral) throws JCException
	{
	}

	public void connect(long flags, JCNetworkAddress address) throws JCException
	{
	}

	public JCReferral getServerReferral() throws JCException
	{
		return new JCReferral(new JCNetworkAddress[] { new JCNetworkAddress(9, "localhost", 524) });
	}

	/**
	 * Sets the name form; base null or the root ("\") = relative names start at the tree root.
	 */
	public void setBaseDN(String baseDN, String delims) throws JCException
	{
		if (delims != null)
			this.delims = delims;
		base = null;
		if (baseDN != null)
		{
			Directory d = Directory.get();
			base = DN.parse(baseDN, this.delims, null, d.tree);
			if (base.size() <= 1)
				base = null;
		}
	}

	/**
	 * The absolute name, with the tree, in this context's form.
	 */
	public String standardizeDN(String dn, String delims) throws JCException
	{
		Directory d = Directory.get();
		return d.convert(dn, this.delims, base, this.delims);
	}

	public void setEntryID(long entryID) throws JCException
	{
		this.entryID = entryID;
	}

	public long getEntryID() throws JCException
	{
		return entryID;
	}

	public void nameToID(int flags, String dn) throws JCException
	{
		entryID = Directory.get().lookup(dn, delims, base);
	}

	public void resolve(int flags, String dn) throws JCException
	{
		nameToID(flags, dn);
	}

	/**
	 * All rights: [Entry Rights] browse, add, delete, rename, supervisor; attribute rights
	 * compare, read, write, add self, supervisor.
	 */
	public long getEffectivePrivileges(String trusteeDN, String attrName) throws JCException
	{
		Directory.get().entry(entryID);
		return 0x3F;
	}

	/**
	 * Sets the password of the current entry.
	 */
	public void generateKeyPair(String password) throws JCException
	{
		Directory.get().setPassword(entryID, password);
	}

	public boolean verifyPassword(String password) throws JCException
	{
		return Directory.get().getPassword(entryID).equals(password);
	}

	public void changePassword(String oldPassword, String newPassword) throws JCException
	{
		Directory d = Directory.get();
		String current = null;
		try
		{
			current = d.getPassword(entryID);
		}
		catch (JCException e)
		{
			// no password yet: any old password will do
		}
		if (current != null && !current.equals(oldPassword))
			throw new JCException("changePassword", -669);
		d.setPassword(entryID, newPassword);
	}

	public JCEntryIterator createIterator(JCSearchFilter filter) throws JCException
	{
		return JClient.search(this, filter);
	}
}
