/*
 * Launches TvActivity with a launcher intent, completes its first page load by hand, then prints
 * the application class, the loaded URL and each options-menu item with its enabled state. Finally
 * it draws the window into a bitmap and saves it as a PNG.
 */
package se.ixdazo.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the launcher does, under Robolectric: prints what the screen holds and writes
 * it to target/start-screen.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		TvActivity activity = Robolectric.buildActivity(TvActivity.class, launcher).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.MainWebcontent);
		String url = shadowOf(webView).getLastLoadedUrl();
		// The shadow WebView records URLs but loads nothing, so the page-finished callback is
		// called by hand and the main looper is idled to run what it posts.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		ShadowLooper.idleMainLooper();

		System.out.println("Application: " + activity.getApplication().getClass().getName());
		System.out.println("Web view loaded: " + url);
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("Menu item: " + menu.getItem(i).getTitle() + (menu.getItem(i).isEnabled() ? "" : " (disabled)"));
		}

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes drawing
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, or FileOutputStream throws.
		FileOutputStream out = new FileOutputStream("target/start-screen.png");
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to target/start-screen.png");
	}
}
