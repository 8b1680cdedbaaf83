package com.novell.nds.dirxml.driver.xds.util;

import com.novell.nds.dirxml.driver.XmlCommandProcessor;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.driver.XmlQueryProcessor;

/**
 This utility class helps normalize the query lookup methods driver's must
 use.

 <P>This class is provided because the query processor for a driver may be
 implemented as either a query processor or a command processor.  If a
 command processor is set, queries are executed through it; otherwise the
 query processor is queried directly.
 */
public class QueryProcessor
{
	public QueryProcessor(XmlCommandProcessor command, XmlQueryProcessor query)
	{
		// query is required in both constructors. command may be null, in which case query() calls
		// the query processor directly.
		XDSUtil.checkArg("query", query, 2);
		_command = command;
		_query   = query;
	}

	public QueryProcessor(XmlQueryProcessor query)
	{
		XDSUtil.checkArg("query", query, 1);
		_query = query;
	}

	private XmlCommandProcessor _command;
	private XmlQueryProcessor   _query;

	/**
	 Queries the driver, through the command processor if one is set, or
	 directly through the query processor otherwise.

	 @param xml   XmlDocument defining the query
	 @return XmlDocument XmlDocument defining the results of the query

	 @throws IllegalArgumentException if <code>xml</code> arg is null
	 */
	public XmlDocument query(XmlDocument xml)
	{
		if (xml == null)
		{
			throw new IllegalArgumentException("Null parameter.");
		}
		if ( _command == null )
		{
			return _query.query(xml);
		}
		// The query processor is passed along so the command processor can run the query through
		// it.
		return _command.execute(xml, _query);
	}
}
