/*
 * Averages the newest k recognition result sets per category, so one frame's scores weigh less.
 * add keeps only the latest k sets, and getAverageResult builds a sorted ResultSet from the
 * per-category means, which getTop then reads.
 */
package com.dranerex.vision;

import java.util.ArrayList;
import java.util.List;

public class AverageResultSet {
    List<ResultSet> resultSets = new ArrayList<ResultSet>();
    private int _k;

    AverageResultSet(int k) {
        _k = k;
    }

    public void add(ResultSet rs) {
        resultSets.add(rs);
        // The oldest set is at index 0, so with k of 3 a fourth add drops the first.
        while (resultSets.size() > _k)
            resultSets.remove(0);
    }

    public Result getTop() {
        return getTop(1)[0];
    }

    public Result[] getTop(int k) {
        Result[] results = getAverageResult().results;
        if (k > results.length)
            k = results.length;
        Result[] top = new Result[k];
        for (int i = 0; i < k; i++) {
            top[i] = results[i];
        }
        return top;
    }

    public Result[] getAll() {
        Result[] results = new Result[resultSets.get(0).results.length];
        int nbrOfSets = resultSets.size();

        // Each set is sorted by percentage, so match entries by their category index
        for (ResultSet rs : resultSets)
            for (Result r : rs.results) {
                if (results[r.index] == null)
                    results[r.index] = new Result(r.label, r.index, 0);
                // Dividing each score by the number of held sets gives the mean: 0.6, 0.3 and 0.9
                // give 0.2+0.1+0.3 = 0.6. This needs at least one set, and every set must cover
                // the same category indices.
                results[r.index].percentage += r.percentage/ nbrOfSets;
            }

        return results;
    }

    public ResultSet getAverageResult() {
        return new ResultSet(getAll());
    }
}
