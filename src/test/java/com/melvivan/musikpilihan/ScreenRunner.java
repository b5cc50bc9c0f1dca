package com.melvivan.musikpilihan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * The start: launches the screens that -Dscreens names (Audio271466,Audio271476 or all, which is
 * every launcher entry of the manifest) in Robolectric, the host, as a device starts them, with the
 * services they start or bind running and the stand-in server up. Each screen's window goes to
 * target/screens/<Screen>.png, and its toolbar title and rows are printed. pom.xml leaves it out of
 * the normal test run; run it with  mvn -B -q test -Dtest=ScreenRunner -Dscreens=all
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = ScreenRunner.Host.class)
public class ScreenRunner
{
	@Test
	public void run() throws Exception
	{
		StandInServer server = null;
		try {
			server = new StandInServer(Paths.get("stubs/www").toAbsolutePath()).start();
		}
		catch(BindException e) {
			// Already up, started by hand.
		}
		if(System.getProperty("screens", "").isEmpty())
			System.out.println("Name the screens: -Dscreens=Audio271466,Audio271476 or -Dscreens=all");
		for(String name : names())
			show(name);
		if(server != null)
			server.stop();
	}

	private static List<String> names()
	{
		String screens = System.getProperty("screens", "");
		if(!screens.equals("all"))
			return screens.isEmpty() ? new ArrayList<String>() : Arrays.asList(screens.split(","));
		List<String> names = new ArrayList<String>();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		for(ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
			String name = info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1);
			try {
				Class.forName(info.activityInfo.name);
				names.add(name);
			}
			catch(ClassNotFoundException e) {
				System.out.println(name + ": not in the build yet");
			}
		}
		return names;
	}

	private static void show(String name) throws Exception
	{
		Class<? extends AppCompatActivity> screen = Class.forName(ScreenRunner.class.getPackage().getName() + "." + name).asSubclass(AppCompatActivity.class);
		AppCompatActivity activity = Robolectric.buildActivity(screen).setup().get();
		runServices();
		View window = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File file = new File("target/screens", name + ".png");
		file.getParentFile().mkdirs();
		try(FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(name + ": \"" + activity.getSupportActionBar().getTitle() + "\", picture " + file);
		PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		for(int i = 0; rows != null && i < rows.getItemCount(); i++)
			System.out.println("  " + (i + 1) + ". " + rows.getItem(i).title + (rows.getItem(i).description != null ? " | " + rows.getItem(i).description : ""));
	}

	/**
	 * Runs what the services were started for, and what is due on the loopers, until nothing is left
	 * to do.
	 */
	private static void runServices()
	{
		while(true) {
			for(Looper looper : ShadowLooper.getAllLoopers())
				shadowOf(looper).idle();
			if(Host.started.isEmpty())
				return;
			Intent intent = Host.started.remove(0);
			Host.service(intent).onStartCommand(intent, 0, ++Host.startId);
		}
	}

	/**
	 * The system's side of the screens' service calls: a started or bound service is created once,
	 * and a bind gets its binder. The start intents wait for runServices.
	 */
	@Implements(className = "android.app.ContextImpl")
	public static class Host
		extends ShadowContextImpl
	{
		static final Map<ComponentName, Service> services = new HashMap<ComponentName, Service>();
		static final List<Intent> started = new ArrayList<Intent>();
		static int startId;

		static Service service(Intent intent)
		{
			if(!services.containsKey(intent.getComponent())) {
				try {
					Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
					services.put(intent.getComponent(), Robolectric.buildService(type, intent).create().get());
				}
				catch(ClassNotFoundException e) {
					throw new IllegalArgumentException(e);
				}
			}
			return services.get(intent.getComponent());
		}

		@Override
		@Implementation
		protected ComponentName startService(Intent intent)
		{
			started.add(intent);
			return super.startService(intent);
		}

		@Override
		@Implementation
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags)
		{
			IBinder binder = service(intent).onBind(intent);
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
			return super.bindService(intent, connection, flags);
		}
	}
}
