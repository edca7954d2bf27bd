/*
 * Declares JDBC-style writes for an entity type: single and batch inserts and updates, plus
 * deletes by numeric id.
 */
package com.ixtavan.support.dao;

import java.util.Collection;

public interface JdbcTemplateCommonDao<T> {
	void add(final T t) throws Exception;

	void addBatch(final Collection<T> ts) throws Exception;

	void deleteById(final Number id);

	void deleteByIds(final Collection<? extends Number> ids);

	void update(final T t) throws Exception;

	void updateBatch(final Collection<T> ts) throws Exception;

}
