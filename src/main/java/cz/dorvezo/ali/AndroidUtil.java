package cz.dorvezo.ali;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.widget.Toast;

import cz.dorvezo.app.Activity;
import cz.dorvezo.libsoftphone.Instance;

/**
 * Access to the application, its resources and the main thread from anywhere. Set up by
 * {@link cz.dorvezo.app.Application#onCreate()} before anything else uses it.
 */
public final class AndroidUtil
{
	/**
	 * Marks a type that reaches members of the given API level through reflection.
	 */
	public @interface ReflectionApi
	{
		int value();
	}

	public static final Handler handler = new Handler(Looper.getMainLooper());

	private static android.app.Application sApplication;

	private AndroidUtil()
	{
	}

	public static void setUp(@NonNull android.app.Application application)
	{
		sApplication = application;
	}

	/**
	 * @return the resumed Activity of this app if there is one, else the application
	 */
	@NonNull
	public static Context getContext()
	{
		Activity activity = Activity.getLast();
		if (activity != null && activity.getState() == Instance.State.Active)
			return activity;
		return sApplication;
	}

	@NonNull
	public static android.app.Application getApplicationContext()
	{
		return sApplication;
	}

	@NonNull
	public static String getApplicationId()
	{
		return sApplication.getPackageName();
	}

	@NonNull
	public static Resources getResources()
	{
		return sApplication.getResources();
	}

	/**
	 * Formats a string resource, or a plurals resource with the quantity taken from the first
	 * argument.
	 */
	@NonNull
	public static String getString(int resId, Object... args)
	{
		Resources resources = getResources();
		if ("plurals".equals(resources.getResourceTypeName(resId)))
			return resources.getQuantityString(resId, ((Number)args[0]).intValue(), args);
		return args.length == 0 ? resources.getString(resId) : resources.getString(resId, args);
	}

	@NonNull
	public static String[] getStringArray(int resId)
	{
		return getResources().getStringArray(resId);
	}

	public static int getColor(int resId)
	{
		return ContextCompat.getColor(sApplication, resId);
	}

	@NonNull
	public static Drawable getDrawable(int resId)
	{
		return AppCompatResources.getDrawable(sApplication, resId);
	}

	/**
	 * @return the drawable as a bitmap; vector and other XML drawables are drawn at their
	 * intrinsic size
	 */
	@NonNull
	public static Bitmap getBitmap(int resId)
	{
		Drawable drawable = getDrawable(resId);
		if (drawable instanceof BitmapDrawable)
			return ((BitmapDrawable)drawable).getBitmap();
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static int getScreenWidth()
	{
		return getResources().getDisplayMetrics().widthPixels;
	}

	public static Object getSystemService(@NonNull String name)
	{
		return sApplication.getSystemService(name);
	}

	public static boolean checkPermission(@NonNull String permission)
	{
		return ContextCompat.checkSelfPermission(sApplication, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Shows a formatted string resource as a toast, on the main thread.
	 */
	public static void toast(boolean longDuration, int resId, Object... args)
	{
		final String text = getString(resId, args);
		final int duration = longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
		if (Looper.myLooper() == Looper.getMainLooper())
			Toast.makeText(sApplication, text, duration).show();
		else
			handler.post(() -> Toast.makeText(sApplication, text, duration).show());
	}
}
