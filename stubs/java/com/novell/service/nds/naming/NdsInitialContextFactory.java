// Stand-in for the directory client library (JNDI provider): the initial context of a tree and
// its schema context, over the one directory of the JVM of the host stand-in
// (novell.jclient.stub.Directory.get(): the file named by the system property nds.stub.file,
// written back when the program ends), so that the engine in the same JVM gets the schema
// events. The schema context takes names [attributes|classes, definition name]:
// createSubcontext defines, destroySubcontext removes, modifyAttributes(ADD_ATTRIBUTE) adds
// Object Optional Attributes to a class. Everything else is not supported.
package com.novell.service.nds.naming;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.spi.InitialContextFactory;

import com.novell.service.nds.NdsDistinguishedName;
import com.novell.service.nds.NdsInteger;
import com.novell.service.nds.NdsOctetString;

import novell.jclient.JCException;
import novell.jclient.stub.Directory;

/**
 * Hands out dynamic-proxy DirContexts over the shared in-memory directory and refuses a provider
 * URL that names another tree. One invocation handler serves both the tree context and, through
 * getSchema, the schema context. On the schema side it routes createSubcontext, destroySubcontext
 * and modifyAttributes, when called with a Name, to the directory's define, remove and add calls.
 * It turns a JCException from those calls into a NamingException. Proxies compare equal only to
 * themselves.
 */
public class NdsInitialContextFactory implements InitialContextFactory
{
	public Context getInitialContext(Hashtable env) throws NamingException
	{
		String tree = (String) env.get(Context.PROVIDER_URL);
		Directory d = Directory.get();
		if (tree != null && !tree.equalsIgnoreCase(d.tree))
			throw new ServiceUnavailableException("Tree " + tree + " not found (the directory file holds " + d.tree + ")");
		return context(new Handler(d, false));
	}

	private static DirContext context(Handler h)
	{
		return (DirContext) Proxy.newProxyInstance(DirContext.class.getClassLoader(), new Class[] { DirContext.class }, h);
	}

	/**
	 * The tree's initial context (schema false), whose getSchema gives the schema context.
	 */
	private static class Handler implements InvocationHandler
	{
		private Directory d;
		private boolean schema;

		Handler(Directory d, boolean schema)
		{
			this.d = d;
			this.schema = schema;
		}

		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
		{
			String op = m.getName();
			Class[] types = m.getParameterTypes();
			if (op.equals("equals"))
				return Boolean.valueOf(proxy == args[0]);
			if (op.equals("hashCode"))
				return Integer.valueOf(System.identityHashCode(proxy));
			if (op.equals("toString"))
				return (schema ? "schema of tree " : "tree ") + d.tree;
			if (op.equals("close"))
				return null;
			if (!schema && op.equals("getSchema"))
				return context(new Handler(d, true));
			if (schema && types.length > 0 && types[0] == Name.class)
			{
				if (op.equals("createSubcontext") && types.length == 2)
				{
					create((Name) args[0], (Attributes) args[1]);
					return null;
				}
				if (op.equals("destroySubcontext"))
				{
					destroy((Name) args[0]);
					return null;
				}
				if (op.equals("modifyAttributes") && types.length == 3 && types[1] == int.class)
				{
					modify((Name) args[0], ((Integer) args[1]).intValue(), (Attributes) args[2]);
					return null;
				}
			}
			throw new OperationNotSupportedException(op);
		}

		/**
		 * True for [classes, name], false for [attributes, name].
		 */
		private boolean isClass(Name name) throws NamingException
		{
			if (name.size() == 2 && name.get(0).equalsIgnoreCase("classes"))
				return true;
			if (name.size() == 2 && name.get(0).equalsIgnoreCase("attributes"))
				return false;
			throw new InvalidNameException(name.toString());
		}

		private void create(Name name, Attributes attrs) throws NamingException
		{
			String def = name.get(name.size() - 1);
			if (isClass(name))
			{
				if (d.schema.cls(def) != null)
					throw new NameAlreadyBoundException(def);
				try
				{
					// A missing list attribute becomes an empty array and a missing ASN1Name
					// becomes null.
					d.defineClass(def, intValue(attrs, "Flags"), names(attrs, "Object Super Classes"),
							names(attrs, "Object Containment Classes"), names(attrs, "Object Naming Attributes"),
							names(attrs, "Object Mandatory Attributes"), names(attrs, "Object Optional Attributes"),
							octets(attrs, "ASN1Name"));
				}
				catch (JCException e)
				{
					throw refused(def, e);
				}
			}
			else
			{
				if (d.schema.attr(def) != null)
					throw new NameAlreadyBoundException(def);
				d.defineAttribute(def, intValue(attrs, "Syntax ID"), intValue(attrs, "Flags"),
						intValue(attrs, "Lower Limit"), intValue(attrs, "Upper Limit"), octets(attrs, "ASN1Name"));
			}
		}

		private void destroy(Name name) throws NamingException
		{
			String def = name.get(name.size() - 1);
			try
			{
				d.removeDefinition(def, isClass(name));
			}
			catch (JCException e)
			{
				throw refused(def, e);
			}
		}

		private void modify(Name name, int mod, Attributes attrs) throws NamingException
		{
			String def = name.get(name.size() - 1);
			if (!isClass(name) || mod != DirContext.ADD_ATTRIBUTE)
				throw new OperationNotSupportedException("modifyAttributes " + mod + " " + name);
			for (NamingEnumeration e = attrs.getIDs(); e.hasMore();)
			{
				String id = (String) e.next();
				if (!id.equalsIgnoreCase("Object Optional Attributes"))
					throw new OperationNotSupportedException("Cannot add " + id + " to class " + def);
			}
			try
			{
				d.addOptionalAttribute(def, names(attrs, "Object Optional Attributes"));
			}
			catch (JCException e)
			{
				throw refused(def, e);
			}
		}

		/**
		 * The directory's refusal: NameNotFoundException for no such attribute or class (-603,
		 * -604), else a NamingException; its root cause is the JCException with the code.
		 */
		private static NamingException refused(String def, JCException e)
		{
			String text = def + ": " + e;
			NamingException n = e.getErrorCode() == -603 || e.getErrorCode() == -604 ? new NameNotFoundException(text)
					: new NamingException(text);
			n.setRootCause(e);
			return n;
		}

		private static int intValue(Attributes attrs, String id) throws NamingException
		{
			Attribute a = attrs.get(id);
			// A missing attribute reads as 0, so a definition without Flags or limits gets 0 for
			// them.
			return a == null ? 0 : ((NdsInteger) a.get()).intValue();
		}

		private static byte[] octets(Attributes attrs, String id) throws NamingException
		{
			Attribute a = attrs.get(id);
			return a == null ? null : ((NdsOctetString) a.get()).getValue();
		}

		private static String[] names(Attributes attrs, String id) throws NamingException
		{
			Attribute a = attrs.get(id);
			List out = new ArrayList();
			for (int i = 0; a != null && i < a.size(); i++)
				out.add(((NdsDistinguishedName) a.get(i)).getDistinguishedName());
			return (String[]) out.toArray(new String[out.size()]);
		}
	}
}
