// Stand-in for Google Play Games Services (not served here): keeps the submitted scores and the
// unlocked achievements in memory and gives a leaderboard Intent through a completed Task.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class Games {
    /** Best submitted score per leaderboard id. */
    public static final Map<String, Integer> scores = new HashMap<>();
    /** Unlocked achievement ids. */
    public static final Set<String> achievements = new LinkedHashSet<>();

    private Games() {}

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        return new GamesClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient();
    }
}
