// Stand-in for Play Games (Play Games is not here): the signed-in account is the player, and
// achievements and leaderboard scores are recorded per account in memory. Their screens are
// intents that list what was recorded.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class Games {
	public static final Api API = new Api();
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
	public static final com.google.android.gms.games.snapshot.Snapshots Snapshots = new com.google.android.gms.games.snapshot.Snapshots();

	private static final Map<String, ArrayList<String>> sUnlocked = new HashMap<String, ArrayList<String>>();
	private static final Map<String, Map<String, Long>> sScores = new HashMap<String, Map<String, Long>>();
	private static int sGravityForPopups;

	public static String getCurrentAccountName(GoogleApiClient client) {
		return client.isConnected() ? client.getAccount().name : null;
	}

	public static void signOut(GoogleApiClient client) {
		client.disconnect();
	}

	/**
	 * Only stores the gravity; nothing here reads it, while Play Games places its popups by it.
	 */
	public static void setGravityForPopups(GoogleApiClient client, int gravity) {
		sGravityForPopups = gravity;
	}

	public static class Players {
		public static Player getCurrentPlayer(GoogleApiClient client) {
			String name = getCurrentAccountName(client);
			// The id is the account name's hash read as an unsigned 32-bit number (a hash of -1
			// gives 4294967295), not an id issued by Play Games.
			return name == null ? null : new Player(Long.toString(name.hashCode() & 0xffffffffL));
		}
	}

	public static class Achievements {
		public static synchronized void unlock(GoogleApiClient client, String id) {
			String name = getCurrentAccountName(client);
			if (name == null)
				return;
			if (!sUnlocked.containsKey(name))
				sUnlocked.put(name, new ArrayList<String>());
			if (!sUnlocked.get(name).contains(id))
				sUnlocked.get(name).add(id);
		}

		public static synchronized Intent getAchievementsIntent(GoogleApiClient client) {
			ArrayList<String> unlocked = sUnlocked.get(getCurrentAccountName(client));
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")
					.putStringArrayListExtra("unlocked", unlocked == null ? new ArrayList<String>() : new ArrayList<String>(unlocked));
		}
	}

	public static class Leaderboards {
		/** Each leaderboard keeps the player's best score. */
		public static synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			String name = getCurrentAccountName(client);
			if (name == null)
				return;
			if (!sScores.containsKey(name))
				sScores.put(name, new HashMap<String, Long>());
			Long best = sScores.get(name).get(leaderboardId);
			// Keeps the higher score on every leaderboard, though Play Games can rank a board so
			// lower scores are better.
			if (best == null || best < score)
				sScores.get(name).put(leaderboardId, score);
		}

		public static synchronized Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
			Map<String, Long> scores = sScores.get(getCurrentAccountName(client));
			if (scores != null)
				for (Map.Entry<String, Long> score : scores.entrySet())
					intent.putExtra(score.getKey(), (long) score.getValue());
			return intent;
		}
	}
}
