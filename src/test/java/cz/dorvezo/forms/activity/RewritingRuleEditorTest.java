/*
 * Drives RewritingAddRuleActivity through its intent extras, add buttons, type dialogs, row
 * fields, context menu and Save item, then parses the returned rules and compares them as compact
 * strings. start must run first, because every helper reads the activity it creates. The tests
 * cover adding a rule, editing a rule at an index, deleting rows, showing the dial-out account,
 * and type choices that the dialogs hide once used.
 */
package cz.dorvezo.forms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.data.nrewrite.Rule;
import cz.dorvezo.data.nrewrite.RuleAction;
import cz.dorvezo.data.nrewrite.RuleCondition;
import cz.dorvezo.gui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RewritingRuleEditorTest {
	/**
	 * Set by start; null until then.
	 */
	private RewritingAddRuleActivity mActivity;

	/**
	 * data is the rule list as text (null starts with none). editRule below 0 leaves out
	 * "edit_rule", so the editor appends a new rule; otherwise it edits the rule at that index.
	 */
	private void start(String data, int editRule, boolean numberRewriting, boolean global) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RewritingAddRuleActivity.class)
				.putExtra("INTENT_EXTRA_REWRITING_DATA", data)
				.putExtra("INTENT_EXTRA_IS_NUMBER_REWRITING", numberRewriting)
				.putExtra("INTENT_EXTRA_GLOBAL_SETTING", global);
		if (editRule >= 0)
			intent.putExtra("edit_rule", editRule);
		mActivity = Robolectric.buildActivity(RewritingAddRuleActivity.class, intent).setup().get();
	}

	/** Opens the conditions (or actions) dialog with its add button. */
	private AlertDialog open(int addButton) {
		mActivity.findViewById(addButton).performClick();
		// Relies on the click having just shown this dialog, since the latest alert dialog is
		// taken.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks a type in the dialog and returns the row it added. */
	private View add(int addButton, int typeButton, int list) {
		open(addButton).findViewById(typeButton).performClick();
		ViewGroup rows = mActivity.findViewById(list);
		// The new row is taken to be the list's last child.
		return rows.getChildAt(rows.getChildCount() - 1);
	}

	private View addCondition(int typeButton) {
		return add(R.id.add_conditions, typeButton, R.id.list_conditions);
	}

	private View addAction(int typeButton) {
		return add(R.id.add_actions, typeButton, R.id.list_actions);
	}

	private static EditText param(View row) {
		return row.findViewById(R.id.param);
	}

	private static Spinner spinner(View row) {
		return row.findViewById(R.id.spinner);
	}

	/** Presses the base's Save action (the options menu's first item) and reads the returned rules. */
	private NRewriting save() {
		// Menu.FIRST is the id of the base activity's Save item; the activity must then finish
		// with RESULT_OK and the rules in the same extra it was given.
		shadowOf(mActivity).clickMenuItem(Menu.FIRST);
		assertTrue(mActivity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
		return new NRewriting(shadowOf(mActivity).getResultIntent().getStringExtra("INTENT_EXTRA_REWRITING_DATA"));
	}

	private static String describe(Rule rule) {
		// Each condition as type:param followed by a comma, then '|', then the actions the same
		// way; an empty rule gives "|".
		StringBuilder text = new StringBuilder();
		for (RuleCondition condition : rule.getConditions())
			text.append(condition.getType()).append(':').append(condition.getParam()).append(',');
		text.append('|');
		for (RuleAction action : rule.getActions())
			text.append(action.getType()).append(':').append(action.getParam()).append(',');
		return text.toString();
	}

	@Test
	public void newRuleIsAddedAndReturned() {
		// One empty rule is passed in and no index is given, so the saved list holds it at 0 and
		// the new rule at 1.
		NRewriting data = new NRewriting(null);
		data.addRule(new Rule());
		start(data.getRules().toString(), -1, true, false);
		param(addCondition(R.id.start_with)).setText("00");
		// Spinner choices are saved as text: entry 1 of the network types in lower case, and
		// action spinner item 2 as "VideoCall".
		spinner(addCondition(R.id.network_type)).setSelection(1);
		param(addAction(R.id.replace_with)).setText("+420");
		spinner(addAction(R.id.override_dial_action)).setSelection(2);
		AlertDialog dialog = open(R.id.add_actions);
		// With a non-global setting the dial-out account row is offered even after a dial action
		// override is used; with a global one it is hidden from the start.
		assertEquals(View.VISIBLE, rowVisibility(dialog, R.id.override_dial_out_account));
		dialog.dismiss();
		NRewriting result = save();
		assertEquals(2, result.getRules().length());
		assertEquals("|", describe(result.getRuleAt(0)));
		String network = mActivity.getResources().getStringArray(R.array.condition_network_types)[1].toLowerCase(Locale.ROOT);
		// Starts with "00" (1:00), the network type (7), replace with "+420" (1:+420) and the dial
		// action override (8:VideoCall), in the order the rows were added.
		assertEquals("1:00,7:" + network + ",|1:+420,8:VideoCall,", describe(result.getRuleAt(1)));
	}

	@Test
	public void existingRuleIsShownEditedAndReturned() {
		NRewriting data = new NRewriting(null);
		Rule rule = new Rule();
		RuleCondition condition = new RuleCondition();
		// A type-5 condition with "4" and a type-8 action with "GsmCall", placed at index 1 behind
		// an empty rule and opened with edit_rule 1.
		condition.setType(5);
		condition.setParam("4");
		rule.getConditions().add(condition);
		RuleAction action = new RuleAction();
		action.setType(8);
		action.setParam("GsmCall");
		rule.getActions().add(action);
		data.addRule(new Rule());
		data.addRule(rule);
		start(data.getRules().toString(), 1, true, false);
		ViewGroup conditions = mActivity.findViewById(R.id.list_conditions);
		ViewGroup actions = mActivity.findViewById(R.id.list_actions);
		assertEquals(1, conditions.getChildCount());
		assertEquals("4", param(conditions.getChildAt(0)).getText().toString());
		assertEquals("GsmCall", spinner(actions.getChildAt(0)).getSelectedItem());
		assertEquals(View.GONE, mActivity.findViewById(R.id.no_conditions).getVisibility());
		// Editing the shown param to "5" and adding an append action "#" keeps the existing action
		// first, giving "5:5,|8:GsmCall,3:#,".
		param(conditions.getChildAt(0)).setText("5");
		param(addAction(R.id.append)).setText("#");
		NRewriting result = save();
		assertEquals(2, result.getRules().length());
		assertEquals("5:5,|8:GsmCall,3:#,", describe(result.getRuleAt(1)));
	}

	@Test
	public void longPressThenDeleteRemovesTheRow() {
		start(null, -1, false, true);
		View equals = addCondition(R.id.equals);
		param(addCondition(R.id.longer_than)).setText("3");
		View prepend = addAction(R.id.prepend);
		// A long press opens the row's context menu, and choosing delete removes that row; only
		// the longer-than condition (type 6, "3") is left, and the empty action list shows its
		// placeholder.
		equals.performLongClick();
		assertTrue(mActivity.onContextItemSelected(new RoboMenuItem(R.id.menu_nrewrite_delete)));
		prepend.performLongClick();
		mActivity.onContextItemSelected(new RoboMenuItem(R.id.menu_nrewrite_delete));
		assertEquals(1, ((ViewGroup)mActivity.findViewById(R.id.list_conditions)).getChildCount());
		assertEquals(0, ((ViewGroup)mActivity.findViewById(R.id.list_actions)).getChildCount());
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.no_actions).getVisibility());
		assertEquals("6:3,|", describe(save().getRuleAt(0)));
	}

	@Test
	public void aDismissedLongPressOnAConditionDoesNotDeleteItWithAnAction() {
		start(null, -1, false, true);
		View condition = addCondition(R.id.does_not_start_with);
		View action = addAction(R.id.prepend);
		// A long press whose menu closes without a choice must not leave this row as the target,
		// so the later delete removes only the action.
		condition.performLongClick(); // the menu is dismissed without a choice
		action.performLongClick();
		mActivity.onContextItemSelected(new RoboMenuItem(R.id.menu_nrewrite_delete));
		assertEquals(1, ((ViewGroup)mActivity.findViewById(R.id.list_conditions)).getChildCount());
		assertEquals(0, ((ViewGroup)mActivity.findViewById(R.id.list_actions)).getChildCount());
	}

	@Test
	public void theDialOutAccountIsShownEnteredAndKept() {
		NRewriting data = new NRewriting(null);
		Rule rule = new Rule();
		RuleAction action = new RuleAction();
		action.setType(6);
		action.setParam("a1");
		rule.getActions().add(action);
		data.addRule(rule);
		start(data.getRules().toString(), 0, true, false);
		// A type-6 action with "a1" is shown in its param field as plain text and saved unchanged.
		EditText account = param(((ViewGroup)mActivity.findViewById(R.id.list_actions)).getChildAt(0));
		assertEquals(View.VISIBLE, account.getVisibility());
		assertEquals("a1", account.getText().toString());
		assertEquals(InputType.TYPE_CLASS_TEXT, account.getInputType());
		assertEquals("|6:a1,", describe(save().getRuleAt(0)));
	}

	private static int rowVisibility(AlertDialog dialog, int button) {
		// The dialogs hide whole rows, so the type button's parent row is checked.
		return ((View)dialog.findViewById(button).getParent()).getVisibility();
	}

	@Test
	public void dialogsHideWhatIsAlreadyUsed() {
		// Number rewriting with a global setting: replace_with and the dial-out account are hidden
		// before anything is used.
		start(null, -1, true, true);
		AlertDialog dialog = open(R.id.add_actions);
		assertEquals(View.GONE, rowVisibility(dialog, R.id.replace_with));
		assertEquals(View.GONE, rowVisibility(dialog, R.id.override_dial_out_account));
		assertEquals(View.VISIBLE, rowVisibility(dialog, R.id.override_dial_action));
		dialog.dismiss();

		addCondition(R.id.does_not_start_with);
		addCondition(R.id.shorter_than);
		dialog = open(R.id.add_conditions);
		// After does-not-start-with, the whole prefix section is hidden; after shorter-than,
		// shorter-than and length-equals are hidden while longer-than is still offered.
		assertEquals(View.GONE, dialog.findViewById(R.id.condition_prefix).getVisibility());
		assertEquals(View.GONE, rowVisibility(dialog, R.id.shorter_than));
		assertEquals(View.GONE, rowVisibility(dialog, R.id.length_equals));
		assertEquals(View.VISIBLE, rowVisibility(dialog, R.id.longer_than));
		dialog.findViewById(R.id.longer_than).performClick();
		// After a third condition the add button becomes INVISIBLE, which keeps its space in the
		// layout.
		assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.add_conditions).getVisibility());

		addAction(R.id.replace_with);
		addAction(R.id.override_dial_action);
		dialog = open(R.id.add_actions);
		// Action types already used are hidden, while prepend is still offered.
		assertEquals(View.GONE, rowVisibility(dialog, R.id.replace_with));
		assertEquals(View.GONE, rowVisibility(dialog, R.id.override_dial_action));
		assertEquals(View.VISIBLE, rowVisibility(dialog, R.id.prepend));
	}
}
