package com.k15t.scroll.acrolinx.model.check;

import java.util.List;

/**
 * <p>A PageListProvider gives list of valid page IDs. The implementors are expected to handle exclusions (e.g. pages that should
 * definitely not be included) and inclusions (e.g. pages that should definitely be included)</p>
 */
public interface PageListProvider {
	/**
	 * Returns page IDs; inclusion and exclusion rules are left to the implementor.
	 */
	public List<Long> getPages();
}
