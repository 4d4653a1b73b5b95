// Stand-in for Google Play Games' leaderboards, kept in memory: each player's best score per
// leaderboard. Time spans and collections are not told apart.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Leaderboards {

	public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_LEADERBOARDS";

	public interface LoadScoresResult {
		LeaderboardScoreBuffer getScores();
	}

	// leaderboard id -> player id -> that player's best score
	private final Map<String, Map<String, LeaderboardScore>> best = new LinkedHashMap<String, Map<String, LeaderboardScore>>();

	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		return new Intent(ACTION_SHOW);
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
		return new Intent(ACTION_SHOW).putExtra("leaderboardId", leaderboardId);
	}

	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		submitScore(Games.player, leaderboardId, score);
	}

	/**
	 * Seeding overload with no Play Games counterpart: records any player's score without a
	 * client.
	 */
	public synchronized void submitScore(Player player, String leaderboardId, long score) {
		Map<String, LeaderboardScore> scores = best.get(leaderboardId);
		if (scores == null)
			best.put(leaderboardId, scores = new LinkedHashMap<String, LeaderboardScore>());
		LeaderboardScore old = scores.get(player.getPlayerId());
		// Always keeps the higher score; Play Games leaderboards can instead rank smaller scores
		// as better.
		if (old == null || old.getRawScore() < score)
			scores.put(player.getPlayerId(), new LeaderboardScore(player, score));
	}

	// the leaderboard's best scores, best first, at most maxResults
	public synchronized PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client,
			String leaderboardId, int timeSpan, int collection, int maxResults) {
		List<LeaderboardScore> top = new ArrayList<LeaderboardScore>();
		if (best.containsKey(leaderboardId))
			top.addAll(best.get(leaderboardId).values());
		Collections.sort(top, new Comparator<LeaderboardScore>() {
			public int compare(LeaderboardScore a, LeaderboardScore b) {
				return Long.compare(b.getRawScore(), a.getRawScore());
			}
		});
		final LeaderboardScoreBuffer scores = new LeaderboardScoreBuffer(
				top.subList(0, Math.min(maxResults, top.size())));
		return new PendingResult<LoadScoresResult>(new LoadScoresResult() {
			public LeaderboardScoreBuffer getScores() {
				return scores;
			}
		});
	}
}
