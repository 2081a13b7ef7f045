/*
 * Drives the app from launch to disconnect under Robolectric, printing each step in the order a
 * Haxe game would call the Bluetooth bridge. It starts the launcher activity, hands
 * BluetoothController a HaxeObject that logs every callback, fakes two found devices and asks for
 * discoverability. It then connects to one device, exchanges a message each way through the shadow
 * socket's streams, and closes. The socket is only read after connect returns, because that call
 * must have set it.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;

import org.haxe.nme.GameActivity;
import org.haxe.nme.HaxeObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the host's part. It launches the app as the launcher does, then calls the
 * Bluetooth bridge as the Haxe game does through JNI; Robolectric plays the other device.
 * Run with: mvn test -Dtest=HaxeGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class HaxeGameExample {

	/**
	 * Set only when the game gets "reciveMessage", so the wait loop below can end as soon as the
	 * peer's bytes have reached the game.
	 */
	static String lastMessage;

	@Test
	public void play() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.belvaren.VeryHardGame");
		// setup() runs the activity through create and resume, and its onCreate records the
		// instance that the GameActivity calls below return.
		Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup();
		System.out.println("launched " + GameActivity.getInstance());

		BluetoothController.init(new HaxeObject() {
			public void call0(String function) {
				System.out.println("game got " + function);
			}

			public void call1(String function, Object arg) {
				System.out.println("game got " + function + "(" + arg + ")");
				// Any other callback keeps the earlier value, so later calls cannot clear a
				// message already seen.
				lastMessage = "reciveMessage".equals(function) ? (String) arg : lastMessage;
			}
		});
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

		found("Alice", "00:11:22:33:44:55");
		found("Bob", "66:77:88:99:AA:BB");
		BluetoothController.sendUserToHaxe();

		BluetoothController.setDiscover();
		// Pops the intent that setDiscover started; if nothing was started, this is null and the
		// next line throws.
		Intent asked = shadowOf(GameActivity.getInstance()).getNextStartedActivity();
		System.out.println("asked for " + asked.getAction() + " for "
				+ asked.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0) + " s");

		System.out.println("connect(Bob) = " + BluetoothController.connect("Bob"));
		// Bytes written to the feeder come out of the app's input stream, and the sink yields
		// whatever the app writes, so the two streams act as the other device.
		OutputStream peerSends = shadowOf(BluetoothController.socket).getInputStreamFeeder();
		InputStream peerGets = shadowOf(BluetoothController.socket).getOutputStreamSink();
		peerSends.write("hello from Bob".getBytes("UTF-8"));
		// The reader thread hands messages to the main looper, so each pass runs those tasks; 500
		// passes of 10 ms give up after about 5 s.
		for (int i = 0; i < 500 && lastMessage == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		System.out.println("send = " + BluetoothController.send("hi Bob"));
		byte[] got = new byte[64];
		// read blocks until send has put "hi Bob" (6 bytes) into the sink, and the count it
		// returns bounds the decoded text.
		System.out.println("peer got " + new String(got, 0, peerGets.read(got), "UTF-8"));

		BluetoothController.closeConnect();
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}

	static void found(String name, String address) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		GameActivity.getContext().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Broadcasts are delivered on the main looper, so the receiver only sees the device once
		// the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
