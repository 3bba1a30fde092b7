/*
 * Holds results sorted by descending score, so the top k are the first k entries. The array passed
 * in is sorted in place and kept as the set's own array.
 */
package com.dranerex.vision;

import java.util.Arrays;
import java.util.Comparator;

public class ResultSet {
    public Result[] results;

    public ResultSet(Result[] results) {
        // Sort, descending percentage
        Arrays.sort(results, new Comparator<Result>() {
            public int compare(Result lhs, Result rhs) {
                if (lhs.percentage==rhs.percentage)
                    return 0;
                // This is reached only when the scores differ, so the higher score sorts first.
                if (lhs.percentage>=rhs.percentage)
                    return -1;
                return 1;
            }
        });
        this.results = results;
    }

    public Result getTop() {
        return results[0];
    }

    public Result[] getTop(int k) {
        // Asking for more results than exist returns all of them: k of 5 on three results gives
        // three.
        if (k>results.length)
            k = results.length;
        Result[] top = new Result[k];
        for(int i=0; i<k; i++) {
            top[i]=results[i];
        }
        return top;
    }

    public Result[] getAll() {
        return results;
    }
}
