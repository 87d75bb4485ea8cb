package cz.dorvezo.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.CallHandlerAppInterface;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.push.PushHandler;
import cz.dorvezo.softphone.call.CallUtil;
import cz.dorvezo.softphone.content.SoftphoneCallHandler;
import cz.dorvezo.softphone.service.ExitService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: starts the engine and the app in order, and terminates them.
 */
public abstract class Application extends android.app.Application
{
	protected static final Log LOG = new Log(Application.class);

	/**
	 * Run, in order, when the app terminates.
	 */
	protected final List<OnTerminated> onTerminated = new ArrayList<>();

	private CallActionSheetConfig mCurrentActionSheetConfig;
	private PushHandler mPushHandler;

	public interface OnTerminated
	{
		void onTerminated();
	}

	@NonNull
	public static Application instance()
	{
		return (Application)AndroidUtil.getApplicationContext();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// A new process has no activities and no call; a host that keeps the process keeps the earlier app's.
		Activity.clear();
		setCurrentCallEvent(null);
		AndroidUtil.setUp(this);
		System.loadLibrary("softphone");
		onLibraryLoaded();
		createContext((Xml)null);
		onContextCreated();
		migrateQuickDial();
		getPushHandler();
		Listeners.register(this);
		Instance.setCallHandler(createCallHandler());
		onStart();
	}

	/**
	 * Runs once the engine library is loaded, before the engine context exists.
	 */
	protected void onLibraryLoaded()
	{
		LOG.info("Engine library loaded");
	}

	/**
	 * Creates the engine context, with the provisioning document if one is given.
	 */
	public abstract void createContext(@Nullable Xml xml);

	/**
	 * Runs once the engine context and its preferences exist.
	 */
	protected abstract void onContextCreated();

	/**
	 * Runs at the end of the start-up, with the engine and the app ready. Starts ExitService so a
	 * removed task reaches {@link #onTaskRemoved()}.
	 */
	public void onStart()
	{
		startService(new Intent(this, ExitService.class));
	}

	@NonNull
	protected CallHandlerAppInterface createCallHandler()
	{
		return new SoftphoneCallHandler();
	}

	@NonNull
	public abstract PushHandler createPushHandler();

	@NonNull
	public PushHandler getPushHandler()
	{
		if (mPushHandler == null)
			mPushHandler = createPushHandler();
		return mPushHandler;
	}

	public abstract void checkAccounts();

	public abstract boolean isRotationAllowed();

	public abstract void migrateQuickDial();

	@Nullable
	public abstract File getThemePath();

	/**
	 * The call the call screen controls; the same call as {@link CallUtil#sSelectedCallEvent}.
	 */
	@Nullable
	public CallEvent getCurrentCallEvent()
	{
		return CallUtil.sSelectedCallEvent;
	}

	public void setCurrentCallEvent(@Nullable CallEvent event)
	{
		CallUtil.select(event);
	}

	@Nullable
	public CallActionSheetConfig getCurrentActionSheetConfig()
	{
		return mCurrentActionSheetConfig;
	}

	public void setCurrentActionSheetConfig(@Nullable CallActionSheetConfig config)
	{
		mCurrentActionSheetConfig = config;
	}

	public boolean isTablet()
	{
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static void setComponentEnabled(@NonNull Class<?> component, boolean enabled)
	{
		Application app = instance();
		app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, component),
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	public void onTaskRemoved()
	{
		exit();
	}

	/**
	 * Terminates the app: the engine, every {@link OnTerminated} entry, the activities and
	 * ExitService.
	 */
	public void exit()
	{
		Instance.terminate();
		for (OnTerminated listener : new ArrayList<>(onTerminated))
			listener.onTerminated();
		Activity.finishAll();
		stopService(new Intent(this, ExitService.class));
	}
}
