/*
 * Routes each getConnection call either to the master or to one of the slave data sources, using
 * the key stored for the current thread in DataBaseContext. afterPropertiesSet must run first. It
 * checks that a master and at least one slave are configured, then builds the round-robin chooser
 * over the slaves. Threads whose key is not master, including those with no key at all, read from
 * a slave.
 */
package com.ixtavan.support.jdbc;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jdbc.datasource.AbstractDataSource;

public class SingleDbReadWriteSeparatedDataSource extends AbstractDataSource implements InitializingBean, Serializable {
	private static final long serialVersionUID = 4146120598316886925L;

	private static final Logger logger = LoggerFactory.getLogger(SingleDbReadWriteSeparatedDataSource.class);

	private DataSource masterDataSource;
	private List<DataSource> slaveDataSources;
	private RandomChoose randomChoose;

	public DataSource getMasterDataSource() {
		return masterDataSource;
	}

	public void setMasterDataSource(DataSource masterDataSource) {
		this.masterDataSource = masterDataSource;
	}

	public List<DataSource> getSlaveDataSources() {
		return slaveDataSources;
	}

	public void setSlaveDataSources(List<DataSource> slaveDataSources) {
		this.slaveDataSources = slaveDataSources;
	}

	@Override
	public Connection getConnection() throws SQLException {
		logger.debug("Thread:{} get connection trace.", DataBaseContext.getThreadId());
		return determineTargetDataSource().getConnection();
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		logger.debug("Thread:{} get connection trace.", DataBaseContext.getThreadId());
		return determineTargetDataSource().getConnection(username, password);
	}

	protected DataSource determineTargetDataSource() {
		// The key is cast to String, so any other type stored there throws ClassCastException.
		String chooseKey = (String) DataBaseContext.getCurrentChoosedKey();
		DataSource dataSource;
		// Only the exact string master selects the master; null, slave or any other value falls
		// through to the slave branch.
		if ("master".equals(chooseKey)) {
			dataSource = this.masterDataSource;
			logger.debug("Thread:{} delegate to master.", DataBaseContext.getThreadId());
		} else {
			// Pick one of the slave data sources.
			dataSource = (DataSource) this.randomChoose.choose();
			logger.debug("Thread:{} delegate to slave.", DataBaseContext.getThreadId());
		}
		return dataSource;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		if (masterDataSource == null || slaveDataSources == null || slaveDataSources.isEmpty()) {
			throw new Exception("Miss data sources...");
		}
		// Slaves are taken in turn: with three slaves, successive calls get indexes 0, 1, 2, 0
		// from the chooser's counter.
		RoundRobinChoose roundRobinChoose = new RoundRobinChoose();
		roundRobinChoose.setResources(slaveDataSources.toArray());
		this.randomChoose = roundRobinChoose;
	}

}
