/*
 * Connects a Haxe game to Android Bluetooth RFCOMM: it finds nearby devices, connects as a client
 * or waits as a server, and exchanges text. The found-device receiver fills userMap, and
 * sendUserToHaxe passes the names to the Haxe callback. Either connect or startListener sets the
 * shared socket and streams, and then readStart reads each incoming chunk into messege and posts
 * it to the callback on the UI thread. init must run first because it sets the adapter, the
 * callback and the map. closeConnect releases the streams, reader, socket and receiver, then turns
 * Bluetooth off.
 */
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.haxe.nme.GameActivity;
import org.haxe.nme.HaxeObject;

@SuppressWarnings("deprecation")
class BluetoothController extends GameActivity {

	public static String adress;
	public  static InputStream inputStream;
	public static String name;
	public static OutputStream outputStream;
	/**
	 * Replaced in sendUserToHaxe by the key view of userMap, so the set created in init is not the
	 * one iterated later.
	 */
	public static Set<String> setName ;
	/**
	 * Maps a device's display name to its hardware address; a second device reporting the same
	 * name replaces the earlier address.
	 */
	public static Map<String, String> userMap;
	/**
	 * connect and startListener both use this service UUID, so the two devices must agree on it
	 * for a client to reach the listener.
	 */
	public static final UUID MY_UUID =
			UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
	/**
	 * Counts connect attempts since the last successful one and is reset to 0 on success.
	 */
	public static int connectIncremer = 0;
	public static BluetoothAdapter mBluetoothAdapter = null;
	public static HaxeObject callback = null;
	public static BluetoothSocket socket = null;
	public static BluetoothSocket socketForConnect = null;
	public static BluetoothServerSocket mmServerSocket = null;
	/**
	 * The reader thread stores each decoded chunk here, and ReciveMessageRunnable reads it later
	 * on the UI thread, instead of the text being passed to the runnable.
	 */
	public static String messege = null;
	/**
	 * Size of userMap when names were last sent to Haxe.
	 */
	public static int lenghtUserAray = 0;
	public static Thread listenThread = null;
	public static Thread waitSocketThread = null;

