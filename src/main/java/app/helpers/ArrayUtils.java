/*
 * Small static search helpers: a linear equality search over an array, a pass-through to the
 * library binary search, and a linear scan that brackets a float position between sorted marks.
 */
package app.helpers;

import androidx.core.util.Pair;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class ArrayUtils {
    /**
     * Index of the first element equal to value (both may be null), or -1.
     */
    public static <T> int indexOf(T[] array, T value) {
        for (int i = 0; i < array.length; i++) {
            // Testing value for null first keeps equals from being called on null; a null value
            // matches only null slots.
            if (value == null ? array[i] == null : value.equals(array[i]))
                return i;
        }
        return -1;
    }

    /**
     * As Collections.binarySearch: the index of the key, or (-(insertion point) - 1).
     */
    public static int binarySearch(List list, Object key, Comparator comparator) {
        return Collections.binarySearch(list, key, comparator);
    }

    /**
     * For sorted marks: first is the index of the last mark at or before position (-1 if none),
     * second the index of the first mark at or after it (marks.size() if none). Both are equal when
     * position lies on a mark.
     */
    public static Pair<Integer, Integer> findSurrounding(float position, List<Float> marks) {
        int before = -1;
        int after = marks.size();
        for (int i = 0; i < marks.size(); i++) {
            float mark = marks.get(i);
            // Since marks are sorted, each mark at or below position moves before forward; marks
            // [1, 3, 5] with position 4 set before to 1 at mark 3, then after to 2 at mark 5.
            if (mark <= position)
                before = i;
            if (mark >= position) {
                after = i;
                // The first mark at or past position ends the scan, so a mark equal to position
                // sets both indices: position 3 gives (1, 1).
                break;
            }
        }
        return new Pair<Integer, Integer>(before, after);
    }
}
