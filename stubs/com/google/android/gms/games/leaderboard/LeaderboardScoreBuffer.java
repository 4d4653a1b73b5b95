// Stand-in for Google Play Games' LeaderboardScoreBuffer: the scores a load answered.
package com.google.android.gms.games.leaderboard;

import java.util.List;

public class LeaderboardScoreBuffer {

	private final List<LeaderboardScore> scores;

	public LeaderboardScoreBuffer(List<LeaderboardScore> scores) {
		this.scores = scores;
	}

	public int getCount() {
		return scores.size();
	}

	public LeaderboardScore get(int i) {
		return scores.get(i);
	}

	// frees what the buffer holds; its scores are gone afterwards
	public void release() {
		scores.clear();
	}
}
