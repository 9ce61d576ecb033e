package com.draderen.falloutboyofflinealbums;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app's services under Robolectric, which only records what the app
 * starts: it creates each service once, hands it the intents started for it in order (its
 * onStartCommand on the main thread, an IntentService's work on its own thread), binds the screens
 * to AudioCacheService, and runs the main looper.
 */
final class Host
{
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<>();
	private int startId;

	Host()
	{
		// Static state outlives a test under Robolectric: no test sees another's cache maps or
		// receivers.
		reset(AudioCacheService.class, "caches");
		reset(LocalBroadcastManager.class, "mInstance");
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
				service(AudioCacheService.class).onBind(null));
	}

	private static void reset(Class<?> type, String staticField)
	{
		try
		{
			Field field = type.getDeclaredField(staticField);
			field.setAccessible(true);
			field.set(null, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		Service service = services.get(type.getName());
		if (service == null)
		{
			service = Robolectric.buildService(type).create().get();
			services.put(type.getName(), service);
		}
		return (T) service;
	}

	/** Delivers the intents started so far and runs what is due on the main looper. */
	void pump()
	{
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
		{
			String type = intent.getComponent().getClassName();
			// Robolectric records a bind among the started intents; the screens only bind the cache.
			if (type.equals(AudioCacheService.class.getName()) && intent.getAction() == null)
				continue;
			try
			{
				service(Class.forName(type).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
			}
			catch (ClassNotFoundException e)
			{
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pumps until the condition holds, for at most ten seconds. */
	void until(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out");
			pump();
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/** The local broadcasts of those actions, as they arrive. */
	List<Intent> listen(String... actions)
	{
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
		return received;
	}
}
