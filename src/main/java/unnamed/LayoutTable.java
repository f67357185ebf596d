/*
 * Builds a table of animation specs for one named layout; each spec is a five-short array keyed by
 * its first two values. Five layout names fill the table, each with eight specs: one for every
 * pair of a first value 0..3 and a second value 0..1. Any other name leaves the table empty.
 */
package unnamed;

import java.util.Hashtable;

public final class LayoutTable
{
	public Hashtable specs = new Hashtable();
	public String layoutName;
	/**
	 * Never changed here; it stays 0 whatever the layout.
	 */
	public int count = 0;

	// Specs are keyed by first * 100 + second value
	private void addSpec(short[] spec)
	{
		// The key matches the one TileLayer builds from direction and action, e.g. spec {2, 1,
		// ...} gets key 201. Putting a spec whose key is already present replaces the earlier one.
		IdKey specKey = new IdKey(spec[0] * 100 + spec[1]);

		specs.put(specKey, spec);
	}

	public LayoutTable(String layout)
	{
		layoutName = layout;
		// Names are compared exactly, so case or spacing differences fall through to the empty
		// table.
		if (layout.equals("1*1*1"))
		{
			addSpec(new short[] { 0, 0, 1, 0, 0 });
			addSpec(new short[] { 1, 0, 1, 0, 0 });
			addSpec(new short[] { 2, 0, 1, 0, 0 });
			addSpec(new short[] { 3, 0, 1, 0, 0 });
			addSpec(new short[] { 0, 1, 1, 0, 0 });
			addSpec(new short[] { 1, 1, 1, 0, 0 });
			addSpec(new short[] { 2, 1, 1, 0, 0 });
			addSpec(new short[] { 3, 1, 1, 0, 0 });
		}
		else if (layout.equals("1*1*2"))
		{
			addSpec(new short[] { 0, 0, 2, 0, 0 });
			addSpec(new short[] { 1, 0, 2, 0, 0 });
			addSpec(new short[] { 2, 0,  2, 0, 0 });
			addSpec(new short[] { 3, 0, 2, 0, 0 });
			addSpec(new short[] { 0, 1, 2, 0, 0 });
			addSpec(new short[] { 1, 1, 2, 0, 0 });
			addSpec(new short[] { 2, 1, 2, 0, 0 });
			addSpec(new short[] { 3, 1, 2, 0, 0 });
		}
		else if (layout.equals("4*1*1"))
		{
			// In this layout the fourth value equals the first: 0, 1, 2, 3.
			addSpec(new short[] { 0, 0, 1, 0, 0 });
			addSpec(new short[] { 1, 0, 1, 1, 0 });
			addSpec(new short[] { 2, 0, 1, 2, 0 });
			addSpec(new short[] { 3, 0, 1, 3, 0 });
			addSpec(new short[] { 0, 1, 1, 0, 0 });
			addSpec(new short[] { 1, 1, 1, 1, 0 });
			addSpec(new short[] { 2, 1, 1, 2, 0 });
			addSpec(new short[] { 3, 1, 1, 3, 0 });
		}
		else if (layout.equals("4*2*2"))
		{
			// Here the fourth value is twice the first: 0, 2, 4, 6.
			addSpec(new short[] { 0, 0, 2, 0, 0 });
			addSpec(new short[] { 1, 0, 2, 2, 0 });
			addSpec(new short[] { 2, 0, 2, 4, 0 });
			addSpec(new short[] { 3, 0, 2, 6, 0 });
			addSpec(new short[] { 0, 1, 2, 0, 0 });
			addSpec(new short[] { 1, 1, 2, 2, 0 });
			addSpec(new short[] { 2, 1, 2, 4, 0 });
			addSpec(new short[] { 3, 1, 2, 6, 0 });
		}
		else if (layout.equals("4*2*3"))
		{
			// Second value 0 gives fourth values 1, 5, 9, 13 (four times the first, plus one).
			// Second value 1 gives 0, 4, 8, 12, with a third value of 3 and a fifth value of 1.
			addSpec(new short[] { 0, 0, 1, 1, 0 });
			addSpec(new short[] { 1, 0, 1, 5, 0 });
			addSpec(new short[] { 2, 0, 1, 9, 0 });
			addSpec(new short[] { 3, 0, 1, 13, 0 });
			addSpec(new short[] { 0, 1, 3, 0, 1 });
			addSpec(new short[] { 1, 1, 3, 4, 1 });
			addSpec(new short[] { 2, 1, 3, 8, 1 });
			addSpec(new short[] { 3, 1, 3, 12, 1 });
		}
	}
}
