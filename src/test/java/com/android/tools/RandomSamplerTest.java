/*
 * Checks RandomSampler.pickDistinct, which takes two bounds in either order and a count. Fifty
 * rounds ask for all ten values of 0..9 with the bounds given high first. Counts above the range's
 * size or below zero give null, and a count of zero gives an empty array.
 */
package com.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The hot-word row of the book store picks its words with this sampler. */
public class RandomSamplerTest {

    @Test
    public void picksDistinctValuesInsideTheRangeInEitherOrder() {
        for (int round = 0; round < 50; round++) {
            int[] picked = RandomSampler.pickDistinct(9, 0, 10);
            Set<Integer> seen = new HashSet<>();
            for (int value : picked) {
                assertTrue(value >= 0 && value <= 9);
                seen.add(value);
            }
            // Ten distinct values all inside 0..9 means each value was drawn exactly once.
            assertEquals(10, seen.size());
        }
    }

    @Test
    public void refusesMoreThanTheRangeHolds() {
        // The range 1..3 holds only 3 values, so asking for 4 is refused.
        assertNull(RandomSampler.pickDistinct(1, 3, 4));
        assertNull(RandomSampler.pickDistinct(1, 3, -1));
        assertEquals(0, RandomSampler.pickDistinct(1, 3, 0).length);
    }
}
