// Stand-in for the NME engine's GameActivity, which no registry serves: it keeps the running
// activity and hands it out, with only the members this project calls. Not the engine.
package org.haxe.nme;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class GameActivity extends Activity {

	static GameActivity activity;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		activity = this;
	}

	public static Context getContext() {
		return activity;
	}

	public static GameActivity getInstance() {
		return activity;
	}
}
