/*
 * Checks one BluetoothController job per test against a freshly launched launcher activity. The
 * game handle records every callback as "function arg", adding an "off main: " prefix when it ran
 * off the main looper, so exact-string checks also prove which thread delivered it. The helpers
 * fake discovery broadcasts and pump the main looper while background threads work, and waitFor
 * bounds each wait at about 5 s.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.haxe.nme.GameActivity;
import org.haxe.nme.HaxeObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, through BluetoothController as the game calls it. Its state is static: each test closes what it opened. */
@RunWith(RobolectricTestRunner.class)
public class VeryHardGameTest {

	final List<String> calls = new ArrayList<>();
	final HaxeObject game = new HaxeObject() {
		public void call0(String function) {
			// A call with no argument records just the name, e.g. "reciveConnect".
			call1(function, null);
		}

		public void call1(String function, Object arg) {
			// For example, call1("addUser", "Alice") gives "addUser Alice" on the main thread and
			// "off main: addUser Alice" elsewhere, which then fails every contains check.
			calls.add((Looper.myLooper() == Looper.getMainLooper() ? "" : "off main: ") + function + (arg == null ? "" : " " + arg));
		}
	};
	Intent launch;
	Activity activity;

	@Before
	public void launch() throws Exception {
		launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.belvaren.VeryHardGame");
		activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
	}

	@Test
	public void launcherStartsMainActivity() {
		assertEquals("com.belvaren.VeryHardGame.MainActivity", launch.getComponent().getClassName());
		assertTrue(activity instanceof com.belvaren.VeryHardGame.MainActivity);
		assertEquals(activity, GameActivity.getInstance());
		assertEquals(activity, GameActivity.getContext());
	}

	@Test
	public void initEnablesBluetoothAndScans() {
		// Disabling first makes the next check show that init itself turned the adapter on.
		shadowOf(adapter()).setEnabled(false);
		BluetoothController.init(game);
		assertTrue(adapter().isEnabled());
		assertTrue(adapter().isDiscovering());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
		assertTrue(ShadowToast.showedToast("scan device begin"));
		BluetoothController.closeConnect();
	}

	@Test
	public void foundDevicesReachTheGameOnlyWhenTheirCountChanges() {
		BluetoothController.init(game);
		BluetoothController.sendUserToHaxe();
		// No device has been found yet, so sending users must produce no callback at all.
		assertEquals(List.of(), calls);
		found("Alice", "00:11:22:33:44:55");
		found("Bob", "66:77:88:99:AA:BB");
		BluetoothController.sendUserToHaxe();
		// The second call finds the count still 2 and sends nothing, so only two callbacks exist.
		BluetoothController.sendUserToHaxe();
		assertEquals(2, calls.size());
		assertTrue(calls.containsAll(List.of("addUser Alice", "addUser Bob")));
		found("Carol", "12:34:56:78:9A:BC");
		BluetoothController.sendUserToHaxe();
		// The count changes from 2 to 3, so the whole list of 3 is sent again, giving 2 + 3 = 5;
		// containsAll ignores their order.
		assertEquals(5, calls.size());
		assertTrue(calls.subList(2, 5).containsAll(List.of("addUser Alice", "addUser Bob", "addUser Carol")));

		// This broadcast carries no device extra, and the controller is expected to answer with a
		// toast rather than fail.
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND));
		idle();
		assertEquals("bad device", ShadowToast.getTextOfLatestToast());
		BluetoothController.closeConnect();
	}

	@Test
	public void setDiscoverAsksOnlyWhenNotDiscoverable() {
		BluetoothController.setDiscover();
		Intent asked = shadowOf(activity).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, asked.getAction());
		assertEquals(300, asked.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

		shadowOf(adapter()).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		BluetoothController.setDiscover();
		// Once the adapter reports itself discoverable, no intent is started, so null is returned.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void connectOpensStreamsAndStartsTheReader() {
		connectPeer();
		assertTrue(BluetoothController.inputStream != null && BluetoothController.outputStream != null);
		assertTrue(BluetoothController.listenThread.isAlive());
		assertEquals(0, BluetoothController.connectIncremer);
		BluetoothController.closeConnect();
	}

	@Test
	public void listenerAcceptsAConnectingDevice() throws Exception {
		BluetoothController.init(game);
		BluetoothController.startListener();
		assertEquals("start listener", ShadowToast.getTextOfLatestToast());
		// Simulates a remote device connecting to the listener; the returned socket is the peer's
		// end, and writing to its feeder reaches the app's reader.
		BluetoothSocket peer = shadowOf(BluetoothController.mmServerSocket).deviceConnected(adapter().getRemoteDevice("00:11:22:33:44:55"));
		waitFor(() -> calls.contains("reciveConnect"));
		shadowOf(peer).getInputStreamFeeder().write("ready".getBytes());
		waitFor(() -> calls.contains("reciveMessage ready"));
		BluetoothController.closeConnect();
	}

	@Test
	public void aSecondListenerEndsTheFirstAndStillAccepts() throws Exception {
		BluetoothController.init(game);
		BluetoothController.startListener();
		// The first listener thread is kept so it can be joined once a second startListener has
		// ended it; the join is bounded at 5 s.
		Thread first = BluetoothController.waitSocketThread;
		BluetoothController.startListener();
		first.join(5000);
		// The toast text has a trailing space and must match it exactly.
		waitFor(() -> ShadowToast.showedToast("connect error "));
		shadowOf(BluetoothController.mmServerSocket).deviceConnected(adapter().getRemoteDevice("00:11:22:33:44:55"));
		waitFor(() -> calls.contains("reciveConnect"));
		BluetoothController.closeConnect();
	}

	@Test
	public void sendReachesThePeer() throws Exception {
		connectPeer();
		assertTrue(BluetoothController.send("hi"));
		// The buffer is exactly the 2 bytes of "hi", so a single read takes the whole message.
		byte[] got = new byte[2];
		shadowOf(BluetoothController.socket).getOutputStreamSink().read(got);
		assertEquals("hi", new String(got));
		BluetoothController.closeConnect();
	}

	@Test
	public void eachReadReachesTheGameOnTheMainThread() throws Exception {
		connectPeer();
		shadowOf(BluetoothController.socket).getInputStreamFeeder().write("hello".getBytes());
		// The expected string has no "off main: " prefix, so it matches only if the game got the
		// read on the main thread.
		waitFor(() -> calls.contains("reciveMessage hello"));
		BluetoothController.closeConnect();
	}

	@Test
	public void closeConnectEndsEverything() throws Exception {
		connectPeer();
		// Saved beforehand because closeConnect is expected to set these fields to null.
		BluetoothSocket socket = BluetoothController.socket;
		Thread reader = BluetoothController.listenThread;
		BluetoothController.closeConnect();
		reader.join(5000);
		assertFalse(reader.isAlive());
		assertNull(BluetoothController.inputStream);
		assertNull(BluetoothController.outputStream);
		assertNull(BluetoothController.socket);
		assertFalse(socket.isConnected());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
		assertFalse(adapter().isEnabled());
		assertEquals("disconnected", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The device must first be found under its name, because connect looks it up by that name.
	 */
	void connectPeer() {
		BluetoothController.init(game);
		found("Peer", "00:11:22:33:44:55");
		assertTrue(BluetoothController.connect("Peer"));
	}

	void found(String name, String address) {
		BluetoothDevice device = adapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		idle();
	}

	static BluetoothAdapter adapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each pass idles the main looper so that work posted by background threads runs. After
		// 500 passes of 10 ms, the final assert fails with no message.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
