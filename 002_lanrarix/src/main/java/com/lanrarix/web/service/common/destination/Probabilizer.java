/*
 * Picks an item at random, with a chance proportional to its integer ratio, using cumulative
 * thresholds kept in hwm. The filtered get sets the ratios of rejected items to zero and samples
 * from a new instance built from those ratios.
 */
package com.lanrarix.web.service.common.destination;

/** creates an array which defines probabilities for a pre supplied ratio, and returns an object based
 * on the maths
 *
 * @param <T>
 */
public class Probabilizer<T> {
	private final float[] hwm;
	private final int[] origRatios;
	private final T[] origItems;
	
	public Probabilizer(int[] ratios, T[] origItems) {
		this.origRatios = ratios;
		this.origItems = origItems;
		this.hwm = new float[ratios.length];
		float tot = 0;
		for(int r : ratios) tot += (float)r;
		
		float runningHwm = 0;
		
		for(int i=0; i<ratios.length; i++) {
			int r = ratios[i];
			// For ratios {1,3}, tot is 4 and hwm becomes {0.25, 1.0}. If every ratio is zero, tot
			// is 0 and each threshold is NaN.
			runningHwm += (r/tot);
			hwm[i] = runningHwm;
		}
	}
	
	public T get() {
		return get((ProbabilizerFilter<T>)null);
	}
	
	public T get(ProbabilizerFilter<T> filter) {
		if (filter == null) return get(hwm);
		
		int[] newSource = new int[origRatios.length];
		System.arraycopy(origRatios, 0, newSource, 0, newSource.length);
		
		T[] newOrigItems = (T[])new Object[origItems.length];
		System.arraycopy(origItems, 0, newOrigItems, 0, newOrigItems.length);
				
		for(int i=0; i<newSource.length; i++) {
			if (!filter.accept(origItems[i])) newSource[i] = 0;
		}
		
		return new Probabilizer<T>(newSource, newOrigItems).get();
	}
	
	private T get(float[] hwm) {
		double d = Math.random();
		for (int j = 0; j < hwm.length; j++) {
			// Returns the first item whose threshold reaches d. When the thresholds are NaN no
			// comparison holds, so null is returned.
			if (d <= hwm[j]) {
				return origItems[j];
			}
		}
		return null;
	}
}
