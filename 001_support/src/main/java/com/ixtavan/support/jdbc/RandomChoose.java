/*
 * Picks one resource from a set, such as a data source.
 */
package com.ixtavan.support.jdbc;

public interface RandomChoose {
	public Object choose();
}