	public static BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				try {
					BluetoothController.name = device.getName();
					BluetoothController.adress = device.getAddress();
					userMap.put(BluetoothController.name,
							BluetoothController.adress);

				} catch (Exception e) {
					Toast.makeText(getContext(), "bad device",
							Toast.LENGTH_SHORT).show();

				}
			}
		}
	};

	/**
	 * Restarts discovery if it has stopped, and resends every known name whenever the map size
	 * differs from the last send. For example, going from 2 to 3 devices makes three addUser
	 * calls. A replaced address under an existing name leaves the size unchanged, so nothing is
	 * sent.
	 */
	public static void sendUserToHaxe() {

		if (!mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.startDiscovery();
		}

		if (lenghtUserAray != userMap.size()) {

			lenghtUserAray = userMap.size();
			setName = userMap.keySet();

			for (String userName : setName) {

				callback.call1("addUser", userName);
			}
		}

	}
	/*
	 * init bluetooth and enable he
	 */
	public static void init(HaxeObject cb) {

		mBluetoothAdapter = null;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// enable() only requests the change, so the loop spins on the calling thread until the
		// adapter reports it is on.
		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
			while (!mBluetoothAdapter.isEnabled()) {
			}

		}

		IntentFilter filter = new IntentFilter(
				BluetoothDevice.ACTION_FOUND);
		getContext().registerReceiver(mReceiver, filter);

		callback = null;
		callback = cb;
		mmServerSocket = null;
		userMap = new HashMap<String, String>();
		setName = new HashSet<String>();



		scanDevice();
	}

	/**
	 * Asks the user to make this device discoverable for 300 seconds unless it is already
	 * connectable and discoverable; any failure to start the request is ignored.
	 */
	public static void setDiscover() {

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
		{
			try{
				Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
				discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
				getInstance().startActivity(discoverableIntent);
			}
			catch (Exception e)
			{
			}
		}
	}
	public static void scanDevice() {

		Toast.makeText(getContext(), "scan device begin",
				Toast.LENGTH_SHORT).show();

		// A running discovery is cancelled first so startDiscovery begins a fresh scan.
		if (mBluetoothAdapter.isDiscovering() == true)
			mBluetoothAdapter.cancelDiscovery();
		mBluetoothAdapter.startDiscovery();
	}



	/**
	 * Looks up the address saved for userName and opens an RFCOMM client socket, closing any
	 * previous one. socket.connect() blocks until it succeeds or throws. The result is true only
	 * when both streams were obtained and the reader started.
	 */
	public static boolean connect(String userName) {
		boolean isConnected = false;
		connectIncremer++;
			BluetoothDevice device;

			device = mBluetoothAdapter.getRemoteDevice(userMap.get(userName));
			try {
				if (socket != null) {
					socket.close();
					socket = null;
				}
				socket = device.createRfcommSocketToServiceRecord(MY_UUID);
				// Discovery is cancelled before connecting because an active scan slows Bluetooth
				// connections.
				if (mBluetoothAdapter.isDiscovering()) {
					mBluetoothAdapter.cancelDiscovery();
				}

				socket.connect();
				try{
					outputStream = socket.getOutputStream();
					inputStream = socket.getInputStream();
					readStart();
					connectIncremer = 0;
					isConnected = true;
				}
				catch (Exception e) {
				}
			} catch (IOException e) {

				isConnected = false;
			}

		return isConnected;
	}

	/**
	 * Stops any earlier accept thread, turns the adapter on if needed, and opens a fresh server
	 * socket. It then accepts one client on a background thread.
	 */
	public static void startListener() {
		if (waitSocketThread != null) {
			waitSocketThread.interrupt();
			waitSocketThread = null;
		}
		BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

		if (!mAdapter.isEnabled()) {
			mAdapter.enable();
			while (!mAdapter.isEnabled()) {
			}
		}

		Toast.makeText(getContext(), "start listener", Toast.LENGTH_LONG).show();
		try {

			// An earlier server socket is closed so its service record does not stay registered
			// beside the new one.
			if (mmServerSocket != null) {
				mmServerSocket.close();
			}
			mmServerSocket = mAdapter
					.listenUsingRfcommWithServiceRecord("bluetooth",
							MY_UUID);

			if (socket != null) {
				socket.close();
				socket = null;
			}

		} catch (IOException e) {
			Toast.makeText(getContext(), "connect error ", Toast.LENGTH_LONG).show();
			return;
		}


		waitSocketThread = new Thread(new Runnable() {
			public void run() {
				socket = null;

				// The loop ends after the first accepted socket. An accept failure shows a toast
				// on the main thread and ends the thread; an accepted socket closes the server socket.
				while (socket  == null) {
					try {
						socket = mmServerSocket.accept();
					} catch (IOException e) {
						getInstance().runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getContext(), "connect error ", Toast.LENGTH_LONG).show();
							}
						});
						return;
					}

					if (socket != null) {
						try {
							if (mBluetoothAdapter.isDiscovering()) {
								mBluetoothAdapter.cancelDiscovery();
							}

							outputStream = socket.getOutputStream();

							inputStream = socket.getInputStream();
							// Haxe is told about the connection before the reader starts, so
							// reciveConnect is posted ahead of any reciveMessage.
							getInstance().runOnUiThread(new ReciveConnectRunnable());
							readStart();
							// Closing the server socket after the first client means each
							// startListener call accepts only one connection.
							mmServerSocket.close();
						} catch (Exception e) {
												e.printStackTrace(); }
						return;
					}
				}
		}
		});
		waitSocketThread.start();

	}

	/**
	 * Closes the output stream, input stream, reader, socket and receiver in that order, then
	 * disables the adapter and waits until it is off. An IOException from any close skips the rest
	 * and shows "disconnect fail". An unregistered receiver is ignored, so repeated calls get past
	 * that step.
	 */
	public static void closeConnect() {
		try {
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;}
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}

			if(listenThread != null) {
				listenThread.interrupt();
				listenThread = null;
			}
			if (socket != null) {
				socket.close();
				socket = null;
			}
			try{
			getContext().unregisterReceiver(mReceiver);}
			catch(Exception e){}
			if(mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.disable();
				while (mBluetoothAdapter.isEnabled()) {
				}
			}

			Toast.makeText(getContext(), "disconnected", Toast.LENGTH_LONG).show();

		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getContext(), "disconnect fail", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Writes the string's bytes in the platform's default charset. A failed write is only printed,
	 * and the result is true either way.
	 */
	public static boolean send(String messeg) {
		byte[] msgBuffer = messeg.getBytes();
		try {

			outputStream.write(msgBuffer);


		} catch (IOException e) {
			e.printStackTrace();

		}
		return true;
	}

	/**
	 * Only one reader runs at a time; any previous reader is interrupted. Each read of up to 1024
	 * bytes becomes one message, so longer data arrives as several calls, each posted to the main
	 * thread. The reader ends when interrupted, or when a read fails or reaches the end of the stream.
	 * Each reader reads only the stream that was open when it started.
	 */
	public static void readStart() {
		if (listenThread != null) {
			listenThread.interrupt();
			listenThread = null;
		}
		final InputStream stream = inputStream;
		listenThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Interruption is only checked between reads. A read blocked on the stream wakes
				// when the stream is closed, which is why closeConnect closes inputStream before
				// interrupting.
				while (!Thread.currentThread().isInterrupted()) {
					try {

						byte[] buffer = new byte[1024];

						byte[] bytetmp;
						int bytes = stream.read(buffer);
						// At end of stream read returns -1, and allocating an array of that size
						// throws, so the catch ends the thread. A read of 5 bytes copies exactly
						// those 5 into bytetmp.
						bytetmp = new byte[bytes];
						for (int i = 0; i < bytes; i++) {
							bytetmp[i] = buffer[i];
						}

						messege = new String(bytetmp, "UTF-8");

						getInstance().runOnUiThread(new ReciveMessageRunnable());

					} catch (Exception e) {
							return;
					}
				}
			}
		});

		listenThread.start();

	}

}
