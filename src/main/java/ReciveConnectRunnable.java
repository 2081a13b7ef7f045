/**
 * Forwards the reciveConnect event to the Haxe callback when run.
 */
class ReciveConnectRunnable implements Runnable {
    public ReciveConnectRunnable(Runnable outerRunnable) {
        outer = outerRunnable;
    }

    @Override
    public void run() {
        BluetoothController.callback.call0("reciveConnect");
    }

    final Runnable outer;
}
