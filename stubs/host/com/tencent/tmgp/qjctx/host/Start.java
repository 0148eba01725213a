// The start, the host's part: Robolectric stands in for the device. It starts the game server
// stand-in, gives the device a card, builds MainActivity and runs its main looper, printing the start
// screen's text each time it changes until the login choice shows, then saves target/start.png.
package com.tencent.tmgp.qjctx.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.tencent.tmgp.qjctx.MainActivity;
import com.tencent.tmgp.qjctx.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

public class Start {

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		@Test
		public void start() throws Exception {
			GameServer.start();
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
			MainActivity activity = controller.get();
			TextView progress = activity.findViewById(R.id.progress);
			progress.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					System.out.println(s);
				}
			});
			controller.start().postCreate(null).resume().visible();
			long deadline = System.currentTimeMillis() + 60000;
			while (!progress.getText().toString().equals("请选择登陆方式") && System.currentTimeMillis() < deadline) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			View decor = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("saved target/start.png");
			GameServer.stop();
		}
	}
}
