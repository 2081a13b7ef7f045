/**
 * Sends whatever messege holds at run time, not construction, to Haxe.
 */
class ReciveMessageRunnable implements Runnable {
    public ReciveMessageRunnable(Runnable outerRunnable) {
        outer = outerRunnable;
    }

    @Override
    public void run() {
        BluetoothController.callback.call1("reciveMessage", BluetoothController.messege);
    }

    final Runnable outer;
}
