/*
 * Builds named-parameter insert, update and delete statements for one table from the
 * column-to-property map and table name a subclass supplies, and runs them through the injected
 * NamedParameterJdbcTemplate. Single add and update wrap the entity in a one-item list and take
 * the batch path. generateParams reads each entity's mapped properties as strings via BeanUtils
 * into one parameter map per entity, keyed by column. It skips the columns ignore drops, so the
 * maps match the placeholders built into the SQL. The id column is left out of inserts and out of
 * the update's set list, and appears only in the update's where clause.
 */
package com.ixtavan.support.dao.jdbc;

import com.ixtavan.support.dao.JdbcTemplateCommonDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public abstract class AbstractJdbcTemplateCommonDaoImpl<T> implements JdbcTemplateCommonDao<T> {

	@Autowired
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	@Autowired
	private JdbcTemplate jdbcTemplate;
	private Logger logger = LoggerFactory.getLogger(AbstractJdbcTemplateCommonDaoImpl.class);

	/**
	 * Maps column names to bean property names; a blank property means the property has the same
	 * name as the column. addBatch removes id from the returned map.
	 */
	protected abstract Map<String, String> fieldByColumn();

	protected abstract String tableName();

	/**
	 * Skips a blank column. Also skips "id" in any case when the entity is null or its value of the
	 * property that id maps to is blank, so passing a null entity always drops id.
	 */
	private boolean ignore(String column, T entity, String property) throws Exception {
		if (StringUtils.isBlank(column)) {
			return true;
		}
		if ("id".equals(column.toLowerCase()) && (entity == null || StringUtils.isBlank(BeanUtils.getProperty(entity, property)))) {
			return true;
		}
		return false;

	}

	public void add(final T entity) throws Exception {
		addBatch(Arrays.asList(entity));
	}

	/**
	 * Builds one parameter map per entity, in the collection's iteration order. A property read
	 * that throws is logged and leaves that column out of the map rather than failing the batch,
	 * but an exception from ignore's id check still propagates.
	 */
	private Map<String, Object>[] generateParams(Collection<T> entitie, Map<String, String> fieldByColumn) throws Exception {
		List<T> entities = new ArrayList<T>(entitie);
		Map<String, Object>[] params = new Map[entities.size()];
		for (int i = 0; i < entities.size(); i++) {
			params[i] = new HashMap<String, Object>();
			for (String column : fieldByColumn.keySet()) {
				String property = StringUtils.isBlank(fieldByColumn.get(column)) ? column : fieldByColumn.get(column);
				if (ignore(column, entities.get(i), property)) {
					continue;
				}
				try {
					params[i].put(column, BeanUtils.getProperty(entities.get(i), property));
				} catch (Exception e) {
					logger.error("error while set parameter", e);
				}
			}
		}
		return params;

	}

	public void addBatch(final Collection<T> entities) throws Exception {
		Map<String, String> fieldByColumn = fieldByColumn();
		// id is dropped before the SQL is built, so the insert never lists an id column, whatever
		// the entities hold.
		fieldByColumn.remove("id");
		if (fieldByColumn == null || fieldByColumn.size() <= 0 || entities == null || entities.size() <= 0) {
			return;
		}
		StringBuilder sb = new StringBuilder("insert into ").append(tableName());
		sb.append("(");
		for (String column : fieldByColumn.keySet()) {
			if (ignore(column, null, null)) {
				continue;
			}
			sb.append(column).append(",");
		}
		// Removes the trailing comma; for columns a and b, the text becomes insert into t(a,b)
		// values(:a,:b).
		sb.deleteCharAt(sb.length() - 1);
		sb.append(") values(");
		for (String column : fieldByColumn.keySet()) {
			if (ignore(column, null, null)) {
				continue;
			}
			sb.append(":").append(column).append(",");
		}
		sb.deleteCharAt(sb.length() - 1);
		sb.append(")");
		namedParameterJdbcTemplate.batchUpdate(sb.toString(), generateParams(entities, fieldByColumn));
	}

	public void deleteById(final Number id) {
		Map<String, Object> params = new HashMap<String, Object>(1);
		params.put("id", id);
		namedParameterJdbcTemplate.update(new StringBuilder("delete from ").append(tableName()).append(" where id=:id").toString(), params);
	}

	public void deleteByIds(final Collection<? extends Number> ids) {
		if (ids == null || ids.size() <= 0) {
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>(1);
		// Spring's named-parameter support expands a collection bound to :id into one placeholder
		// per element.
		params.put("id", ids);
		namedParameterJdbcTemplate.update(new StringBuilder("delete from ").append(tableName()).append(" where id in(:id)").toString(), params);
	}

	public void update(final T entity) throws Exception {
		updateBatch(Arrays.asList(entity));
	}

	public void updateBatch(final Collection<T> entities) throws Exception {
		StringBuilder sb = new StringBuilder("update ").append(tableName()).append(" set");
		Map<String, String> fieldByColumn = fieldByColumn();
		for (String column : fieldByColumn.keySet()) {
			if (ignore(column, null, null)) {
				continue;
			}
			sb.append(" ").append(column).append("=:").append(column).append(",");
		}
		sb.deleteCharAt(sb.length() - 1);
		// The id placeholder is filled from each entity's id property, since generateParams keeps
		// id whenever that value is not blank.
		sb.append(" where id in(:id)");
		namedParameterJdbcTemplate.batchUpdate(sb.toString(), generateParams(entities, fieldByColumn));
	}

	public NamedParameterJdbcTemplate getNamedParameterJdbcTemplate() {
		return namedParameterJdbcTemplate;
	}

	public void setNamedParameterJdbcTemplate(NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
		this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
	}

	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

}
