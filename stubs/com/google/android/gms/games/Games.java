// Stand-in for Google Play Games services: the signed-in player, set by the caller, and the
// leaderboards and achievements, kept in memory. No server is reached.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {

	public static final String API = "Games.API";
	public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

	public static Leaderboards Leaderboards = new Leaderboards();
	public static Achievements Achievements = new Achievements();
	public static Player player;

	public static void signOut(GoogleApiClient client) {
		// Only clears player; the real call returns a PendingResult.
		player = null;
	}
}
