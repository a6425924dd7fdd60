/*
 * Orders pharmacies by name using case-sensitive String comparison.
 */
package net.belvotia.auburn_rx;

import java.util.Comparator;

public class comparer implements Comparator<pharmacy>{
	@Override
	public int compare(pharmacy p1, pharmacy p2) {
		return p1.name.compareTo(p2.name);
	}
}
