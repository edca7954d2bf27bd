/*
 * Wraps another transaction manager so that each transaction is marked for master or slave
 * routing. getTransaction stores slave in DataBaseContext for read-only definitions and master
 * otherwise, including for a null definition, then delegates. commit and rollback delegate and
 * clear the key in a finally block, so the thread's next transaction starts without a leftover
 * key. afterPropertiesSet requires the delegate to be set.
 */
package com.ixtavan.support.jdbc;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;

public class SingleDbReadWriteSeparatedTransactionManager implements PlatformTransactionManager,
		InitializingBean, Serializable {

	private static final long serialVersionUID = -9088776072579884734L;

	private static final Logger logger = LoggerFactory.getLogger(SingleDbReadWriteSeparatedTransactionManager.class);

	/**
	 * Delegate that does the actual transaction work; the key only takes effect if this delegate
	 * opens its connections through the routing data source.
	 */
	private PlatformTransactionManager transactionManager;

	public PlatformTransactionManager getTransactionManager() {
		return transactionManager;
	}

	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	@Override
	public TransactionStatus getTransaction(TransactionDefinition definition)
			throws TransactionException {
		if (definition != null && definition.isReadOnly()) {
			DataBaseContext.setCurrentChoosedKey("slave");
			logger.debug("Thread:{} prepareing to delegate to slave.", DataBaseContext.getThreadId());
		} else {
			DataBaseContext.setCurrentChoosedKey("master");
			logger.debug("Thread:{} prepareing to delegate to master.", DataBaseContext.getThreadId());
		}
		// The key is set first so that any connection the delegate opens for this transaction is
		// routed by it. It is cleared again when the delegate fails to start the transaction.
		try {
			return getTransactionManager().getTransaction(definition);
		} catch (RuntimeException e) {
			DataBaseContext.clear();
			throw e;
		}
	}

	@Override
	public void commit(TransactionStatus status) throws TransactionException {
		try {
			// The key is cleared even when the commit throws, so a failed commit does not leave
			// the thread routed to the old target.
			getTransactionManager().commit(status);
		} finally {
			DataBaseContext.clear();
			logger.debug("Thread:{} cleared database context after commit.", DataBaseContext.getThreadId());
		}
	}

	@Override
	public void rollback(TransactionStatus status) throws TransactionException {
		try {
			getTransactionManager().rollback(status);
		} finally {
			DataBaseContext.clear();
			logger.debug("Thread:{} cleared database context after rollback.", DataBaseContext.getThreadId());
		}
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Fails bean startup when no delegate is injected, rather than failing at the first
		// transaction.
		if (getTransactionManager() == null) {
			throw new Exception("Miss transaction ...");
		}
	}

}
