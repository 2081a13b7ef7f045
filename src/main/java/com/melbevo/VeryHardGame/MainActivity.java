/*
 * Empty launch activity that inherits all of its behaviour from GameActivity.
 */
package com.melbevo.VeryHardGame;

import org.haxe.nme.GameActivity;

public class MainActivity extends GameActivity {
}
