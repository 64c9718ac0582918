package dortatia.ui;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Custom String comparator.
 * Strings in this comparator's orderedStringList sort by their position
 * in it and before strings that are not in it; strings not in the list
 * sort in natural order.
 *
 */
class OrderedStringComparator implements Comparator<String> {
	List<String> orderedStringList;


	OrderedStringComparator(List<String> orderedStringList) {
		this.orderedStringList = orderedStringList;
	}


	OrderedStringComparator(String orderedStringList) {
		// A null string means natural order. Entries are split on commas without trimming, so "a,
		// b" lists "a" and " b".
		this(orderedStringList == null? null : Arrays.asList(orderedStringList.split(",")));
	}


	@Override
	public int compare(String s1, String s2) {
		if (orderedStringList == null)
			return s1.compareTo(s2);
		
		int index1 = orderedStringList.indexOf(s1);
		int index2 = orderedStringList.indexOf(s2);
		if (index1 == -1 && index2 == -1)
			return s1.compareTo(s2);
		
		// Unlisted strings get the largest index, so they sort after listed ones. With list "b,a",
		// "a" (1) sorts before "x" (MAX_VALUE).
		if (index1 == -1)
			index1 = Integer.MAX_VALUE;
		if (index2 == -1)
			index2 = Integer.MAX_VALUE;
		
		if (index1 < index2)
			return -1;
		else if (index1 == index2)
			return 0;
		else
			return 1;
	}
}
