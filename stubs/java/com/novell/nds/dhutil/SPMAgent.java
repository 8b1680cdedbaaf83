// Stand-in for the directory server host's utility library (com.novell.nds.dhutil): the
// password agent. The distribution password is the entry's password in the in-memory directory;
// simple passwords are kept per entry and tag.
package com.novell.nds.dhutil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import novell.jclient.JCContext;
import novell.jclient.JCException;
import novell.jclient.stub.Directory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Imitates the password agent over the in-memory directory. Distribution passwords are read from
 * and written to the entry's own password. Simple passwords sit in a static map keyed by entry ID
 * and tag, and each access to the map locks it. DNs become entry IDs through entryID, which turns
 * a JCException into a DSErr. Setters and the delete return 0 or the error code, and deleting a
 * simple password that is not there gives -602.
 */
public class SPMAgent
{
	/** "<entry ID>/<tag>" → byte[] */
	private static Map simplePasswords = new HashMap();

	/**
	 * One password, from an XDS <value> or from the store.
	 */
	public static class PasswordInfo
	{
		private String password;
		private int operation;
		private Element operationElement;

		public PasswordInfo(Element valueElem, int operation)
		{
			this.operation = operation;
			StringBuffer text = new StringBuffer();
			for (Node n = valueElem.getFirstChild(); n != null; n = n.getNextSibling())
				if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
					text.append(n.getNodeValue());
			password = text.toString();
			for (Node n = valueElem.getParentNode(); n instanceof Element; n = n.getParentNode())
			{
				Element e = (Element) n;
				if (e.hasAttribute("class-name") || e.hasAttribute("src-dn") || e.hasAttribute("dest-dn"))
				{
					operationElement = e;
					break;
				}
			}
		}

		PasswordInfo(String password)
		{
			this.password = password;
			this.operation = 5;
		}

		public String getPassword()
		{
			return password;
		}

		/**
		 * The password, or null for a remove (operations 3, 6, 7).
		 */
		public String getPassword(boolean forSet)
		{
			return operation == 3 || operation == 6 || operation == 7 ? null : password;
		}

		public String getSrcDN()
		{
			return attribute("src-dn");
		}

		public String getDestDN()
		{
			return attribute("dest-dn");
		}

		public String getClassName()
		{
			return attribute("class-name");
		}

		public String getAssociation()
		{
			if (operationElement == null)
				return null;
			for (Node n = operationElement.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && "association".equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName()))
					return n.getTextContent();
			return null;
		}

		public long getSetFlags()
		{
			return 0;
		}

		public byte[] getSimpleData()
		{
			try
			{
				return password == null ? null : password.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				return null;
			}
		}

		private String attribute(String name)
		{
			if (operationElement == null || !operationElement.hasAttribute(name))
				return null;
			return operationElement.getAttribute(name);
		}
	}

	public static int extractDClientContext(JCContext ctx)
	{
		return 1;
	}

	private static long entryID(String dn) throws DSErr
	{
		Directory d = Directory.get();
		try
		{
			return d.lookup(dn, dn.startsWith("\\") ? "00.\\+=*'" : "00..+=*\\", null);
		}
		catch (JCException e)
		{
			throw new DSErr(e.getErrorCode());
		}
	}

	/**
	 * The password of the entry, or null if it has none.
	 */
	public static PasswordInfo getSPMDistPassword(String agent, String driverDN, String tree, String userDN, long flags)
			throws DSErr
	{
		try
		{
			return new PasswordInfo(Directory.get().getPassword(entryID(userDN)));
		}
		catch (JCException e)
		{
			return null;
		}
	}

	/**
	 * Sets the password of the entry; 0 = success, else the error code.
	 */
	public static int setSPMDistPassword(String agent, String driverDN, String tree, String userDN, String password,
			long flags)
	{
		try
		{
			Directory.get().setPassword(entryID(userDN), password);
			return 0;
		}
		catch (DSErr e)
		{
			return e.getCode();
		}
		catch (JCException e)
		{
			return e.getErrorCode();
		}
	}

	public static PasswordInfo getSimplePassword(int dclientContext, String dn, int methodID, String tag) throws DSErr
	{
		byte[] data;
		synchronized (simplePasswords)
		{
			data = (byte[]) simplePasswords.get(entryID(dn) + "/" + tag);
		}
		try
		{
			return data == null ? null : new PasswordInfo(new String(data, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			return null;
		}
	}

	public static int setSimplePassword(int dclientContext, String dn, int methodID, String tag, byte[] data)
	{
		try
		{
			long id = entryID(dn);
			synchronized (simplePasswords)
			{
				simplePasswords.put(id + "/" + tag, data);
			}
			return 0;
		}
		catch (DSErr e)
		{
			return e.getCode();
		}
	}

	public static int deleteSimplePassword(int dclientContext, String dn, int methodID, String tag)
	{
		try
		{
			long id = entryID(dn);
			synchronized (simplePasswords)
			{
				return simplePasswords.remove(id + "/" + tag) == null ? -602 : 0;
			}
		}
		catch (DSErr e)
		{
			return e.getCode();
		}
	}
}
