/*
 * Stores reset strings keyed by list id in a lazily created map and hands out consecutive numbers
 * from a counter.
 */
package com.lanrarix.template.population;

import java.util.HashMap;
import java.util.Map;

public class PopulationListResetInfo {

	private int listIdUniqueCounter = 0;
	
    private Map listIdResetMapping;

    public void addResetMapping(String key, String value) {
        if (listIdResetMapping == null)
            listIdResetMapping = new HashMap();

        listIdResetMapping.put(key, value);
    }

    public boolean hasResetMapping(String listId) {
        return listIdResetMapping != null && listIdResetMapping.containsKey(listId);
    }

    /**
     * Throws NullPointerException if nothing was ever added; check with hasResetMapping first.
     */
    public String getResetInfo(String listId) {
        return (String) listIdResetMapping.get(listId);
    }

    public static boolean hasResetInfo(PopulationListResetInfo listResetInfo, String listId) {
        return listResetInfo != null && listResetInfo.hasResetMapping(listId);
    }

	public int incrementUniqueCounter() {
		// Post-increment: returns 0 on the first call, then 1, 2 and so on.
		return this.listIdUniqueCounter ++;
	}
}
