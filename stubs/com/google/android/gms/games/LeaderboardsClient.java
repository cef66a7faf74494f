// Stand-in for Google Play Games Services (not served here): keeps the submitted scores and the
// unlocked achievements in memory and gives a leaderboard Intent through a completed Task.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
    public static final String ACTION_VIEW_LEADERBOARD = "com.google.android.gms.games.VIEW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        // Already complete, while the real Task resolves asynchronously.
        return Tasks.forResult(new Intent(ACTION_VIEW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
    }

    public void submitScore(String leaderboardId, int score) {
        Games.scores.merge(leaderboardId, score, Math::max);
    }
}
