/*
 * Reads eDirectory entries through a JCContext and appends them to a DOM node as <instance>
 * elements, and separately appends the schema as a <schema-def> element. The overloads that take
 * value and attribute filters build a JCSearchFilter with createSimpleFilter, which uses
 * forceAssociationAttribute to make sure DirXML-Associations is read. createSimpleFilter also
 * reports whether the caller asked for that attribute. The main readObjects walks the matching
 * entries and calls addInstance for each one. addInstance turns each value into XML, drops or
 * rewrites sensitive and password values, and emits <association> elements only for the driver
 * named by the "vrDriverDN" thread group variable.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dhutil.NMASSimplePwd;
import com.novell.nds.dhutil.SPMAgent;
import com.novell.nds.dirxml.engine.event.DSEAttributeValue;
import com.novell.nds.dirxml.engine.event.DSEAttributeValueFactory;
import com.novell.nds.dirxml.engine.event.DSEAttributeValueXml;
import com.novell.nds.dirxml.engine.event.DSECaseExactString;
import com.novell.nds.dirxml.engine.event.DSEStream;
import com.novell.xml.dom.DOMUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import novell.jclient.JCAttributeDef;
import novell.jclient.JCCEstringValue;
import novell.jclient.JCClassDef;
import novell.jclient.JCClassnameValue;
import novell.jclient.JCContext;
import novell.jclient.JCCounterValue;
import novell.jclient.JCEntryData;
import novell.jclient.JCEntryInfo;
import novell.jclient.JCEntryInfoEmptyFieldException;
import novell.jclient.JCEntryIterator;
import novell.jclient.JCException;
import novell.jclient.JCPathValue;
import novell.jclient.JCReadFilter;
import novell.jclient.JCSearchExp;
import novell.jclient.JCSearchFilter;
import novell.jclient.JCSearchSubExp;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.JClient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helper class to read NDS eDirectory objects from JCConnection and
 * convert these objects to an XDS (<input> element) for transmission
 * to Engine.
 *
 */
public class NDSReader
{
	/**
	 * An XDS will be created. The <instance> elements will
	 * be structured exactly as NDS expects them.
	 *
	 */
	public final static int TYPE_DEFAULT = 0;
	
	/**
	 * An XDS will be created. The <instance> elements will
	 * be structured exactly as NDS expects them with the
	 * exception that each complex syntax will be XML encoded.
	 *
	 */
	public final static int TYPE_XML = 1;
	
	// **********************************************************************
	// Static Functions
	// **********************************************************************


	/**
	 * Read the eDirectory objects. The attribute filter is a simple
	 * list of attribute names.  The value filter is a simple list
	 * of values.
	 */
	public static void readObjects(JCContext context, String baseEntry,
							JCValue[] valueFilter, String[] attributeFilter, int scope,
							Node target, OperationData opData,
							Map permittedAttrs, Driver driver)
		throws VRDException
	{
		try
		{
			// A one-element array acts as an out parameter, so createSimpleFilter can return the
			// filter and also report whether the caller asked for the association attribute.
			boolean[] associationsRequested = { false };
			JCSearchFilter filter = createSimpleFilter(valueFilter, attributeFilter, scope, associationsRequested);
			readObjects(context, baseEntry, filter, target, opData, permittedAttrs, driver, associationsRequested[0]);
		}
		catch ( JCException e)
		{
			throw new VRDException(e);
		}
	}

	/**
	 * Read the eDirectory objects below the named base entry.
	 */
	public static void readObjects(JCContext context, String baseEntry,
							JCSearchFilter filter,
							Node target, OperationData opData,
							Map permittedAttrs, Driver driver, boolean associationsRequested)
		throws VRDException
	{
		Entry contextEntry = null;
		// A null or empty base DN leaves contextEntry null, so the main readObjects starts from
		// wherever the caller's context already points.
		if (baseEntry != null && baseEntry.length() != 0)
		{
			contextEntry = new Entry(baseEntry);
		}
		readObjects(context, contextEntry, filter, target, opData,
						permittedAttrs, driver, associationsRequested);
	}

