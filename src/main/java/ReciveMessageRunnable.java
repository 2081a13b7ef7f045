/**
 * Runs on the UI thread and passes the latest received text to Haxe.
 */
class ReciveMessageRunnable implements Runnable {
    @Override
    public void run() {
        BluetoothController.callback.call1("reciveMessage", BluetoothController.messege);
    }
}
