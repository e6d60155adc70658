// Stand-in for an EMF Transaction editing domain (see TransactionalEditingDomain): threads run
// read-only transactions one at a time, in the order they asked, and yield() lets a waiting
// thread's transaction run first.
package org.eclipse.emf.transaction.impl;

import java.util.concurrent.locks.ReentrantLock;

public class SimpleEditingDomain implements InternalTransactionalEditingDomain {

	private final ReentrantLock lock = new ReentrantLock(true);
	private volatile InternalTransaction activeTransaction;

	/** Runs the given code in a read-only transaction of the calling thread. */
	public void runExclusive(Runnable read) throws InterruptedException {
		lock.lockInterruptibly();
		InternalTransaction outer = activeTransaction;
		Thread owner = Thread.currentThread();
		activeTransaction = new InternalTransaction() {
			@Override
			public boolean isReadOnly() {
				return true;
			}

			@Override
			public Thread getOwner() {
				return owner;
			}
		};
		try {
			read.run();
		} finally {
			activeTransaction = outer;
			lock.unlock();
		}
	}

	@Override
	public InternalTransaction getActiveTransaction() {
		return activeTransaction;
	}

	@Override
	public void yield() {
		InternalTransaction transaction = activeTransaction;
		if (transaction == null || transaction.getOwner() != Thread.currentThread() || !lock.hasQueuedThreads()) {
			return;
		}
		// The lock is fair, so the threads already waiting get it before this one does again.
		int holds = lock.getHoldCount();
		activeTransaction = null;
		for (int i = 0; i < holds; i++) {
			lock.unlock();
		}
		for (int i = 0; i < holds; i++) {
			lock.lock();
		}
		activeTransaction = transaction;
	}
}
