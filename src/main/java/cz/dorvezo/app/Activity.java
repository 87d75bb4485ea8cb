/*
 * Base activity that keeps a process-wide list of live activities, which getLast and
 * AndroidUtil.getContext use to find the current screen. onCreate appends, onResume moves to the
 * end, and onDestroy removes. mResumed follows resume and pause for getState. It also locks
 * portrait unless the application allows rotation, and forwards permission results to Permission.
 */
package cz.dorvezo.app;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.permission.Permission;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the app's activities. Keeps the live activities, the most recently resumed last.
 */
public class Activity extends AppCompatActivity
{
	private static final List<Activity> sActivities = new ArrayList<>();

	private boolean mResumed;

	@Nullable
	public static Activity getLast()
	{
		// The last entry is the most recently resumed activity, or one created since then that has
		// not resumed yet.
		return sActivities.isEmpty() ? null : sActivities.get(sActivities.size() - 1);
	}

	@Nullable
	public static <T extends Activity> T getLast(@NonNull Class<T> type)
	{
		// Scans newest first, so the most recently resumed match wins; isInstance also matches
		// subclasses.
		for (int i = sActivities.size() - 1; i >= 0; i--)
		{
			if (type.isInstance(sActivities.get(i)))
				return type.cast(sActivities.get(i));
		}
		return null;
	}

	static void clear()
	{
		sActivities.clear();
	}

	static void finishAll()
	{
		// Iterates a copy, so entries removed from sActivities while activities finish cannot
		// disturb the loop.
		for (Activity activity : new ArrayList<>(sActivities))
			activity.finish();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!Application.instance().isRotationAllowed())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		sActivities.add(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mResumed = true;
		// onCreate already added this activity, so removing it first moves it to the end instead
		// of listing it twice.
		sActivities.remove(this);
		sActivities.add(this);
	}

	@Override
	protected void onPause()
	{
		// Cleared before super.onPause, so getState already reports Inactive during the pause.
		mResumed = false;
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		sActivities.remove(this);
		super.onDestroy();
	}

	@NonNull
	public Instance.State getState()
	{
		return mResumed ? Instance.State.Active : Instance.State.Inactive;
	}

	/**
	 * @return the view set with setContentView, or null before it is set
	 */
	@Nullable
	public View getContentView()
	{
		ViewGroup content = findViewById(android.R.id.content);
		// The first child of android.R.id.content is the view passed to setContentView.
		return content != null && content.getChildCount() > 0 ? content.getChildAt(0) : null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
