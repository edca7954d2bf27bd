/*
 * Implements the generic Hibernate DAO for one entity class given at construction, and runs every
 * call on the session that the injected SessionFactory's getCurrentSession returns. Reads go
 * through get or through a Criteria query on that class. Writes go through save, saveOrUpdate and
 * delete, so each call works inside whatever current session the surrounding context has bound.
 */
package com.ixtavan.support.dao.hibernate;

import com.ixtavan.support.dao.CommonDao;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class HibernateCommonDaoImpl<T, PK extends Serializable> implements CommonDao<T, PK> {
	private static final Logger logger = LoggerFactory.getLogger(HibernateCommonDaoImpl.class);

	/**
	 * Entity class used by get and by every Criteria query; the constructor sets it and setPoClass
	 * can replace it.
	 */
	private Class<T> poClass;

	@Autowired
	private SessionFactory sessionFactory;

	public HibernateCommonDaoImpl(Class<T> poClass) {
		this.poClass = poClass;
	}

	@Override
	public T getById(PK id) {
		return getSession().get(poClass, id);
	}

	@Override
	public List<T> getByIds(Collection<PK> ids) {
		// A null or empty id collection returns an empty list without running a query, so no in
		// clause is ever built with no values.
		if (ids != null && ids.size() > 0) {
			return getSession().createCriteria(getPoClass()).add(Restrictions.in("id", ids)).list();
		}
		return Collections.emptyList();
	}

	@Override
	public void saveOrUpdate(T obj) {
		getSession().saveOrUpdate(obj);
		logger.info("saveOrUpdate - obj:{}", obj);
	}

	@Override
	public List<T> getAll() {

		return getSession().createCriteria(poClass).list();
	}

	@Override
	public void del(T obj) {
		sessionFactory.getCurrentSession().delete(obj);
		logger.info("del - obj:{}", obj);
	}

	@Override
	public void saveAll(Collection<T> objs) {
		Session session = getSession();
		for (T obj : objs) {
			session.save(obj);
		}
		logger.info("saveAll - objs:{}", objs);
	}

	public Class<T> getPoClass() {
		return poClass;
	}

	public void setPoClass(Class<T> poClass) {
		this.poClass = poClass;
	}

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	protected Session getSession() {
		return sessionFactory.getCurrentSession();
	}

}
