/*
 * Subclass of GameActivity that wires views, click handlers and threading through
 * AndroidAnnotations. onCreate installs its own view-change notifier while the parent's onCreate
 * runs, registers itself on it, and then sets the content layout. Each setContentView call fires
 * onViewChanged, which looks up every view into the parent's fields, attaches click listeners and
 * finally calls startGame. The overridden methods below send calls to the UI thread or to a
 * background thread before running the parent's version. The nested builder creates intents for
 * this activity and starts it from a fragment, an activity or a plain context.
 */
package br.com.zenviza.quemtemmaisinscritos.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import br.com.zenviza.quemtemmaisinscritos.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;

import com.google.android.gms.ads.AdView;
import com.robinhood.ticker.TickerView;

import de.hdodenhof.circleimageview.CircleImageView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

import java.util.List;

import me.grantland.widget.AutofitTextView;

import com.google.api.services.youtube.model.Channel;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GameActivity_ extends GameActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Notifier owned by this instance; listeners registered while it is the current notifier are
     * called whenever setContentView replaces the layout.
     */
    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this instance's notifier so the registration in setupWindow, and any made in
        // the parent's onCreate, lands on it, and the previous notifier is restored afterwards.
        OnViewChangedNotifier previousViewInjector = OnViewChangedNotifier.replaceNotifier(viewInjector);
        // Runs before super.onCreate, so the full-screen flag is applied before any content is
        // set.
        setupWindow(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousViewInjector);
        // Called after the swap is undone, but viewInjector is held as a field and still fires, so
        // onViewChanged runs here and the game starts.
        setContentView(R.layout.activity_game);
    }

    private void setupWindow(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Full-screen window
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every layout change binds the views again and calls startGame again, so a second
        // setContentView call restarts the game on the new views.
        viewInjector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewInjector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewInjector.notifyViewChanged(this);
    }

    public static GameActivity_.GameIntentBuilder builder(Context context) {
        return new GameActivity_.GameIntentBuilder(context);
    }

    @Override
    public void unlockAchievements() {
        // Posts the parent's method to the main thread with zero delay, so it can be called from a
        // background thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                GameActivity_.super.unlockAchievements();
            }

        }, 0);
    }

    @Override
    public void displayRound(final List<Channel> data) {
        // The list is captured by reference, so changes the caller makes to it before the task
        // runs are seen by the parent's displayRound.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                GameActivity_.super.displayRound(data);
            }

        }, 0);
    }

    @Override
    public void fetchChannelStatistics() {
        // Runs the parent's fetch on a background executor thread with no delay and an empty
        // serial id, keeping it off the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    GameActivity_.super.fetchChannelStatistics();
                } catch (Throwable e) {
                    // Any throwable goes to the default uncaught-exception handler, as if it had
                    // been thrown uncaught on this thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup returns null when the id is absent from the current layout, and the cast fails
        // at runtime if the view has a different class.
        topChannelIcon = ((CircleImageView) hasViews.internalFindViewById(R.id.top_channel_icon));
        topChannelName = ((TextView) hasViews.internalFindViewById(R.id.top_channel_name));
        topChannelSubs = ((TickerView) hasViews.internalFindViewById(R.id.top_channel_subs));
        botChannelName = ((TextView) hasViews.internalFindViewById(R.id.bot_channel_name));
        botChannelIcon = ((CircleImageView) hasViews.internalFindViewById(R.id.bot_channel_icon));
        botChannelAnswer = ((LinearLayout) hasViews.internalFindViewById(R.id.bot_channel_answer));
        botChannelSubs = ((TickerView) hasViews.internalFindViewById(R.id.bot_channel_subs));
        score = ((TextView) hasViews.internalFindViewById(R.id.score));
        best = ((TextView) hasViews.internalFindViewById(R.id.best));
        compare = ((TextView) hasViews.internalFindViewById(R.id.compare));
        answerlayout = ((Button) hasViews.internalFindViewById(R.id.answerlayout));
        bar = ((LinearLayout) hasViews.internalFindViewById(R.id.bar));
        dialogGame = ((RelativeLayout) hasViews.internalFindViewById(R.id.dialogGame));
        dialogScore = ((AutofitTextView) hasViews.internalFindViewById(R.id.dialogScore));
        dialogBest = ((AutofitTextView) hasViews.internalFindViewById(R.id.dialogBest));
        newBest = ((AutofitTextView) hasViews.internalFindViewById(R.id.newBest));
        dialogContinue = ((Button) hasViews.internalFindViewById(R.id.dialogContinue));
        topChannel = ((RelativeLayout) hasViews.internalFindViewById(R.id.top_channel));
        botChannel = ((RelativeLayout) hasViews.internalFindViewById(R.id.bot_channel));
        adView = ((AdView) hasViews.internalFindViewById(R.id.ad_view));
        View view_button_back = hasViews.internalFindViewById(R.id.button_back);
        View view_button_less = hasViews.internalFindViewById(R.id.button_less);
        View view_button_more = hasViews.internalFindViewById(R.id.button_more);
        View view_dialog_reload = hasViews.internalFindViewById(R.id.dialogReload);
        View view_dialog_home = hasViews.internalFindViewById(R.id.dialogHome);
        View view_dialog_ranking = hasViews.internalFindViewById(R.id.dialogRanking);
        // Listeners are attached only to views that exist, so a layout without one of these
        // buttons still binds the rest.
        if (view_button_back != null) {
            view_button_back.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GameActivity_.this.navigateBack();
                }

            });
        }
        if (view_button_less != null) {
            view_button_less.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GameActivity_.this.onGuessHigher();
                }

            });
        }
        if (view_button_more != null) {
            view_button_more.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GameActivity_.this.onGuessLower();
                }

            });
        }
        if (dialogContinue != null) {
            dialogContinue.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GameActivity_.this.checkReward();
                }

            });
        }
        if (view_dialog_reload != null) {
            view_dialog_reload.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GameActivity_.this.resetRound();
                }

            });
        }
        if (view_dialog_home != null) {
            view_dialog_home.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GameActivity_.this.goToMainMenu();
                }

            });
        }
        if (view_dialog_ranking != null) {
            view_dialog_ranking.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GameActivity_.this.showLeaderboard();
                }

            });
        }
        // Called last, so the game starts only after all fields and listeners are in place.
        startGame();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the real type check happens at the caller's cast, not here.
        return ((T) findViewById(id));
    }

    /**
     * Intent builder for this activity, whose inherited methods fill the intent and options before
     * startForResult launches it.
     */
    public static class GameIntentBuilder
        extends ActivityIntentBuilder<GameActivity_.GameIntentBuilder>
    {

        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        public GameIntentBuilder(Context context) {
            super(context, GameActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The launch target is chosen in this order: support fragment, then framework
            // fragment, then the context; the support-fragment call passes no options bundle.
            if (supportFragment!= null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    // Only an activity can receive a result, so any other context starts the
                    // activity with the options but drops the request code.
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Returned so further calls can be made on the same context after launch.
            return new PostActivityStarter(context);
        }

    }

}
