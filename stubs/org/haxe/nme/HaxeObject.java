// Stand-in for the NME engine's HaxeObject, which no registry serves: the handle through which
// Java calls back into the Haxe game. The game that receives these calls is the host's, so the
// calls do nothing here.
package org.haxe.nme;

public class HaxeObject {

	public void call0(String function) {
	}

	public void call1(String function, Object arg0) {
	}
}
