package unnamed;

public final class UIInteractive
{
	/**
	 * kind always starts at zero.
	 */
	public UIInteractive(int id, String text)
	{
		this.id = id;
		kind = 0;
		this.text = text;
	}

	public int id;
	public int kind;
	public String text;
}
