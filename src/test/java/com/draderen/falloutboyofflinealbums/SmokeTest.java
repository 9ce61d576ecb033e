package com.draderen.falloutboyofflinealbums;

import static org.junit.Assert.*;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest
{
	@Test
	public void opens()
	{
		Host host = new Host();
		ActivityController<Audio471013> c = Robolectric.buildActivity(Audio471013.class).setup();
		ListView list = c.get().findViewById(R.id.tracks);
		host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		System.out.println("title " + c.get().getTitle() + " cache " + c.get().audioCache);
		host.until(() -> c.get().getFileStreamPath("Audio471013.xml").exists());
		c.destroy();
		ActivityController<Audio471013> d = Robolectric.buildActivity(Audio471013.class).setup();
		ListView list2 = d.get().findViewById(R.id.tracks);
		host.until(() -> list2.getAdapter() != null && list2.getAdapter().getCount() == 3);
	}
}
