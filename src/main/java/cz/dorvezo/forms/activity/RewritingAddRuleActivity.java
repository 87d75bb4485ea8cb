/*
 * Edits one rewriting rule made of conditions and actions, starting from rewriting data passed in
 * the launching intent, and returns the updated rule list as the activity result. Each condition
 * or action in the rule is shown as a row in one of two linear lists. Each row is tagged with a
 * string that is unique to its type, and later lookups find the row by that tag. New entries come
 * from two reusable picker dialogs, which first hide the types already present. Long-clicking a
 * row records its type for the delete command of the context menu. On save, parameters are read
 * back from the rows into the rule before the result intent is built.
 */
package cz.dorvezo.forms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.data.nrewrite.Rule;
import cz.dorvezo.data.nrewrite.RuleAction;
import cz.dorvezo.data.nrewrite.RuleCondition;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Util;

import java.util.Locale;

public class RewritingAddRuleActivity
  extends RewritingBase
{
	/**
	 * Request codes passed to showAddRuleDialog to pick which picker dialog is built.
	 */
	private static final int DIALOG_SHOW_CONDITIONS = 1001;
	private static final int DIALOG_SHOW_ACTIONS = 1002;

	/**
	 * Row tags for condition types 1 to 7 in order; removal and saving find rows with
	 * findViewWithTag, so each tag must match exactly one row.
	 */
	private static final String TAG_START_WITH = "start_with";
	private static final String TAG_DOES_NOT_START_WITH = "does_not_start_with";
	private static final String TAG_EQUALS = "equals";
	private static final String TAG_LENGTH_EQUALS = "length_equals";
	private static final String TAG_SHORTER_THAN = "shorter_than";
	private static final String TAG_LONGER_THAN = "longer_than";
	private static final String TAG_NETWORK_TYPE = "network_type";

	/**
	 * Row tags for action types 1, 2, 3, 4, 6 and 8, in the order the action switches use them.
	 */
	private static final String TAG_REPLACE_WITH = "replace_with";
	private static final String TAG_PREPEND = "prepend";
	private static final String TAG_APPEND = "append";
	private static final String TAG_TRY_OTHERS = "try_others";
	private static final String TAG_OVERRIDE_DIAL_OUT_ACCOUNT = "override_dial_out_account";
	private static final String TAG_OVERRIDE_DIAL_ACTION = "override_dial_action";

	private static final int GONE = View.GONE;
	private static final int VISIBLE = View.VISIBLE;

	/**
	 * Doubles as the "no rule index" default of the edit_rule extra and as the paramHint value
	 * that hides a row's parameter field.
	 */
	private static final int NO_PARAM = -1;

	private LinearLayout mListConditionsView;
	private FloatingActionButton mButtonAddCondition;
	private View mTextNoConditions;

	private LinearLayout mListActionsView;
	private FloatingActionButton mButtonAddAction;
	private View mTextNoActions;

	private View mSeparatorView;

	//Popup dialogs for list conditions and list actions
	private View mConditionsDialogView;
	private View mActionsDialogView;

	private View mConditionsPrefix;
	private View mConditionsLength;
	private View mConditionNetworkType;

	/**
	 * Set by a row's long-click before the context menu opens; onContextItemSelected deletes the
	 * first condition or action of this type and then resets it to -1.
	 */
	private int mSelectedToDeleteType = -1;
	private boolean mConditionIsSelectedToDeleted = false;
	private boolean mActionIsSelectedToDeleted = false;

	private boolean mIsGlobalSetting;
	private boolean mIsNumberRewriting;

	private NRewriting mNRewriting;
	private Rule mRule;
	private boolean mModeEdit = false;

	/**
	 * Order defines the positions in the override-dial-action spinner; saveAndClose maps the
	 * selected position back through this array, so changing the order changes what saved rules
	 * mean.
	 */
	private DialAction[] mDialActions = {
			DialAction.AutoCall,
			DialAction.VoiceCall,
			DialAction.VideoCall,
			DialAction.GsmCall,
			DialAction.WebCallback,
			DialAction.CallThrough,
			DialAction.Text,
			DialAction.ShowOptions
	};

	/**
	 * Index i here is used as spinner position i for the network type row, so the spinner's
	 * entries must follow this array's order.
	 */
	private String[] mNetworkTypes = AndroidUtil.getStringArray(R.array.condition_network_types);



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Defaults are non-number rewriting and global setting when the extras are absent; both
		// gate which picker options appear.
		mIsNumberRewriting = getIntent().getBooleanExtra("INTENT_EXTRA_IS_NUMBER_REWRITING", false);
		mIsGlobalSetting = getIntent().getBooleanExtra("INTENT_EXTRA_GLOBAL_SETTING", true);
		// These lookups run after super.onCreate, because findViewById only finds views once the
		// content layout is attached.
		mButtonAddCondition = findViewById(R.id.add_conditions);
		mButtonAddAction = findViewById(R.id.add_actions);
		//Disable shadow under FAB
		ViewCompat.setElevation(mButtonAddCondition, 0.0f);
		ViewCompat.setElevation(mButtonAddAction, 0.0f);
		mTextNoConditions = findViewById(R.id.no_conditions);
		mTextNoActions = findViewById(R.id.no_actions);
		mListConditionsView = findViewById(R.id.list_conditions);
		mListActionsView = findViewById(R.id.list_actions);
		mSeparatorView = findViewById(R.id.separator);
		mSeparatorView.setBackgroundColor(0xFFA0A0A0);
		// Inflated once with no parent and reused for every dialog; showAddRuleDialog detaches
		// them before each reuse.
		mConditionsDialogView = getLayoutInflater().inflate(R.layout.rewriting_conditions_dialog, null);
		mActionsDialogView = getLayoutInflater().inflate(R.layout.rewriting_actions_dialog, null);

		mConditionsPrefix = mConditionsDialogView.findViewById(R.id.condition_prefix);
		mConditionsLength = mConditionsDialogView.findViewById(R.id.condition_length);
		mConditionNetworkType = mConditionsDialogView.findViewById(R.id.network_type);
		// The network condition and override action groups are shown only for number rewriting,
		// matching the buttons that showAddRuleDialog wires.
		mConditionsDialogView.findViewById(R.id.condition_network).setVisibility(mIsNumberRewriting ? VISIBLE : GONE);
		mActionsDialogView.findViewById(R.id.action_override).setVisibility(mIsNumberRewriting ? VISIBLE : GONE);

		// Each click first resets the picker's row visibility from the current rule, then builds
		// and shows the dialog.
		mButtonAddCondition.setOnClickListener(view -> {
			prepareShowConditionsDialog();
			showAddRuleDialog(DIALOG_SHOW_CONDITIONS);
		});

		mButtonAddAction.setOnClickListener(view -> {
			prepareShowActionDialog();
			showAddRuleDialog(DIALOG_SHOW_ACTIONS);
		});

		mNRewriting = new NRewriting(getIntent().getStringExtra("INTENT_EXTRA_REWRITING_DATA"));

		// A present edit_rule index selects an existing rule to edit; without it a fresh Rule is
		// built and added to the rewriting only on save.
		int indexRuleEdit = getIntent().getIntExtra("edit_rule", NO_PARAM);
		mModeEdit = (indexRuleEdit != NO_PARAM);
		if (!mModeEdit)
		{
			mRule = new Rule();
		}
		else
		{
			mRule = mNRewriting.getRuleAt(indexRuleEdit);
			bindExistedRule();
		}
	}

	/**
	 * Creates one row per stored condition and action through the same methods the pickers use, so
	 * backgrounds and add-button states update as in interactive adding.
	 */
	private void bindExistedRule()
	{
		for (RuleCondition ruleCondition : mRule.getConditions())
		{
			addConditionView(ruleCondition);
		}
		for (RuleAction ruleAction : mRule.getActions())
		{
			addActionView(ruleAction);
		}
	}

	/** Show dialog to add new rule
	 *
	 * @param dialogType DIALOG_SHOW_CONDITIONS or DIALOG_SHOW_ACTIONS
	 */
	public void showAddRuleDialog(int dialogType)
	{
		TextView dialogTitleView = Util.createDialogTitle(this, "");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCustomTitle(dialogTitleView);

		// An unknown dialogType builds the title and builder but never shows a dialog.
		switch (dialogType)
		{
			case DIALOG_SHOW_CONDITIONS:
				dialogTitleView.setText(R.string.condition_type);
				// A view can have only one parent, so the shared dialog view is detached from the
				// previous dialog's container before setView.
				removeFromParent(mConditionsDialogView);
				builder.setView(mConditionsDialogView);
				AlertDialog dialog = builder.create();

				// Process condition types
				processButtonDialog(dialog, mConditionsDialogView, R.id.start_with, false, 1);
				processButtonDialog(dialog, mConditionsDialogView, R.id.does_not_start_with, false, 2);
				processButtonDialog(dialog, mConditionsDialogView, R.id.equals, false, 3);
				processButtonDialog(dialog, mConditionsDialogView, R.id.length_equals, false, 4);
				processButtonDialog(dialog, mConditionsDialogView, R.id.shorter_than, false, 5);
				processButtonDialog(dialog, mConditionsDialogView, R.id.longer_than, false, 6);
				if(mIsNumberRewriting)
					processButtonDialog(dialog, mConditionsDialogView, R.id.network_type, false, 7);

				dialog.show();
				setDialogWidth(dialog);
				break;

			case DIALOG_SHOW_ACTIONS:
				removeFromParent(mActionsDialogView);
				dialogTitleView.setText(R.string.action_type);
				builder.setView(mActionsDialogView);
				AlertDialog dialogActions = builder.create();

				// Process action types
				processButtonDialog(dialogActions, mActionsDialogView, R.id.replace_with, true, 1);
				processButtonDialog(dialogActions, mActionsDialogView, R.id.prepend, true, 2);
				processButtonDialog(dialogActions, mActionsDialogView, R.id.append, true, 3);
				processButtonDialog(dialogActions, mActionsDialogView, R.id.try_others, true, 4);
				processButtonDialog(dialogActions, mActionsDialogView, R.id.override_dial_out_account, true, 6);
				if (mIsNumberRewriting)
					processButtonDialog(dialogActions, mActionsDialogView, R.id.override_dial_action, true, 8);

				dialogActions.show();
				setDialogWidth(dialogActions);
				break;
		}
	}

	/**
	 * Process condition choose dialog with button
	 *
	 * @param dialog The dialog instance
	 * @param dialogView The view of the dialog containing the button
	 * @param buttonId The id of the button inside dialogView
	 * @param isAction The showing dialog is action or condition
	 * 			   true if action
	 * @param ruleType The type of rule to add
	 */
	private void processButtonDialog (final AlertDialog dialog, View dialogView, int buttonId, final boolean isAction, final int ruleType)
	{
		// The click listener is reset every time a dialog is built, so it always refers to the
		// current dialog instance and dismisses that one.
		Button button = dialogView.findViewById(buttonId);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		button.setOnClickListener(view -> {
			dialog.dismiss();
			if (isAction)
			{
				// The entry is added to mRule first, so the list-size checks and the add-button
				// checks inside addActionView and addConditionView already count it.
				RuleAction ruleAction = new RuleAction();
				ruleAction.setType(ruleType);
				mRule.getActions().add(ruleAction);
				addActionView(ruleAction);
			}
			else
			{
				RuleCondition ruleCondition = new RuleCondition();
				ruleCondition.setType(ruleType);
				mRule.getConditions().add(ruleCondition);
				addConditionView(ruleCondition);
			}
		});
	}

	/** Add action view to the list action view
	 *
	 * @param ruleAction The RuleAction to bind
	 */
	protected void addActionView(RuleAction ruleAction)
	{
		// Inflated with no parent; the list's layout params are given when the row is added below.
		View actionView = getLayoutInflater().inflate(R.layout.rewriting_rule_item, null);

		switch (ruleAction.getType())
		{
			case 1:
				actionView.setTag(TAG_REPLACE_WITH);
				bindRuleItemView(actionView, R.string.action_replace_with,ruleAction.getParam(), R.string.prefix);
				break;

			case 2:
				actionView.setTag(TAG_PREPEND);
				bindRuleItemView(actionView, R.string.action_prepend, ruleAction.getParam(), R.string.prefix);
				break;

			case 3:
				actionView.setTag(TAG_APPEND);
				bindRuleItemView(actionView, R.string.action_append, ruleAction.getParam(), R.string.suffix);
				break;

			case 4:
				actionView.setTag(TAG_TRY_OTHERS);
				// The try-others action takes no parameter, so NO_PARAM hides the field and the
				// saved param becomes an empty string.
				bindRuleItemView(actionView, R.string.action_try_others, ruleAction.getParam(), NO_PARAM);
				break;
			case 6:
				actionView.setTag(TAG_OVERRIDE_DIAL_OUT_ACCOUNT);
				bindRuleItemView(actionView, R.string.action_override_dial_out_account, ruleAction.getParam(), R.string.account);
				break;
			case 8:
				actionView.setTag(TAG_OVERRIDE_DIAL_ACTION);

				TextView typeView = actionView.findViewById(R.id.type);
				typeView.setText(R.string.override_dial_action);

				// The dial-action row uses a spinner instead of the text field; saveAndClose reads
				// the spinner for type 8.
				actionView.findViewById(R.id.param).setVisibility(GONE);

				Spinner spinner = actionView.findViewById(R.id.spinner);
				spinner.setVisibility(View.VISIBLE);

				// The spinner labels are the toString of each DialAction, in mDialActions order.
				ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Types.convert(mDialActions, new String[mDialActions.length], Object::toString));
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				spinner.setSelection(0);

				// Select the dial action
				DialAction action = DialAction.fromString(ruleAction.getParam());
				for (int i = 0; i < mDialActions.length; i++)
				{
					if (mDialActions[i] == action)
					{
						spinner.setSelection(i);
						break;
					}
				}
				break;
		}

		// Append the list action view
		if (null != actionView)
		{
			// Returning false from the long-click listeners leaves the long click unconsumed, so
			// the view goes on to open the context menu registered here after the type has been
			// recorded.
			actionView.setOnCreateContextMenuListener(this);
			// OnLongClickListener for the action item view
			actionView.setOnLongClickListener(view -> {
				mSelectedToDeleteType = ruleAction.getType();
				mActionIsSelectedToDeleted = true;
				mConditionIsSelectedToDeleted = false;
				return false;
			});
			// Long click on the parameter field also selects the action for deletion
			actionView.findViewById(R.id.param).setOnLongClickListener(view -> {
				mSelectedToDeleteType = ruleAction.getType();
				mActionIsSelectedToDeleted = true;
				mConditionIsSelectedToDeleted = false;
				return false;
			});
			mListActionsView.addView(actionView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW_HEIGHT));
			// Backgrounds are recomputed for the whole list because the row that was last before
			// may now be a middle row.
			fillActionsBackground();
		}

		// Hide warning text, when the list action view is not empty
		if (mRule.getActions().size() > 0)
		{
			mTextNoActions.setVisibility(GONE);
		}

		// Runs after the row is added so that the add button reflects the new entry.
		checkDisableAddActionButton();
	}

	/** Add condition view to the list condition view
	 *
	 * @param ruleCondition The RuleCondition to bind
	 */
	protected void addConditionView(RuleCondition ruleCondition)
	{
		View conditionView = getLayoutInflater().inflate(R.layout.rewriting_rule_item, null);
		// A type outside 1 to 7 still gets a row added below, but it has no tag, so removal and
		// saving cannot find it.
		switch (ruleCondition.getType())
		{
			case 1:
				conditionView.setTag(TAG_START_WITH);
				bindRuleItemView(conditionView, R.string.condition_starts_with, ruleCondition.getParam(), R.string.prefix);
				break;

			case 2:
				conditionView.setTag(TAG_DOES_NOT_START_WITH);
				bindRuleItemView(conditionView, R.string.condition_does_not_start_with, ruleCondition.getParam(), R.string.prefix);
				break;

			case 3:
				conditionView.setTag(TAG_EQUALS);
				bindRuleItemView(conditionView, R.string.condition_equals, ruleCondition.getParam(), R.string.number_equal);
				break;

			case 4:
				conditionView.setTag(TAG_LENGTH_EQUALS);
				bindRuleItemView(conditionView, R.string.condition_length_equals, ruleCondition.getParam(), R.string.length);
				break;

			case 5:
				conditionView.setTag(TAG_SHORTER_THAN);
				bindRuleItemView(conditionView, R.string.condition_shorter_than, ruleCondition.getParam(), R.string.length);
				break;

			case 6:
				conditionView.setTag(TAG_LONGER_THAN);
				bindRuleItemView(conditionView, R.string.condition_longer_than, ruleCondition.getParam(), R.string.length);
				break;

			case 7:
				conditionView.setTag(TAG_NETWORK_TYPE);

				TextView typeView = conditionView.findViewById(R.id.type);
				typeView.setText(R.string.condition_network_type);

				conditionView.findViewById(R.id.param).setVisibility(GONE);

				Spinner spinner = conditionView.findViewById(R.id.spinner);
				spinner.setVisibility(View.VISIBLE);

				// No adapter is set here; the entries come from the spinner's layout, and the
				// match against mNetworkTypes ignores case because saveAndClose stores the name in
				// lower case.
				spinner.setSelection(0);
				for (int i = 0 ; i < mNetworkTypes.length; i++)
				{
					if (mNetworkTypes[i].equalsIgnoreCase(ruleCondition.getParam()))
					{
						spinner.setSelection(i);
						break;
					}
				}
				break;
		}

		// Append the list condition view
		if (null != conditionView)
		{
			conditionView.setOnCreateContextMenuListener(this);
			// Long click on the parameter field also selects the condition for deletion
			conditionView.findViewById(R.id.param).setOnLongClickListener(view -> {
				mSelectedToDeleteType = ruleCondition.getType();
				mConditionIsSelectedToDeleted = true;
				mActionIsSelectedToDeleted = false;
				return false;
			});
			conditionView.setOnLongClickListener(view -> {
				mSelectedToDeleteType = ruleCondition.getType();
				mConditionIsSelectedToDeleted = true;
				mActionIsSelectedToDeleted = false;
				return false;
			});
			mListConditionsView.addView(conditionView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW_HEIGHT));
		}
		fillConditionsBackground();

		// Hide warning text, when the list condition view is not empty
		if (mRule.getConditions().size() > 0)
		{
			mTextNoConditions.setVisibility(GONE);
		}

		checkDisableAddConditionButton();
	}

	/** Bind data to rule view
	 *
	 * @param ruleView The view to be bound
	 * @param typeText String resource of the type label
	 * @param param String parameter
	 * @param paramHint Hint for the parameter, NO_PARAM hides the parameter field
	 */
	private void bindRuleItemView(View ruleView, int typeText, String param, int paramHint)
	{
		TextView typeView = ruleView.findViewById(R.id.type);
		typeView.setText(typeText);
		EditText paramView = ruleView.findViewById(R.id.param);
		// The size is in pixels (COMPLEX_UNIT_PX) rather than sp, so TEXT_SMALL_SIZE must already
		// be a pixel value.
		paramView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
		if (paramHint == NO_PARAM)
		{
			paramView.setVisibility(GONE);
		}
		else
		{
			// Account names are free text, so this row switches to plain text input.
			if (typeText == R.string.action_override_dial_out_account)
			{
				paramView.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			// New entries have no param, so they show the hint and take focus, ready for typing;
			// rows loaded for editing show the stored value.
			if (TextUtils.isEmpty(param))
			{
				paramView.setHint(paramHint);
				paramView.requestFocus();
			}
			else
			{
				paramView.setText(param);
			}
		}
	}

	/** Fill background for the list condition view
	 *
	 */
	private void fillConditionsBackground()
	{
		//Rounded bg
		int top = -1;
		int bottom = -1;
		int count = mListConditionsView.getChildCount();
		for (int i = 0; i < count; i++)
		{
			View child = mListConditionsView.getChildAt(i);
			// Padding is reset on every row, hidden ones included.
			child.setPadding(10, 3, 10, 3);
			if (child.getVisibility() == VISIBLE)
			{
				if (top == -1)
				{
					top = i;
				}
				else
				{
					bottom = i;
					child.setBackgroundResource(R.drawable.no_rounded_bg);
				}
			}
		}

		if (top != -1)
		{
			if (bottom == -1)
			{
				View onlyVisibleChildView = mListConditionsView.getChildAt(top);
				onlyVisibleChildView.setBackgroundResource(R.drawable.rounded_bg);
			}
			else
			{
				View topVisibleChildView = mListConditionsView.getChildAt(top);
				topVisibleChildView.setBackgroundResource(R.drawable.top_rounded_bg);

				View bottomVisibleChildView = mListConditionsView.getChildAt(bottom);
				bottomVisibleChildView.setBackgroundResource(R.drawable.bottom_rounded_bg);
			}
		}
	}

	/** Hide add condition button,
	 * if a prefix or number equals condition exists
	 * and either a length equals condition exists
	 * or both shorter than and longer than conditions exist
	 *
	 */
	private void checkDisableAddConditionButton()
	{
		boolean conditionPrefixVisible = true;
		boolean conditionLengthEqualsSelected = false;
		boolean conditionShorterThanSelected = false;
		boolean conditionLongerThanSelected = false;
		// Types 1 to 3 are grouped because the picker shows them as one group: any one of them
		// closes the whole group.
		for (RuleCondition ruleCondition : mRule.getConditions())
		{
			switch (ruleCondition.getType())
			{
				case 1:
				case 2:
				case 3:
					conditionPrefixVisible = false;
					break;

				case 4:
					conditionLengthEqualsSelected = true;
					break;

				case 5:
					conditionShorterThanSelected = true;
					break;

				case 6:
					conditionLongerThanSelected = true;
					break;
			}
		}

		// Show or dismiss the add condition button
		if ((!conditionPrefixVisible && (conditionLengthEqualsSelected || (conditionShorterThanSelected && conditionLongerThanSelected))) == false)
		{
			mButtonAddCondition.setVisibility(View.VISIBLE);
		}
		else
		{
			mButtonAddCondition.setVisibility(View.INVISIBLE);
		}
	}

	/** Fill background for the list action view
	 *
	 */
	private void fillActionsBackground()
	{
		//Rounded bg
		int top = -1;
		int bottom = -1;
		int count = mListActionsView.getChildCount();
		for (int i = 0; i < count; i++)
		{
			View child = mListActionsView.getChildAt(i);
			child.setPadding(10, 3, 10, 3);
			if (child.getVisibility() == VISIBLE)
			{
				if (top == -1)
				{
					top = i;
				}
				else
				{
					bottom = i;
					child.setBackgroundResource(R.drawable.no_rounded_bg);
				}
			}
		}

		if (top != -1)
		{
			if (bottom == -1)
			{
				View onlyVisibleChildView = mListActionsView.getChildAt(top);
				onlyVisibleChildView.setBackgroundResource(R.drawable.rounded_bg);
			}
			else
			{
				View topVisibleChildView = mListActionsView.getChildAt(top);
				topVisibleChildView.setBackgroundResource(R.drawable.top_rounded_bg);

				View bottomVisibleChildView = mListActionsView.getChildAt(bottom);
				bottomVisibleChildView.setBackgroundResource(R.drawable.bottom_rounded_bg);
			}
		}
	}

	/** Disable add action button,
	 * if all types of actions are already added
	 *
	 */
	private void checkDisableAddActionButton()
	{
		boolean actionReplaceWithSelected = false;
		boolean actionPrependSelected = false;
		boolean actionAppendSelected = false;
		boolean actionContinueSelected = false;
		boolean actionOverrideDialOutAccountSelected = false;
		boolean actionCallThroughSelected = false;

		for (RuleAction ruleAction : mRule.getActions())
		{
			switch (ruleAction.getType())
			{
				case 1:
					actionReplaceWithSelected = true;
					break;

				case 2:
					actionPrependSelected = true;
					break;

				case 3:
					actionAppendSelected = true;
					break;

				case 4:
					actionContinueSelected = true;
					break;

				case 6:
					actionOverrideDialOutAccountSelected = true;
					break;

				case 8:
					actionCallThroughSelected = true;
					break;

			}
		}
		// Show/dismiss add action button
		boolean actionReplaceWithVisible = false;
		for (RuleCondition ruleCondition : mRule.getConditions())
		{
			switch (ruleCondition.getType())
			{
				case 1:
				case 2:
				case 3:
					actionReplaceWithVisible = true;
					break;

			}
		}
		// The button stays visible while any action type can still be added. For example, with
		// actions 2, 3, 4, 6 and 8 and no prefix-group condition it hides; adding condition 1
		// brings it back, because replace-with becomes possible.
		if ((actionReplaceWithVisible && !actionReplaceWithSelected) ||
				!actionPrependSelected ||
				!actionAppendSelected ||
				!actionContinueSelected ||
				!actionOverrideDialOutAccountSelected ||
				!actionCallThroughSelected)
		{
			mButtonAddAction.setVisibility(View.VISIBLE);
		}
		else
		{
			mButtonAddAction.setVisibility(View.INVISIBLE);
		}

	}

	/** Hide/show condition item view in condition dialog,
	 * when condition is selected in the list condition view
	 *
	 */
	public void prepareShowConditionsDialog()
	{
		boolean conditionPrefixVisible = true;
		boolean conditionLengthEqualsSelected = false;
		boolean conditionShorterThanSelected = false;
		boolean conditionLongerThanSelected = false;
		boolean conditionNetworkTypeSelected = false;

		for (RuleCondition ruleCondition : mRule.getConditions())
		{
			switch (ruleCondition.getType())
			{
				case 1:
				case 2:
				case 3:
					conditionPrefixVisible = false;
					break;

				case 4:
					conditionLengthEqualsSelected = true;
					break;

				case 5:
					conditionShorterThanSelected = true;
					break;

				case 6:
					conditionLongerThanSelected = true;
					break;

				case 7:
					conditionNetworkTypeSelected = true;
					break;
			}
		}
		// The starts-with, does-not-start-with and equals buttons share one container, so any one
		// of them hides all three.
		if (conditionPrefixVisible)
			mConditionsPrefix.setVisibility(VISIBLE);
		else
			mConditionsPrefix.setVisibility(GONE);

		// Length-equals hides the whole length group, so shorter-than and longer-than cannot be
		// combined with it.
		if (conditionLengthEqualsSelected)
			mConditionsLength.setVisibility(GONE);
		else
			mConditionsLength.setVisibility(VISIBLE);

		// Each button's parent row is toggled, so the button and whatever shares its row hide
		// together.
		View shorterThanView = (View)mConditionsLength.findViewById(R.id.shorter_than).getParent();
		View lengthEqualsView = (View)mConditionsLength.findViewById(R.id.length_equals).getParent();
		View longerThanView = (View)mConditionsLength.findViewById(R.id.longer_than).getParent();
		if (conditionShorterThanSelected)
			shorterThanView.setVisibility(GONE);
		else
			shorterThanView.setVisibility(VISIBLE);
		if (conditionLongerThanSelected)
			longerThanView.setVisibility(GONE);
		else
			longerThanView.setVisibility(VISIBLE);
		// Either bound hides length-equals. For example, with condition 5 present, the
		// shorter-than and length-equals rows are gone and the longer-than row stays.
		if (conditionShorterThanSelected || conditionLongerThanSelected)
			lengthEqualsView.setVisibility(GONE);
		else
			lengthEqualsView.setVisibility(VISIBLE);
		if (conditionNetworkTypeSelected)
			mConditionNetworkType.setVisibility(GONE);
		else
			mConditionNetworkType.setVisibility(VISIBLE);
	}

	/** Hide/show action item view in action dialog,
	 * when action is selected in the list action view
	 *
	 */
	public void prepareShowActionDialog()
	{
		boolean actionReplaceWithSelected = false;
		boolean actionPrependSelected = false;
		boolean actionAppendSelected = false;
		boolean actionContinueSelected = false;
		boolean actionOverrideDialOutAccountSelected = false;
		boolean actionCallThroughSelected = false;
		for (RuleAction ruleAction : mRule.getActions())
		{
			switch (ruleAction.getType())
			{
				case 1:
					actionReplaceWithSelected = true;
					break;

				case 2:
					actionPrependSelected = true;
					break;

				case 3:
					actionAppendSelected = true;
					break;

				case 4:
					actionContinueSelected = true;
					break;

				case 6:
					actionOverrideDialOutAccountSelected = true;
					break;

				case 8:
					actionCallThroughSelected = true;
					break;
			}
		}

		// Parents of the buttons are toggled so that whole rows disappear, as in the conditions
		// dialog.
		View replaceWithView = (View)mActionsDialogView.findViewById(R.id.replace_with).getParent();
		View prependView = (View)mActionsDialogView.findViewById(R.id.prepend).getParent();
		View appendView = (View)mActionsDialogView.findViewById(R.id.append).getParent();
		View tryOthersView = (View)mActionsDialogView.findViewById(R.id.try_others).getParent();
		View overrideDialOutAccountView = (View)mActionsDialogView.findViewById(R.id.override_dial_out_account).getParent();
		View overrideDialActionView = (View)mActionsDialogView.findViewById(R.id.override_dial_action).getParent();

		// Show/dismiss actions view
		boolean actionReplaceWithVisible = false;
		for (RuleCondition ruleCondition : mRule.getConditions())
		{
			switch (ruleCondition.getType())
			{
				case 1:
				case 2:
				case 3:
					actionReplaceWithVisible = true;
					break;

			}
		}

		if (actionReplaceWithVisible && !actionReplaceWithSelected)
		{
			replaceWithView.setVisibility(View.VISIBLE);
		}
		else
		{
			replaceWithView.setVisibility(GONE);
		}
		if (actionPrependSelected)
		{
			prependView.setVisibility(GONE);
		}
		else
		{
			prependView.setVisibility(VISIBLE);
		}
		if (actionAppendSelected)
		{
			appendView.setVisibility(GONE);
		}
		else{
			appendView.setVisibility(View.VISIBLE);
		}

		if (actionContinueSelected)
		{
			tryOthersView.setVisibility(GONE);
		}
		else
		{
			tryOthersView.setVisibility(VISIBLE);
		}

		// Show/dismiss override dial account action
		if (mIsNumberRewriting && !mIsGlobalSetting && !actionOverrideDialOutAccountSelected)
		{
			overrideDialOutAccountView.setVisibility(View.VISIBLE);
		}
		else
		{
			overrideDialOutAccountView.setVisibility(GONE);
		}

		// Show/dismiss override dial action
		if (mIsNumberRewriting && !actionCallThroughSelected)
		{
			overrideDialActionView.setVisibility(View.VISIBLE);
		}
		else
		{
			overrideDialActionView.setVisibility(GONE);
		}
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Clears the menu before inflating, so the menu holds the rewriting menu's items rather
		// than adding to existing ones.
		menu.clear();
		getMenuInflater().inflate(R.menu.number_rewriting, menu);
		super.onCreateContextMenu(menu, view, menuInfo);
	}

	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		boolean handled;
		// The delete command acts on whichever kind was last long-clicked; the two flags are set
		// as a pair, so only one branch runs per selection.
		if (item.getItemId() == R.id.menu_nrewrite_delete)
		{
			if (mConditionIsSelectedToDeleted)
			{
				RuleCondition deletedCondition = null;
				// Only the first entry with the recorded type is removed; the pickers hide types
				// already present, so entries added through this screen have unique types.
				for(RuleCondition ruleCondition : mRule.getConditions())
				{
					if (ruleCondition.getType() == mSelectedToDeleteType)
					{
						deletedCondition = ruleCondition;
						break;
					}
				}
				if (null != deletedCondition)
				{
					mRule.getConditions().remove(deletedCondition);
					// The model entry is removed before the view, so removeConditionView's empty
					// check and button update see the new size.
					removeConditionView(deletedCondition.getType());
				}
				mConditionIsSelectedToDeleted = false;
			}

			if (mActionIsSelectedToDeleted)
			{
				RuleAction deletedAction = null;
				for(RuleAction ruleAction : mRule.getActions())
				{
					if (ruleAction.getType() == mSelectedToDeleteType)
					{
						deletedAction = ruleAction;
						break;
					}
				}
				if (null != deletedAction)
				{
					mRule.getActions().remove(deletedAction);
					removeActionView(deletedAction.getType());
				}
				mActionIsSelectedToDeleted = false;
			}
			// Cleared so that a later menu without a fresh long-click deletes nothing.
			mSelectedToDeleteType = -1;
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/** Remove a view from the list condition view
	 * when delete item selected
	 *
	 */
	private void removeConditionView (int conditionType)
	{
		View conditionView = null;
		switch (conditionType)
		{
			case 1:
				conditionView = mListConditionsView.findViewWithTag(TAG_START_WITH);
				break;

			case 2:
				conditionView = mListConditionsView.findViewWithTag(TAG_DOES_NOT_START_WITH);
				break;

			case 3:
				conditionView = mListConditionsView.findViewWithTag(TAG_EQUALS);
				break;

			case 4:
				conditionView = mListConditionsView.findViewWithTag(TAG_LENGTH_EQUALS);
				break;

			case 5:
				conditionView = mListConditionsView.findViewWithTag(TAG_SHORTER_THAN);
				break;

			case 6:
				conditionView = mListConditionsView.findViewWithTag(TAG_LONGER_THAN);
				break;

			case 7:
				conditionView = mListConditionsView.findViewWithTag(TAG_NETWORK_TYPE);
				break;
		}

		// If no row carries the tag, nothing is removed from the list, but the empty-text and
		// add-button states are still refreshed.
		if(null != conditionView)
		{
			mListConditionsView.removeView(conditionView);
			fillConditionsBackground();
		}

		if (mRule.getConditions().size() == 0)
		{
			mTextNoConditions.setVisibility(VISIBLE);
		}

		checkDisableAddConditionButton();
	}

	/** Remove a view from the list action view
	 * when delete item selected
	 *
	 */
	private void removeActionView(int actionType)
	{
		View actionView = null;
		switch (actionType)
		{
			case 1:
				actionView = mListActionsView.findViewWithTag(TAG_REPLACE_WITH);
				break;

			case 2:
				actionView = mListActionsView.findViewWithTag(TAG_PREPEND);
				break;

			case 3:
				actionView = mListActionsView.findViewWithTag(TAG_APPEND);
				break;

			case 4:
				actionView = mListActionsView.findViewWithTag(TAG_TRY_OTHERS);
				break;

			case 6:
				actionView = mListActionsView.findViewWithTag(TAG_OVERRIDE_DIAL_OUT_ACCOUNT);
				break;

			case 8:
				actionView = mListActionsView.findViewWithTag(TAG_OVERRIDE_DIAL_ACTION);
				break;
		}

		// Remove the deleted action view
		if (null != actionView)
		{
			mListActionsView.removeView(actionView);
			fillActionsBackground();
		}

		// Show the text warning action empty
		if (mRule.getActions().size() == 0)
		{
			mTextNoActions.setVisibility(VISIBLE);
		}

		checkDisableAddActionButton();
	}

	/**
	 * Assumes the current parent is a FrameLayout and clears it completely, which detaches the
	 * reused dialog view.
	 */
	private void removeFromParent(View v)
	{
		if (v.getParent() != null)
		{
			FrameLayout frameLayout = (FrameLayout)v.getParent();
			frameLayout.removeAllViews();
		}
	}

	/** Set dialog width to be 80% screen width
	 *
	 * @param dialog The dialog instance
	 */
	private void setDialogWidth(AlertDialog dialog)
	{
		// Called right after show() in both dialog branches; at 1080 px screen width the dialog
		// becomes 864 px wide with wrapped height.
		Window window = dialog.getWindow();
		window.setLayout((int)(AndroidUtil.getScreenWidth() * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void saveAndClose()
	{
		// Update all conditions to mRule before save

		for (RuleCondition ruleCondition : mRule.getConditions())
		{
			View conditionView = null;
			switch (ruleCondition.getType())
			{
				case 1:
					conditionView = mListConditionsView.findViewWithTag(TAG_START_WITH);
					break;

				case 2:
					conditionView = mListConditionsView.findViewWithTag(TAG_DOES_NOT_START_WITH);
					break;

				case 3:
					conditionView = mListConditionsView.findViewWithTag(TAG_EQUALS);
					break;

				case 4:
					conditionView = mListConditionsView.findViewWithTag(TAG_LENGTH_EQUALS);
					break;

				case 5:
					conditionView = mListConditionsView.findViewWithTag(TAG_SHORTER_THAN);
					break;

				case 6:
					conditionView = mListConditionsView.findViewWithTag(TAG_LONGER_THAN);
					break;

				case 7:
					conditionView = mListConditionsView.findViewWithTag(TAG_NETWORK_TYPE);
					break;
			}
			if (null != conditionView)
			{
				String param = null;
				switch (ruleCondition.getType())
				{
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						// Text-field types store the typed text, with empty input stored as an
						// empty string.
						param = ((EditText)conditionView.findViewById(R.id.param)).getText().toString();
						ruleCondition.setParam(TextUtils.isEmpty(param) ? "" : param);
						break;

					case 7:
						// Network types are stored in lower case with Locale.ROOT, so the result
						// does not depend on the device language; loading matches them ignoring
						// case.
						param =  ((Spinner)conditionView.findViewById(R.id.spinner)).getSelectedItem().toString().toLowerCase(Locale.ROOT);
				}
				// Update param into condition and save it
				if (TextUtils.isEmpty(param))
				{
					param = "";
				}
				ruleCondition.setParam(param);
			}
		}

		for (RuleAction ruleAction : mRule.getActions())
		{
			View actionView = null;
			switch (ruleAction.getType())
			{
				case 1:
					actionView = mListActionsView.findViewWithTag(TAG_REPLACE_WITH);
					break;

				case 2:
					actionView = mListActionsView.findViewWithTag(TAG_PREPEND);
					break;

				case 3:
					actionView = mListActionsView.findViewWithTag(TAG_APPEND);
					break;

				case 4:
					actionView = mListActionsView.findViewWithTag(TAG_TRY_OTHERS);
					break;

				case 6:
					actionView = mListActionsView.findViewWithTag(TAG_OVERRIDE_DIAL_OUT_ACCOUNT);
					break;

				case 8:
					actionView = mListActionsView.findViewWithTag(TAG_OVERRIDE_DIAL_ACTION);
					break;
			}
			if (null != actionView)
			{
				String param = null;
				switch (ruleAction.getType())
				{
					case 1:
					case 2:
					case 3:
					case 4:
					case 6:
						param = ((EditText)actionView.findViewById(R.id.param)).getText().toString();
						break;
					case 8:
						// The spinner position is mapped through mDialActions, so the stored text
						// is the DialAction's toString that DialAction.fromString parses when the
						// rule is loaded again.
						param = mDialActions[((Spinner)actionView.findViewById(R.id.spinner)).getSelectedItemPosition()].toString();
						break;

				}

				// Update param into action and save it
				if (TextUtils.isEmpty(param))
				{
					param = "";
				}
				ruleAction.setParam(param);
			}
		}

		// Then add new one Rule to current NRewriting
		if (!mModeEdit && mNRewriting != null)
		{
			mNRewriting.addRule(mRule);
		}
		Intent intent = new Intent();
		// The caller receives the whole rule list as a string under the same extra key that
		// onCreate reads.
		intent.putExtra("INTENT_EXTRA_REWRITING_DATA", mNRewriting.getRules().toString());
		this.setResult(Activity.RESULT_OK, intent);
		// The reference is dropped only after the result string is built, because the result needs
		// mNRewriting.
		mNRewriting = null;

		super.saveAndClose();
	}


	@Override
	protected View createContent()
	{
		// Inflates a new edit-rule layout with no parent on each call.
		return getLayoutInflater().inflate(R.layout.rewriting_edit_rule, null);
	}
}
