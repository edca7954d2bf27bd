package com.ixtavan.support.dao;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Generic DAO for entity type T whose primary key type PK must be Serializable.
 */
public interface CommonDao<T, PK extends Serializable> {
	/**
	 * 获取
	 * 
	 * @param id
	 * @return
	 */
	public T getById(PK id);

	/**
	 * 获取
	 * 
	 * @param ids
	 * @return
	 */
	public List<T> getByIds(Collection<PK> ids);

	/**
	 * 保存
	 * 
	 * @param obj
	 */
	public void saveOrUpdate(T obj);

	/**
	 * 获取全部
	 * 
	 * @return
	 */
	public List<T> getAll();

	/**
	 * 物理删除
	 * 
	 * @param obj
	 */
	public void del(T obj);

	/**
	 * 批量保存
	 * 
	 * @param objs
	 */
	public void saveAll(Collection<T> objs);
}
