/**
 * Runs on the UI thread to tell Haxe an incoming connection was accepted.
 */
class ReciveConnectRunnable implements Runnable {
    @Override
    public void run() {
        BluetoothController.callback.call0("reciveConnect");
    }
}
