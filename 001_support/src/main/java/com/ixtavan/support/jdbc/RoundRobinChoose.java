package com.ixtavan.support.jdbc;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Cycles through the resources in order, for example 0,1,2,0 with three. Resources must be set and
 * non-empty.
 */
public class RoundRobinChoose implements RandomChoose {

	private Object[] resources;
	private AtomicInteger atomId = new AtomicInteger(0);

	@Override
	public Object choose() {
		Object[] resources = getResources();
		// Mask the sign bit so the index stays valid after the counter overflows.
		int chooseIndex = (atomId.getAndIncrement() & Integer.MAX_VALUE) % resources.length;
		return resources[chooseIndex];
	}

	public void setResources(Object[] resources) {
		this.resources = resources;
	}

	protected Object[] getResources() {
		return resources;
	}

}
