// Stand-in for the directory server host's utility library (com.novell.nds.dhutil): a
// readers/writer lock.
package com.novell.nds.dhutil;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Lock
{
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public Lock()
	{
	}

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
