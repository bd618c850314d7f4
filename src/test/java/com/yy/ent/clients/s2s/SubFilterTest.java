/*
 * Checks how SubFilter.toCondition turns filters into a condition string, and which inputs it
 * rejects.
 */
package com.yy.ent.clients.s2s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SubFilterTest {

	@Test
	public void conditionJoinsSetFieldsWithAndAndFiltersWithOr() {
		// Unset fields are left out: null name, group 0 and type 0. Set fields are joined with
		// and, and filters with or.
		assertEquals("(name = 'a' and group_id = 2) or (type = 3)",
				SubFilter.toCondition(Arrays.asList(new SubFilter("a", 2), new SubFilter(null, 0, 3))));
	}

	@Test
	public void emptyListAndFilterWithoutConditionAreRejected() {
		for (List<SubFilter> filters : Arrays.asList(Collections.<SubFilter>emptyList(),
				Arrays.asList(new SubFilter("a"), new SubFilter("", 0, 0)))) {
			try {
				SubFilter.toCondition(filters);
				fail("rejected: " + filters);
			} catch (NullPointerException expected) {
			}
		}
	}
}
