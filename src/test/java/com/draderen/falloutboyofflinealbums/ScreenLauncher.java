package com.draderen.falloutboyofflinealbums;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Not a test: the README's start command. It opens the album screen named by -Dscreen under
 * Robolectric, this app's host here, lets it load, prints its title and track rows, and writes a
 * picture of it to target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher
{
	@Test
	public void start() throws Exception
	{
		String name = System.getProperty("screen", "Audio471013");
		Host host = new Host();
		Activity screen = Robolectric.buildActivity(
				Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class)).setup().get();
		ListView tracks = screen.findViewById(R.id.tracks);
		host.until(() -> tracks.getAdapter() != null && tracks.getCount() > 0);
		System.out.println(screen.getTitle());
		for (int i = 0; i < tracks.getCount(); i++)
			System.out.println("  " + tracks.getItemAtPosition(i));
		View window = screen.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File png = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getPath());
	}
}