	/**
	 * Read the eDirectory objects. The attribute filter is a simple
	 * list of attribute names.  The value filter is a simple list
	 * of values.
	 */
	public static void readObjects(JCContext context, Entry baseEntry,
							JCValue[] valueFilter, String[] attributeFilter, int scope,
							Node target, OperationData opData,
							Map permittedAttrs, Driver driver)
		throws VRDException
	{
		try
		{
			boolean[] associationsRequested = { false };
			JCSearchFilter filter = createSimpleFilter(valueFilter, attributeFilter, scope, associationsRequested);
			readObjects(context, baseEntry, filter, target, opData, permittedAttrs, driver, associationsRequested[0]);
		}
		catch ( JCException e)
		{
			throw new VRDException(e);
		}
	}

	/**
	 * Read the eDirectory objects. With base scope the entry is read
	 * directly; otherwise an iterator over the search filter is used.
	 * An <instance> element is added to the target for each entry.
	 */
	public static void readObjects(JCContext context, Entry baseEntry,
							JCSearchFilter filter, Node target, OperationData opData,
							Map permittedAttrs, Driver driver, boolean associationsRequested)
		throws VRDException
	{
		JCContext contextContext = null;
		JCContext instanceContext = null;
		try
		{
			// The work runs on a duplicate, so goTo and setBaseDN never move the caller's context;
			// the finally block frees this copy.
			contextContext = context.duplicate();
			if (baseEntry != null)
			{
				baseEntry.goTo(contextContext);
			}
			contextContext.setBaseDN(null, "10.\\+=*'");
			// The second copy is made after setBaseDN so that it carries the same base setting.
			// addInstance uses it for DN standardizing and stream reads, which keeps those calls
			// off the context that the iterator is using.
			instanceContext = contextContext.duplicate();
			if (filter.scope == 0)
			{
				JCEntryInfo entryInfo = JClient.getEntryInfo(
						contextContext, (int)filter.entryFlags);
				JCValue[] attributeValues = null;
				// If readEntry fails, attributeValues stays null and addInstance still appends an
				// <instance> element, only with no <attr> children; a getEntryInfo failure instead
				// goes to the outer catch.
				try {
					attributeValues = JClient.readEntry(
							contextContext, filter.valueInfoType, filter.rfilter);
				} catch (JCException e) {
					//leave the attributeValues array null.
				}
				addInstance(instanceContext, entryInfo, attributeValues,
					target, opData, permittedAttrs, driver, associationsRequested);
			}
			else
			{
				JCEntryIterator entryIter = contextContext.createIterator(filter);
				try
				{
					// current() yields the first entry and next(0) each later one; a null result
					// ends the loop.
					for (JCEntryData entryData = entryIter.current(); entryData != null;
						entryData = entryIter.next(0))
					{
						addInstance(instanceContext,
								entryData.entryInfo, entryData.attributeValues,
								target, opData, permittedAttrs, driver, associationsRequested);
					}
				}
				finally
				{
					// The iterator is closed even when addInstance throws partway through the
					// results.
					entryIter.close();
				}
			}
		}
		catch (JCException e)
		{
			// A missing entry read with base scope is not an error.
			if (!(e.getErrorCode() == -601
				&& filter.scope == 0))
				throw new VRDException(e);
		}
		finally
		{
			// Both duplicates are freed whether the read succeeds, is ignored or is rethrown, and
			// the caller's context is never freed here.
			if (contextContext != null)
			{
				contextContext.free();
			}
			if (instanceContext != null)
			{
				instanceContext.free();
			}
		}
	}

