package cz.dorvezo.data.nrewrite;

import java.util.ArrayList;
import java.util.List;

/**
 * A number rewriting rule: when all its conditions hold, its actions apply.
 */
public class Rule
{
	private final List<RuleCondition> mConditions = new ArrayList<>();
	private final List<RuleAction> mActions = new ArrayList<>();

	public List<RuleCondition> getConditions()
	{
		return mConditions;
	}

	public List<RuleAction> getActions()
	{
		return mActions;
	}
}
