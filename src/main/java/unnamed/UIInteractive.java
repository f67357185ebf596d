package unnamed;

public final class UIInteractive
{
	/**
	 * value always starts at zero.
	 */
	public UIInteractive(int id, String text)
	{
		this.id = id;
		value = 0;
		this.text = text;
	}

	public int id;
	public int value;
	public String text;
}