	/**
	 * Builds the search filter. The read filter lists the forced attribute names, or all
	 * attributes when none are given. The search expression combines the value filters, or matches
	 * every Object Class when none are given. associationsRequested[0] receives the result of the
	 * caller-request check.
	 */
	public static JCSearchFilter createSimpleFilter(JCValue[] valueFilter,
							String[] attributeFilter, int scope,
							boolean[] associationsRequested)
		throws JCException
	{
		String[] newAttributeFilter = forceAssociationAttribute(attributeFilter);
		boolean unchanged = newAttributeFilter == attributeFilter;
		// This is true only when forceAssociationAttribute returned the very same array, meaning
		// the caller passed null or already named the attribute. For example, {"CN"} becomes
		// {"DirXML-Associations","CN"} and gives false, so addInstance later hides those values as
		// <attr> elements.
		associationsRequested[0] = unchanged;
		attributeFilter = newAttributeFilter;
		JCReadFilter rfilter = null;
		// After forcing, a non-null filter always holds at least the association name, so only a
		// null filter from the caller reaches allAttributes().
		if (attributeFilter == null || attributeFilter.length == 0)
		{
			rfilter = JCReadFilter.allAttributes();
		}
		else
		{
			rfilter = new JCReadFilter(false, null, attributeFilter);
		}
		JCSearchExp fexp = null;
		if (valueFilter == null || valueFilter.length == 0)
		{
			// With no value filter, the search matches on the Object Class attribute with the
			// value "*".
			JCClassnameValue classNameFilter = new JCClassnameValue("Object Class", 17,
						0, new JCTimestamp(), "*");
			fexp = new JCSearchExp(classNameFilter);
		}
		else
		{
			// "Present" filters are grouped apart from the other filters.
			List valueAnds = new ArrayList();
			List valueOrs = new ArrayList();
			for (int i = 0; i < valueFilter.length; i++)
			{
				// Values whose operation is 17 go to the OR group; every other value goes to the
				// AND group.
				if (valueFilter[i].operation == 17)
				{
					valueOrs.add(new JCSearchExp(valueFilter[i]));
				}
				else
				{
					valueAnds.add(new JCSearchExp(valueFilter[i]));
				}
			}
			JCSearchExp[] fullSubFilter = new JCSearchExp[] { null, null };
			JCSearchExp[] ands = (JCSearchExp[]) valueAnds.toArray(
							new JCSearchExp[ valueAnds.size() ]);
			JCSearchExp[] ors = (JCSearchExp[]) valueOrs.toArray(
							new JCSearchExp[ valueOrs.size() ]);
			// Ands or Ors or single Exps?
			if (ands.length == 1)
			{
				fullSubFilter[0] = ands[0];
			}
			else if (ands.length > 1)
			{
				fullSubFilter[0] = new JCSearchExp(2,
								new JCSearchSubExp(ands));
			}
			if (ors.length == 1)
			{
				fullSubFilter[1] = ors[0];
			}
			else if (ors.length > 1)
			{
				fullSubFilter[1] = new JCSearchExp(1,
								new JCSearchSubExp(ors));
			}
			// At least one slot is filled here, because the value filter has at least one element,
			// so fexp is never left null.
			if (fullSubFilter[0] == null)
			{
				fexp = fullSubFilter[1];
			}
			else if (fullSubFilter[1] == null)
			{
				fexp = fullSubFilter[0];
			}
			else
			{
				fexp = new JCSearchExp(2,
							new JCSearchSubExp(fullSubFilter));
			}
		}
		// Only scope and the two filters come from the caller; the other numeric arguments are the
		// same for every search built here.
		JCSearchFilter filter = new JCSearchFilter(scope, 6L,
				1L, -1L, 10246L,
				3L, rfilter, fexp);
		return filter;
	}

