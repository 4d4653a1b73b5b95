// Stand-in for Google Play Games' achievements, kept in memory: which are unlocked, and the
// steps made on each incremental one.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Achievements {

	public final Set<String> unlocked = new HashSet<String>();
	public final Map<String, Integer> steps = new HashMap<String, Integer>();

	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
	}

	public synchronized void unlock(GoogleApiClient client, String id) {
		unlocked.add(id);
	}

	public synchronized void increment(GoogleApiClient client, String id, int numSteps) {
		// Sums without cap or unlock; Play Games unlocks at the achievement's total steps.
		steps.put(id, (steps.containsKey(id) ? steps.get(id) : 0) + numSteps);
	}
}
