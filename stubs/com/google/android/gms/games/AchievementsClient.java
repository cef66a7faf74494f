// Stand-in for Google Play Games Services (not served here): keeps the submitted scores and the
// unlocked achievements in memory and gives a leaderboard Intent through a completed Task.
package com.google.android.gms.games;

public class AchievementsClient {
    public void unlock(String achievementId) {
        Games.achievements.add(achievementId);
    }
}
