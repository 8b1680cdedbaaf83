// Stand-in for the directory client library (novell.jclient): the results of a search, gathered
// when the search is made.
package novell.jclient;

import java.util.List;

public class JCEntryIterator
{
	private List results;
	private int position;

	public JCEntryIterator(List results)
	{
		this.results = results;
	}

	public JCEntryData current()
	{
		return position < results.size() ? (JCEntryData) results.get(position) : null;
	}

	public JCEntryData next(int flags)
	{
		if (position < results.size())
			position++;
		return current();
	}

	public long count(int flags)
	{
		return results.size();
	}

	public void close()
	{
	}
}
