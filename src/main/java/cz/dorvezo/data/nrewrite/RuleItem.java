package cz.dorvezo.data.nrewrite;

/**
 * A condition or an action of a number rewriting rule: its type code and its parameter.
 */
public abstract class RuleItem
{
	private int mType;
	private String mParam = "";

	public int getType()
	{
		return mType;
	}

	public void setType(int type)
	{
		mType = type;
	}

	public String getParam()
	{
		return mParam;
	}

	public void setParam(String param)
	{
		mParam = param;
	}
}
