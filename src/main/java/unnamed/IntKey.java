/*
 * Wraps an int as a Hashtable key whose equality and hash both come from value, so equal values
 * find one entry.
 */
package unnamed;

public final class IntKey
{
	public int value;

	public IntKey()
	{

	}

	public IntKey(int value)
	{
		this.value = value;
	}

	public final int hashCode()
	{
		return value;
	}

	public final boolean equals(Object object)
	{
		if ((object == null) || !(object instanceof IntKey)) return false;
		if (((IntKey)object).value == value) return true;

		return false;
	}
}
