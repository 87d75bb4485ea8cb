package cz.dorvezo.forms.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.R;

/**
 * Base of the number rewriting screens: shows createContent() and offers a Save action that
 * calls saveAndClose().
 */
public abstract class RewritingBase extends Activity
{
	private static final int MENU_SAVE = Menu.FIRST;

	private final DisplayMetrics mMetrics = AndroidUtil.getResources().getDisplayMetrics();

	/** Height of one condition or action row, in px. */
	protected final int ROW_HEIGHT = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, mMetrics);

	/** Size of a row's parameter text, in px. */
	protected final float TEXT_SMALL_SIZE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, mMetrics);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(createContent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == MENU_SAVE)
		{
			saveAndClose();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Stores the screen's data; the base closes the screen. */
	protected void saveAndClose()
	{
		finish();
	}

	protected abstract View createContent();
}