	/**
	 * Adds an <instance> element for the entry to the target. Consecutive
	 * values of the same attribute share one <attr> element; a new
	 * attribute name results in the creation of a new <attr> element.
	 */
	protected static void addInstance(JCContext context, JCEntryInfo entryInfo,
								JCValue[] attrValues, Node target,
								OperationData opData, Map permittedAttrs, Driver driver, boolean associationsRequested)
		throws VRDException
	{
		// This context exists only while the SAS:Login Configuration hash is fetched; the finally
		// block frees it if an exception skips the normal free.
		JCContext valueContext = null;
		try
		{
			Document doc = target.getOwnerDocument();
			Element instance = doc.createElementNS(null, "instance");
			// The entry DN is standardized through the context first, and getDNForms then yields
			// the slash form and the qualified form that are written as src-dn and
			// qualified-src-dn.
			String entryDN = context.standardizeDN(entryInfo.getEntryDN().toString(), null);
			long entryID = entryInfo.getEntryID();
			long counterTotal = 0;
			String[] dns = XdsUtil.getDNForms(entryDN);
			instance.setAttributeNS(null, "src-dn", dns[0]);
			instance.setAttributeNS(null, "qualified-src-dn", dns[1]);
			instance.setAttributeNS(null, "class-name", getBaseClass(entryInfo));
			instance.setAttributeNS(null, "src-entry-id", String.valueOf(entryID));
			if (opData != null && opData.getOperationID() != null)
			{
				instance.setAttributeNS(null, "event-id", opData.getOperationID());
			}
			if (opData != null && opData.getOpData() != null)
			{
				// The operation data subtree is cloned with the target document as its owner
				// before it is appended, and is placed ahead of any <attr> children.
				Element opDataElem = (Element) XdsUtil.cloneSubtree(doc, opData.getOpData());
				instance.appendChild(opDataElem);
				DOMUtil.addNamespaceDecls(opDataElem);
			}
			target.appendChild(instance);
			String driverDN = (String)ThreadGroupVars.get("vrDriverDN");
			String driverDNNoVol = null;
			if (driverDN != null)
			{
				// The first character of driverDN is taken as its separator, and driverDNNoVol
				// drops the first component. For example, ".A.B.C" gives n=3 and "B.C". If there
				// is no second separator, indexOf returns -1, n is 0 and the whole DN is kept; an
				// empty driverDN would make charAt throw.
				char sep = driverDN.charAt(0);
				int n = driverDN.indexOf(sep, 1) + 1;
				driverDNNoVol = driverDN.substring(n);
			}
			if (attrValues != null)
			{
				String lastAttrName = null;
				Element attr = null;
				Element lastAssoc = null;
				for (int i = 0; i < attrValues.length; i++)
				{
					String name = null;
					// The factory's result is always read as a JCValue as well, so its attribute
					// name, operation, flags and timestamp are available for the checks below.
					DSEAttributeValue converted = DSEAttributeValueFactory.createValue(attrValues[i]);
					name = ((JCValue)converted).attributeName;
					// Don't process sensitive data unless allowed.
					if (Driver.isSensitiveData(name) && (driver == null || !driver.isTrustedDriver()))
					{
						StatusLog.logWarning(8000, name);
					}
					else
					{
						// permittedAttrs maps an attribute name to an Integer option. Only
						// TYPE_XML on a value that supports XML changes the output; a null map or
						// any other option keeps the default encoding.
						if (permittedAttrs != null)
						{
							Integer rawOption = (Integer)permittedAttrs.get(name);
							if (rawOption != null && rawOption.intValue() == TYPE_XML &&
								converted instanceof DSEAttributeValueXml)
							{
								// Override default for attribute.
								((DSEAttributeValueXml)converted).setInterpretAsXml(true);
							}
						}
						// Only association values whose volume DN matches the current driver's DN,
						// with or without its first component, become <association> elements. They
						// are inserted at the front of the instance, ahead of the operation data.
						if (name.equals("DirXML-Associations"))
						{
							if (driverDN != null)
							{
								JCPathValue pathValue = (JCPathValue)converted;
								if (pathValue.getVolumeDN().equalsIgnoreCase(driverDN) ||
									pathValue.getVolumeDN().equalsIgnoreCase(driverDNNoVol))
								{
									Element assoc = NdsDtd.createAssociationElement(
										doc, pathValue.getVolumePath(), pathValue.getNameSpace());
									if (lastAssoc == null)
									{
										instance.insertBefore(assoc, instance.getFirstChild());
									}
									else
									{
										instance.insertBefore(assoc, lastAssoc.getNextSibling());
									}
								}
							}
							if (!associationsRequested)
								// The association attribute was only added to the filter
								// here, so it is not reported as an <attr>.
								continue;
						}
						// Stream values load their content through the instance context before
						// they are serialized; any error other than -602 propagates and the outer
						// catch wraps it.
						if (converted instanceof DSEStream)
						{
							try
							{
								((DSEStream)converted).readValue(context, entryDN);
							}
							catch (JCException jce)
							{
								if (jce.getErrorCode() == -602)
								{
									// The stream attribute has no value; skip it.
									continue;
								}
								else
								{
									throw jce;
								}
							}
						}
						// Without a driver DN the distribution password is dropped. Otherwise the
						// stored value is replaced by a case-exact string holding the password
						// from SPMAgent, keeping the original operation, flags and timestamp; if
						// no password info comes back, the attribute is omitted.
						if (name.equals("nspmDistributionPassword"))
						{
							if (driverDN == null)
							{
								continue;
							}
							SPMAgent.PasswordInfo info = null;
							info = SPMAgent.getSPMDistPassword(
										"Agent Dirxml", driverDN, MiscDS.getTreeName(),
										entryDN, 0);
							if (info == null)
							{
								continue;
							}
							JCCEstringValue stringValue = new JCCEstringValue(
													"nspmDistributionPassword",
			        										((JCValue)converted).operation,
			        										((JCValue)converted).flags,
			        										((JCValue)converted).timestamp,
			        										info.getPassword());
		        			converted = new DSECaseExactString(stringValue);
						}
						if (name.equals("SAS:Login Configuration"))
						{
							if (driverDN == null)
							{
								continue;
							}
							// Read the simple password hash through a separate
							// client context instead of the driver's context.
							SPMAgent.PasswordInfo info = null;
							valueContext = new JCContext(8388608,
													MiscDS.getTreeName(), "00.\\+=*'");
							info = SPMAgent.getSimplePassword(
										SPMAgent.extractDClientContext(valueContext), entryDN,
										NMASSimplePwd.METHOD_ID,
										"Password Hash");
							// The context is freed and nulled right after use, so the finally
							// block does not free it a second time.
							valueContext.free();
							valueContext = null;
							if (info == null)
							{
								continue;
							}
							JCCEstringValue stringValue = new JCCEstringValue(
													"SAS:Login Configuration",
			        										((JCValue)converted).operation,
			        										((JCValue)converted).flags,
			        										((JCValue)converted).timestamp,
			        										info.getPassword());
		        			converted = new DSECaseExactString(stringValue);
						}
						// A new <attr> element starts whenever the name differs from the previous
						// value's name. This means values A, B, A produce three <attr> elements,
						// and the counter total restarts each time.
						if (attr == null || !((JCValue)converted).attributeName.equals(lastAttrName))
						{
							attr = doc.createElementNS(null, "attr");
							attr.setAttributeNS(null, "attr-name", ((JCValue)converted).attributeName);
							instance.appendChild(attr);
							lastAttrName = ((JCValue)converted).attributeName;
							counterTotal = 0;
						}
						if (Driver.isSensitiveData(name))
						{
							// driver is non-null here: a sensitive value reaches this point only
							// when the earlier check found a trusted driver.
							converted.encrypt(driver.getOutKey());
						}
						// Counter values are summed within one <attr>. The first value is
						// serialized normally, and each later one overwrites the text of the last
						// value element with the running total. For example, counters 3 and 4
						// leave a single value reading "7".
						if (converted instanceof JCCounterValue)
						{
							Element lastValue = (Element)attr.getLastChild();
							counterTotal += ((JCCounterValue)converted).getCounter();
							if (lastValue != null)
							{
								XdsUtil.setNodeText(lastValue, String.valueOf(counterTotal));
							}
							else
							{
								converted.toXML(attr);
							}
						}
						else
						{
							converted.toXML(attr);
						}
						
						// This is the value element just written or updated; the timestamp and
						// naming marks below apply to it.
						Element lastValue = (Element)attr.getLastChild();
						if (((JCValue)converted).timestamp != null)
						{
							// The timestamp is written as seconds#event, where seconds is
							// getTime() divided by 1000; for example, 5000 ms with event 2 gives
							// "5#2".
							String value = new StringBuffer()
								.append(String.valueOf(((JCValue)converted).timestamp.seconds.getTime()/1000))
								.append("#")
								.append(String.valueOf(((JCValue)converted).timestamp.event))
								.toString();
							lastValue.setAttributeNS(null, "timestamp", value);
						}
						// Bit 1 of the value flags marks a naming value.
						if ((((JCValue)converted).flags & 1L) != 0)
						{
							lastValue.setAttributeNS(null, "naming", "true");
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Every failure, including the JCException rethrown from a stream read, leaves this
			// method as a VRDException; elements already appended to the target stay in place.
			throw new VRDException(e);
		}
		finally
		{
			if (valueContext != null)
			{
				valueContext.free();
			}
		}
	}
	
	/**
	 * Ensure that attribute filters do not mask the Association attribute.
	 * @return the attribute filter with the Association attribute added,
	 *	or the original filter if it is null or already contains it.
	 */
	protected static String[] forceAssociationAttribute(
		String[] attributeFilter)
	{
		if (attributeFilter != null)
		{
			// A filter holding just one empty string is replaced by a filter that reads only the
			// association attribute.
			if (attributeFilter.length == 1 && attributeFilter[0].equals(""))
			{
				attributeFilter = new String[] { "DirXML-Associations" };
				return attributeFilter;
			}

			// Is the Association attribute in the attribute filter?
			int i;
			for (i = 0; i < attributeFilter.length; i++)
			{
				// The match ignores case, so "dirxml-associations" already counts and the original
				// array is returned.
				if (attributeFilter[ i ].equalsIgnoreCase(
							"DirXML-Associations"))
				{
					break;
				}
			}
			// No, copy it in.
			if (i == attributeFilter.length)
			{
				// The association name is placed at index 0 of a new array, leaving the caller's
				// array untouched; an empty array therefore becomes a one-element array.
				String[] temp = new String[ attributeFilter.length + 1 ];
				temp[ 0 ] = "DirXML-Associations";
				System.arraycopy(attributeFilter, 0, temp, 1, attributeFilter.length);
				attributeFilter = temp;
			}
		}
		// if provided as null, we just return original value.
		// later, we return all attributes, so we do have the association attribute, for sure.
		return attributeFilter;
	}

	/**
	 * Builds a <schema-def> element from SchemaCache class definitions and appends it to the
	 * target only after every class has been added.
	 */
	public static void readSchema(JCContext context, Node target)
		throws VRDException
	{
		try
		{
			Document doc = target.getOwnerDocument();
			Element schemaDef = doc.createElementNS(null, "schema-def");
			schemaDef.setAttributeNS(null, "hierarchical", "true");
			schemaDef.setAttributeNS(null, "dn-format", "slash");
			JCClassDef[] classes = SchemaCache.getClassDefs();
			for (int ci = 0; ci < classes.length; ci++)
			{
				long flags = classes[ ci ].getCharacteristics();
				// Classes whose characteristics lack bit 2 are left out of the schema; bit 1 marks
				// a container class.
				if ((flags & 2L) == 0)
				{
					continue;
				}
				Element classDef = doc.createElementNS(null, "class-def");
				schemaDef.appendChild(classDef);
				classDef.setAttributeNS(null, "class-name", classes[ ci ].getName());
				if ((flags & 1L) != 0)
				{
					classDef.setAttributeNS(null, "container", "true");
				}
				String[] naming = classes[ ci ].getNamingAttributes();
				Set namingAttrs = new HashSet();
				for (int ai = 0; ai < naming.length; ai++)
				{
					namingAttrs.add(naming[ ai ]);
				}
				// Mandatory attributes are handled first (j == 0, marked required) and optional
				// ones second, each becoming an <attr-def> element under the class.
				String[][] defs = new String[][] { classes[ ci ].getMandatoryAttributes(),
													classes[ ci ].getOptionalAttributes() };
				for (int j = 0; j < defs.length; j++)
				{
					for (int k = 0; k < defs[ j ].length; k++)
					{
						JCAttributeDef attributeDef = SchemaCache.getAttributeDef(defs[ j ][ k ]);
						long constraints = attributeDef.getConstraints();
						Element attrDef = doc.createElementNS(null, "attr-def");
						classDef.appendChild(attrDef);
						attrDef.setAttributeNS(null, "attr-name", attributeDef.getName());
						String typeName = DSEAttributeValueFactory.getTypeName(attributeDef.getSyntax());
						if (typeName != "string")
						{
							attrDef.setAttributeNS(null, "type", typeName);
						}
						// Attributes with syntax 2 are marked case-sensitive.
						if (attributeDef.getSyntax() == 2)
						{
							attrDef.setAttributeNS(null, "case-sensitive", "true");
						}
						if (j == 0)
						{
							attrDef.setAttributeNS(null, "required", "true");
						}
						if (namingAttrs.contains(attributeDef.getName()))
						{
							attrDef.setAttributeNS(null, "naming", "true");
						}
						// Constraint bit 1 marks the attribute single-valued, and bit 8 marks it
						// read-only.
						if ((constraints & 1L) != 0)
						{
							attrDef.setAttributeNS(null, "multi-valued", "false");
						}
						if ((constraints & 8L) != 0)
						{
							attrDef.setAttributeNS(null, "read-only", "true");
						}
					}
				}
			}
			target.appendChild(schemaDef);
		}
		catch (Exception e)
		{
			throw new VRDException(e);
		}
	}

	public static String getBaseClass(JCEntryInfo info) throws JCEntryInfoEmptyFieldException
	{
		// Entries with entry flag bit 1 set are reported as class "Alias" instead of their stored
		// base class.
		if ( ( info.getEntryFlags() & 1 ) != 0 )
		{
			return( "Alias" );
		}
		return( info.getBaseClass() );
	}    
}
