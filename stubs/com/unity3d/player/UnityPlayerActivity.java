// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity, the activity the game's
// engine runs in: a plain Activity here, as no engine can be had.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty; Unity's version hosts the engine.
 */
public class UnityPlayerActivity extends Activity {
}
