/*
 * Subclass of MainActivity that wires the main menu through AndroidAnnotations. onCreate uses the
 * same notifier swap, so setContentView leads to onViewChanged. That method looks up the menu
 * views into the parent's fields, attaches handlers for start, ranking, audio, help and ad
 * removal, then calls initViews. finishAndOpenGame is moved onto the main thread, and the nested
 * builder launches this activity from a fragment, an activity or a plain context.
 */
package br.com.zenviza.quemtemmaisinscritos.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.core.app.ActivityCompat;

import br.com.zenviza.quemtemmaisinscritos.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;

import com.google.android.gms.ads.AdView;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import org.androidannotations.api.UiThreadExecutor;

import me.grantland.widget.AutofitTextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MainActivity_
    extends MainActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Same order as the other screens: swap in this notifier, register, run the parent's
        // onCreate, restore, then set the layout so onViewChanged runs.
        OnViewChangedNotifier previousViewInjector = OnViewChangedNotifier.replaceNotifier(viewInjector);
        setupWindow(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousViewInjector);
        setContentView(R.layout.activity_main);
    }

    private void setupWindow(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Full-screen window
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    /**
     * Returns a new builder bound to the given context, and nothing launches until a start method
     * is called on it.
     */
    public static MainActivity_.MainIntentBuilder builder(Context context) {
        return new MainActivity_.MainIntentBuilder(context);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewInjector.notifyViewChanged(this);
    }

    @Override
    public void finishAndOpenGame() {
        // The parent's method runs on the main thread after a zero-delay post, so callbacks on
        // other threads can call it.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MainActivity_.super.finishAndOpenGame();
            }

        }, 0);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewInjector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewInjector.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Fields of the parent are filled from the current layout, and any id missing from it
        // leaves that field null.
        pontos = ((AutofitTextView) hasViews.internalFindViewById(R.id.pontos));
        adView = ((AdView) hasViews.internalFindViewById(R.id.ad_view));
        btConfig = ((ImageButton) hasViews.internalFindViewById(R.id.btConfig));
        countryPicker = ((CountryCodePicker) hasViews.internalFindViewById(R.id.ccp));
        btRemoveAds = ((ImageButton) hasViews.internalFindViewById(R.id.btRemoveAds));
        View view_start = hasViews.internalFindViewById(R.id.btStart);
        // Ranking and help buttons are kept only as locals because they are needed just to attach
        // listeners.
        View btRanking = hasViews.internalFindViewById(R.id.btRanking);
        View btHelp = hasViews.internalFindViewById(R.id.btHelp);
        if (view_start != null) {
            view_start.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // The start button goes through finishWithAd rather than calling
                    // finishAndOpenGame directly.
                    MainActivity_.this.finishWithAd();
                }

            });
        }
        if (btRanking != null) {
            btRanking.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MainActivity_.this.openLeaderboard();
                }

            });
        }
        if (btConfig != null) {
            btConfig.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MainActivity_.this.toggleAudio();
                }

            });
        }
        if (btHelp != null) {
            btHelp.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MainActivity_.this.showHelp();
                }

            });
        }
        // The field set above is checked, so the listener is attached only when the layout has
        // this button.
        if (btRemoveAds != null) {
            btRemoveAds.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MainActivity_.this.openRemoveAds();
                }

            });
        }
        // Runs after all bindings, so the parent can read every field, including the country
        // picker.
        initViews();
    }

    public static class MainIntentBuilder
        extends ActivityIntentBuilder<MainActivity_.MainIntentBuilder>
    {

        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        public MainIntentBuilder(Context context) {
            super(context, MainActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Same launch order as the game screen's builder: support fragment, then framework
            // fragment, then activity, then a plain context with no result.
            if (supportFragment!= null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
