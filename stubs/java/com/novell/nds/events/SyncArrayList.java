// Stand-in for the directory server host's event service (com.novell.nds.events): a list with
// a readers/writer lock.
package com.novell.nds.events;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SyncArrayList
	extends ArrayList
{
	private transient ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public void lockForRead()
	{
		lock.readLock().lock();
	}

	public void unlockForRead()
	{
		lock.readLock().unlock();
	}

	public void lockForWrite()
	{
		lock.writeLock().lock();
	}

	public void unlockForWrite()
	{
		lock.writeLock().unlock();
	}
}
