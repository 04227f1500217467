/*
 * Generic list helpers that test elements with a caller-supplied Predicate, plus a binary search
 * over contacts keyed by primary number.
 */
package org.alvalix.velvalin.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.alvalix.velvalin.models.Contact;

public class ListUtils {
	/**
	 * Keeps matching elements in iteration order in a new list; a null collection yields an empty
	 * list, not null.
	 */
	public static <T> List<T> filter(Collection<T> target, Predicate<T> predicate) {
		List<T> result = new ArrayList<T>();
		if (target != null) {
			for (T element : target) {
				if (predicate.apply(element)) {
					result.add(element);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the first match in iteration order, or null when the collection is null or nothing
	 * matches.
	 */
	public static <T> T getFirstOrDefault(Collection<T> target, Predicate<T> predicate) {
		if (target != null) {
			for (T element : target) {
				if (predicate.apply(element)) {
					return element;
				}
			}
		}
		return null;
	}

    // Binary Search
    public static Contact binarySearchFindContact(List<Contact> contacts, String cratiria) {
        // Requires the list sorted by primary number ignoring case; e.g. size 5 starts at mid 2,
        // and each miss halves the range until low passes high, giving null.
        int low = 0;
        if(contacts != null) {
            int high = contacts.size() - 1;
            int mid = (low + high) / 2;
            while (low <= high) {
                Contact mMatch = contacts.get(mid);
                String currentCriteria = mMatch.getPrimaryNumber();
                int compare = currentCriteria.compareToIgnoreCase(cratiria);
                if (compare < 0) {
                    low = mid + 1;
                } else if (currentCriteria.equalsIgnoreCase(cratiria)) {
                    return mMatch;
                } else {
                    high = mid - 1;
                }
                mid = (low + high) / 2;
            }
        }
        return null;
    }
}
