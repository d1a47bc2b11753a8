package com.lanrarix.template.analysis.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Within an ordered list of objects, there are often subsequences that repeat. E.g.,
 * A B C A B C. Here, "A B C" is a repeating subsequence. It is useful sometimes to 
 * re-represent these as a RepeatingSequence (a single copy of the subsequence). 
 * <p>
 * This representation can be significantly shorter. It can also be useful if the list
 * of items contain complex data structures (eg; a repeating section inside a repeating
 * section).
 * <p>
 * The {@link #transform(List, Comparator) transform(...)} methods in this class perform
 * the necessary transformations on the nominated List of items.
 * 
 */
public class RepeatingSequenceTransformer {

	/**
	 * Determinates whether an element in a list can partake in a sequence transformation.
	 */
	public interface TransformDeterminator {
		boolean canTransform (Object item);
	}
	
	/**
	 * TransformCallback s are invoked when a sequence transformation is performed. 
	 */
	public interface TransformCallback {
		/**
		 * Called before the list changes. RepeatingSequence arguments are replaced by their own
		 * callback data, and the returned value is stored on the new RepeatingSequence.
		 */
		Object notify (Object firstOriginalItem, Object lastOriginalItem, Object lastDuplicateItem);
	}
	
	/**
	 * Applies a transformation to the given List. After this method is invoked,
	 * the original instance of the List will contain the repeating sequences,
	 * as required. The {@link #flatten(List)} method will 'unpack' these repeating
	 * sequences in a new List.
	 * 
	 * @param list
	 * @param comparator
	 */
	public static void transform (List list, Comparator comparator) {
		// A null callback means no notifications are sent.
		transform (list, comparator, null, ALWAYS_TRANSFORM_DETERMINATOR);
	}
	
	/**
	 * Applies a transformation to the given List. After this method is invoked,
	 * the original instance of the List will contain the repeating sequences,
	 * as required. The {@link #flatten(List)} method will 'unpack' these repeating
	 * sequences in a new List.
	 * 
	 * @param list
	 * @param comparator
	 */
	public static void transform (List list, Comparator comparator, TransformCallback callback, TransformDeterminator determinator) {
		// Tries repeat lengths from 1 upward. After any collapse, offset is set to 0 so the
		// increment restarts at length 1, because collapsing can bring shorter repeats next to
		// each other. For example, "A B A B C" becomes "[RS(A B)] C" at length 2.
		for (int offset = 1; offset < list.size(); offset++) {
			boolean populable = false;
			boolean restructureDoneAtOffset = false;
			int matchFoundIdx = 0;
			// Keeps searching at this length until no match remains. After a collapse the search
			// restarts at index 0. A match that cannot be transformed is skipped by moving one
			// index past its start.
			do {
				matchFoundIdx = findRepeatingSequence (list, matchFoundIdx, offset, comparator);
				if (matchFoundIdx != -1) {
					populable = false;
					// A match is collapsed only if at least one item in its first copy passes the
					// determinator.
					for (int i = matchFoundIdx; i < matchFoundIdx+offset; i++) {
						if (determinator.canTransform(list.get(i))) {
							populable = true;
							break;
						}
					}
					if (populable) {
						restructureRepeatingSequence (list, offset, matchFoundIdx, comparator, callback);
						matchFoundIdx = 0;
						restructureDoneAtOffset = true;
					} else {
						matchFoundIdx++;
					}
				}
			} while (matchFoundIdx != -1);
			if (restructureDoneAtOffset) {
				offset = 0;
			}
		}
	}
	
	/**
	 * Examines the given items, and searches for repeating sequences of 'length'. If a 
	 * repeating sequence is found which starts no sooner than 'startPoint', then it's
	 * start index is returned. If nothing can be found, -1 is returned.
	 * 
	 * @param items 
	 * @param startPoint must be &gt;= 0
	 * @param length must be &gt; 0
	 * @param comparator
	 * @return First index of sequence, or -1 if not found.
	 */
	static int findRepeatingSequence (List items, int startPoint, int length, Comparator comparator) {
		int foundIdx = -1;
		if (items != null) {
			int initialOffset = length + startPoint;
			int size = items.size();
			// Two full copies must fit after startPoint. For example, length 3 with startPoint 0
			// needs a size of at least 6.
			if (size >= 2*length + startPoint) {
				// i is the start of the second copy, and each item is compared with the one length
				// places earlier.
				for (int i = initialOffset; i < (size - length + 1); i++) {
					if (equivalent (items.get(i), items.get(i-length), comparator)) {
						boolean matchFound = true;
						for (int j = 1; j < length; j++) {
							if (!equivalent (items.get(j+i), items.get(j+i-length), comparator)) {
								matchFound = false;
								break;
							}
						}
						if (matchFound) {
							foundIdx = i-length;
							break;
						}
					}
				}
			}
		}
		return foundIdx;
	}
	
	/**
	 * Returns true if o1 is equivalent to o2.
	 * In general this is a test for exact equivalence. If either object 
	 * is a {@link RepeatingSequence}, the equals(...) method on RepeatingSequence
	 * is used (allowing this method to recurse). Otherwise, the comparator is used.
	 * @param o1
	 * @param o2
	 * @return True or false.
	 */
	private static boolean equivalent (Object o1, Object o2, Comparator comparator) {
		// When either side is a RepeatingSequence its equals is used, so it never matches a plain
		// item, and nested sequences are compared element by element.
		if (o1 instanceof RepeatingSequence) {
			return o1.equals(o2);
		} else if (o2 instanceof RepeatingSequence) {
			return o2.equals(o1);
		} else {
			return (comparator.compare(o1, o2) == 0);
		}
	}
	
	/**
	 * Replaces the identified duplicate sequence with a new RepeatingSequence.
	 * 
	 * @param items
	 * @param length
	 * @param startIdx
	 * @param comparator
	 */
	static void restructureRepeatingSequence (List items, int length, int startIdx, Comparator comparator, TransformCallback callback) {
		Object callbackData = null;
		if (callback != null) {
			// The indexes are the first original, the last original and the last duplicate. With
			// startIdx 2 and length 3, these are 2, 4 and 7.
			Object firstOriginalItem = getExternalItem(items.get(startIdx));
			Object lastOriginalItem = getExternalItem(items.get(startIdx+length-1));
			Object lastDuplicateItem = getExternalItem(items.get(startIdx+(length*2)-1));
			callbackData = callback.notify(firstOriginalItem, lastOriginalItem, lastDuplicateItem);
		}
		for (int i = 0; i < length; i++) {
			// The duplicate is removed first, so startIdx to startIdx+length-1 still hold the
			// original copy for the loop below.
			items.remove(startIdx+length); // repeatedly remove first duplicate element
		}
		List newList = new ArrayList(length);
		for (int i = 0; i < length; i++) {
			newList.add(items.remove(startIdx));
		}
		// The list shrinks by 2*length-1 items in total.
		items.add(startIdx, new RepeatingSequence(newList, comparator, callbackData));
	}
	
	private static Object getExternalItem(Object item) {
		if (item instanceof RepeatingSequence) {
			return ((RepeatingSequence)item).getCallbackData();
		}
		return item;
	}
	
	/**
	 * Returns a new list which is a flattened representation of the 
	 * given list. Any RepeatingSequences are replaced in the list by
	 * their flattened sub-sequences. The new
	 * list will never contain a RepeatingSequence.
	 * 
	 * @param orig
	 * @return new List
	 */
	static List flatten (List orig) {
		// Recurses into nested sequences, and each RepeatingSequence contributes one copy of its
		// sequence.
		List newList = new ArrayList(orig.size());
		Iterator it = orig.iterator();
		while (it.hasNext()) {
			Object next = it.next();
			if (next instanceof RepeatingSequence) {
				newList.addAll(flatten(((RepeatingSequence)next).getSequence()));
			} else {
				newList.add(next);
			}
		}
		return newList;
	}
	
	/**
	 * An object which can represent a repeating sequence.
	 */
	public static class RepeatingSequence {
		private List sequence;
		private Comparator comparator;
		private Object callbackData;
		
		public RepeatingSequence (List sequence, Comparator comparator) {
			this(sequence, comparator, null);
		}
		
		public RepeatingSequence (List sequence, Comparator comparator, Object callbackData) {
			this.sequence = sequence;
			this.comparator = comparator;
			this.callbackData = callbackData;
		}

		public List getSequence() {
			return sequence;
		}
		
		public void setSequence(List sequence) {
			this.sequence = sequence;
		}
		
		public Object getCallbackData() {
			return callbackData;
		}
		
		public boolean equals (Object other) {
			if (other == this) {
				return true;
			} else if (other instanceof RepeatingSequence) {
				RepeatingSequence otherRS = (RepeatingSequence)other;
				if (sequence == null && otherRS.sequence == null) {
					return true;
				} else if (sequence == null || otherRS.sequence == null) {
					return false;
				} else if (sequence.size() != otherRS.sequence.size()) {
					return false;
				} else {
					int size = sequence.size();
					for (int i = 0; i < size; i++) {
						if (!equivalent (sequence.get(i), otherRS.sequence.get(i), comparator)) {
							return false;
						}
					}
				}
				return true;				
			} else {
				return false;
			}
		}
		
		public int hashCode () {
			if (sequence == null) {
				return 0;
			} else {
				return sequence.hashCode();
			}
		}
	}

	static final TransformDeterminator ALWAYS_TRANSFORM_DETERMINATOR = new TransformDeterminator() {
		public final boolean canTransform(Object item) {
			return true;
		}
	};
	
}

// END RepeatingSequenceTransformer
