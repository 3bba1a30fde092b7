/*
 * Checks that ResultSet orders results by percentage, and that AverageResultSet averages each
 * label over a fixed number of recent sets.
 */
package com.dranerex.vision;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResultSetTest {
    @Test
    public void sortsByPercentageDescendingKeepingTiesInOrder() {
        // Percentages a 0.1, b 0.5, c 0.1, d 0.3 sort to b, d, a, c; a and c tie and keep their
        // input order.
        ResultSet rs = new ResultSet(new Result[]{
                new Result("a", 0, 0.1f), new Result("b", 1, 0.5f), new Result("c", 2, 0.1f), new Result("d", 3, 0.3f)});
        assertEquals("b", rs.getTop().label);
        assertEquals(2, rs.getTop(2).length);
        // Asking for more than the four results gives all four.
        assertEquals(4, rs.getTop(9).length);
        assertEquals("d a c", rs.results[1].label + " " + rs.results[2].label + " " + rs.results[3].label);
    }

    private static ResultSet set(float a, float b) {
        return new ResultSet(new Result[]{new Result("a", 0, a), new Result("b", 1, b)});
    }

    @Test
    public void averagesEachCategoryOverTheLastThreeSets() {
        // A window of three: the fourth add pushes out the first set.
        AverageResultSet average = new AverageResultSet(3);
        average.add(set(1.0f, 0.0f));
        average.add(set(0.9f, 0.1f));
        average.add(set(0.3f, 0.7f));
        average.add(set(0.0f, 0.9f));
        // The first set is evicted: a averages (0.9 + 0.3 + 0) / 3, b (0.1 + 0.7 + 0.9) / 3
        Result[] all = average.getAll();
        // 0.4 is (0.9 + 0.3 + 0) / 3 = 1.2 / 3.
        assertEquals(0.4f, all[0].percentage, 1e-5);
        assertEquals(1.7f / 3, all[1].percentage, 1e-5);
        assertEquals("b", average.getAverageResult().getTop().label);
    }
}
