package cz.dorvezo.data.nrewrite;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The number rewriting rules, serialized as a JSON array:
 * [{"conditions":[{"type":1,"param":"00"}],"actions":[{"type":2,"param":"+"}]}].
 * This class alone reads and writes that form.
 */
public class NRewriting
{
	private final List<Rule> mRules = new ArrayList<>();

	/**
	 * @param serialized the rules as getRules().toString() gives them; null or empty means none
	 */
	public NRewriting(@Nullable String serialized)
	{
		if (TextUtils.isEmpty(serialized))
			return;
		try
		{
			JSONArray rules = new JSONArray(serialized);
			for (int i = 0; i < rules.length(); i++)
			{
				JSONObject jsonRule = rules.getJSONObject(i);
				Rule rule = new Rule();
				JSONArray conditions = jsonRule.getJSONArray("conditions");
				for (int j = 0; j < conditions.length(); j++)
				{
					RuleCondition condition = new RuleCondition();
					condition.setType(conditions.getJSONObject(j).getInt("type"));
					condition.setParam(conditions.getJSONObject(j).optString("param"));
					rule.getConditions().add(condition);
				}
				JSONArray actions = jsonRule.getJSONArray("actions");
				for (int j = 0; j < actions.length(); j++)
				{
					RuleAction action = new RuleAction();
					action.setType(actions.getJSONObject(j).getInt("type"));
					action.setParam(actions.getJSONObject(j).optString("param"));
					rule.getActions().add(action);
				}
				mRules.add(rule);
			}
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException("Malformed rewriting rules", e);
		}
	}

	public Rule getRuleAt(int index)
	{
		return mRules.get(index);
	}

	public void addRule(@NonNull Rule rule)
	{
		mRules.add(rule);
	}

	/**
	 * @return the rules as a JSON array; its toString() is what the constructor reads
	 */
	@NonNull
	public JSONArray getRules()
	{
		JSONArray rules = new JSONArray();
		try
		{
			for (Rule rule : mRules)
			{
				JSONArray conditions = new JSONArray();
				for (RuleCondition condition : rule.getConditions())
					conditions.put(new JSONObject().put("type", condition.getType()).put("param", condition.getParam()));
				JSONArray actions = new JSONArray();
				for (RuleAction action : rule.getActions())
					actions.put(new JSONObject().put("type", action.getType()).put("param", action.getParam()));
				rules.put(new JSONObject().put("conditions", conditions).put("actions", actions));
			}
		}
		catch (JSONException e)
		{
			// put() throws only for non-finite numbers, and every value here is an int or a String.
			throw new IllegalStateException(e);
		}
		return rules;
	}
}
