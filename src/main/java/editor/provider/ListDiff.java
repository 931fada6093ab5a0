package editor.provider;

import com.google.common.base.Equivalence;

import java.util.List;

/**
 * Compares two lists by a longest common subsequence.
 */
public final class ListDiff {

	private ListDiff() {
	}

	/**
	 * The ascending indices into {@code from} of the elements outside a longest common subsequence
	 * of both lists. Removing {@code missingIndices(old, new)} from {@code old} leaves a
	 * subsequence of {@code new}; inserting into it each {@code new[i]} of
	 * {@code missingIndices(new, rest)} at {@code i}, in ascending order, then gives {@code new}.
	 */
	public static int[] missingIndices(List<?> from, List<?> other, Equivalence<Object> eq) {
		// Equal heads and tails are kept as they are; only the middle parts are compared.
		int start = 0;
		int end = from.size();
		int otherEnd = other.size();
		while (start < end && start < otherEnd && eq.equivalent(from.get(start), other.get(start))) {
			start++;
		}
		while (end > start && otherEnd > start && eq.equivalent(from.get(end - 1), other.get(otherEnd - 1))) {
			end--;
			otherEnd--;
		}
		// Example: from [a,b,c] and other [a,c] trim to the middles [b] and [], so n = 1, m = 0,
		// and index 1 is missing.
		int n = end - start;
		int m = otherEnd - start;
		// lcs[i][j] is the length of a longest common subsequence of the parts from i and from j on.
		int[][] lcs = new int[n + 1][m + 1];
		// Filled from the ends backwards, so lcs[i+1][*] and lcs[i][j+1] are ready when needed.
		for (int i = n; i-- > 0;) {
			for (int j = m; j-- > 0;) {
				lcs[i][j] = eq.equivalent(from.get(start + i), other.get(start + j)) ? lcs[i + 1][j + 1] + 1
						: Math.max(lcs[i + 1][j], lcs[i][j + 1]);
			}
		}
		// The elements outside the subsequence: n = 5 with an lcs of 3 gives two indices.
		int[] missing = new int[n - lcs[0][0]];
		int k = 0;
		for (int i = 0, j = 0; i < n;) {
			if (j < m && eq.equivalent(from.get(start + i), other.get(start + j))) {
				i++;
				j++;
			} else if (j < m && lcs[i][j + 1] >= lcs[i + 1][j]) {
				j++;
			} else {
				// Shifted by start so the index refers to the whole from list.
				missing[k++] = start + i++;
			}
		}
		return missing;
	}
}
