/*
 * Shows an animated splash screen on first start, and otherwise moves straight to MainActivity
 * without a transition. onScreen is true only between onResume and onPause, and openMainScreen
 * starts MainActivity only while it holds, so neither a tap nor the delayed timer starts it from a
 * paused activity. The first-start flag in the model is cleared only when the timer fires while
 * the splash is still showing.
 */
package com.blogspot.dordenix.krdtransit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.blogspot.dordenix.krdtransit.R;
import com.blogspot.dordenix.krdtransit.RndApp;
import com.blogspot.dordenix.krdtransit.util.UIUtils;

public final class SplashActivity extends Activity {
    LinearLayout root = null;
    /**
     * Guards every start of MainActivity and the clearing of the first-start flag.
     */
    boolean onScreen = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        root = (LinearLayout) findViewById(R.id.splash_root);
        onScreen = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        onScreen = true;
        
        // Runs on every resume, so returning to this activity repeats the check.
        if (((RndApp)getApplication()).getModel().isFirstStart()) {
            startSplashScreenAnimation();
        } else {
            UIUtils.startActivityNoAnim(this, new Intent(this, MainActivity.class));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        onScreen = false;
    }
    
    void startSplashScreenAnimation() {
        // A tap anywhere on the layout skips the wait.
        root.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openMainScreen();
            }
        });
        
        Animation fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        
        fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Перейти на главный экран с задержкой
                root.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openMainScreen();
                        // If the activity was paused by then, for example because a tap already
                        // opened the main screen, nothing is started and the flag stays set.
                        if (onScreen) {
                            // заставка показана, больше её не показывать
                            ((RndApp)getApplication()).getModel().setFirstStart(false);
                        }
                    }
                }, 3500);
            }
        });
        
        // Fill before and after keep the view at the animation's first state during the 500 ms
        // start offset and at its last state after the 1500 ms fade. With the 3500 ms delay, the
        // main screen opens about 5.5 s after the animation starts.
        fadeInAnim.setFillAfter(true);
        fadeInAnim.setFillBefore(true);
        fadeInAnim.setFillEnabled(true);
        fadeInAnim.setDuration(1500);
        fadeInAnim.setStartOffset(500);
        
        root.startAnimation(fadeInAnim);
    }

    void openMainScreen() {
        if (onScreen) {
            UIUtils.startActivityFadeAnim(this, new Intent(this, MainActivity.class));
        }
    }
}
