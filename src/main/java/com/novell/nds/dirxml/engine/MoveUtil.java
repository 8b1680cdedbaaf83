/*
 * Checks whether a local directory entry is caught up with a remote replica of its partition, and
 * whether an entry now sits at a different DN. isSyncedToMaster reads the remote "Local Received
 * Up To" octets, and getSyncedUpTo parses them into the timestamp recorded for the local replica
 * number. The local entry's value timestamps are then compared against it. Both checks return true
 * on any exception.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.io.EndianInputStream;

import java.io.IOException;
import java.util.Date;

import novell.jclient.JCAttributeDef;
import novell.jclient.JCContext;
import novell.jclient.JCEntryInfo;
import novell.jclient.JCOctetstringValue;
import novell.jclient.JCReadFilter;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.JClient;

class MoveUtil
{
	protected static final String LOCAL_RECEIVED_UP_TO = "Local Received Up To";

	static boolean isSyncedToMaster(JCContext local, JCContext remote, int authOption)
		{
			JCContext context = null;
			// Any exception returns true, so a failed lookup or parse counts as synced.
			try {
				JCEntryInfo info = JClient.getEntryInfo(local, 278528);

				String partitionDN = info.getPartitionRootDN().toString();
				int replicaNum = info.getReplicaNumber();

				context = remote.duplicate();
				context.resolve(8, partitionDN);
				ConfigAbstraction.stubbornAuthenticate(context, authOption);

				JCReadFilter filter = new JCReadFilter(false, null, LOCAL_RECEIVED_UP_TO);

				JCValue[] values = JClient.readEntry(context, 1L, filter);

				byte[] data = ((JCOctetstringValue)values[0]).getOctets();

				JCTimestamp ts = getSyncedUpTo(data, replicaNum);

				filter = new JCReadFilter(false, ts, (String [])null);

				values = JClient.readEntry(local, 3L, filter);

				for (int i = 0; i < values.length; i++)
				{
					// A value matches when it comes from the same replica and is not older than
					// ts. With ts at 100 s event 5, a value at 100 s event 4 is skipped, while 100
					// s event 5 or 101 s is checked.
					if (values[i].timestamp.replicaNumber == replicaNum &&
						!(ts.seconds.after(values[i].timestamp.seconds)) &&
						(!ts.seconds.equals(values[i].timestamp.seconds) ||
						 (ts.event <= values[i].timestamp.event)))
					{
						JCAttributeDef attrDef = SchemaCache.getAttributeDef(values[i].attributeName);

						// values of attributes without constraint flag 0x400 are not synced
						if (attrDef == null || (attrDef.getConstraints() & 0x400L) == 0)
						{
							return false;
						}
					}
				}


				return true;
			} catch (Exception e) {
				return true;
			} finally {
				if (context != null) {
					context.free();
					context = null;
				}
			}
		}


	static JCTimestamp getSyncedUpTo(byte[] data, int replicaNum) throws IOException
	{
		EndianInputStream in = new EndianInputStream(data);
		// After 4 skipped bytes, a zero count is followed by one more int. Otherwise that many
		// bytes are skipped and the stream is realigned to 32 bits.
		in.skip(4);

		// skip the variable-length field ahead of the replica timestamps
		if (in.readLoHiInt() == 0)
		{
			in.readLoHiInt();
		}
		else
		{
			in.skip(in.readLoHiInt());
			in.align32();
		}

		int repCount = in.readLoHiInt();

		for (int i = 0; i < repCount; ++i)
		{
			long seconds = in.readLoHiInt();
			char rep = in.readLoHiChar();
			char event = in.readLoHiChar();

			if (rep == replicaNum)
			{
				return new JCTimestamp(new Date(seconds * 1000), rep, event);
			}
		}

		// If no entry matches replicaNum, a default JCTimestamp is returned.
		return new JCTimestamp();
	}


	static boolean hasMoved(JCContext context, String objectDN)
	{
		try
		{
			JCEntryInfo entryInfo =
			JClient.getEntryInfo(context, 9220);

			String entryDN = context.standardizeDN(entryInfo.getEntryDN().toString(), null);
			if (entryDN.equals(objectDN))
			{
				return false;
			}
			else if ((entryInfo.getEntryFlags() & 0x20) != 0 &&
					 entryInfo.getReplicaType() != 3)
			{
				return false;
			}
		}
		catch (Exception e) { /* doesn't matter, has moved */ }

		// Reached when the standardized DN differs and the 0x20 flag and replica type test fails,
		// or when the lookup throws.
		return true;
	}
}
