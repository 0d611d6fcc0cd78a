package com.zenletec.yun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.demosp.utils.QihooUserInfoTask;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /** The intent that the code started last, or null. */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Plays the host: launches the activity that the code started, which must be a cls. */
    static <T extends Activity> T launchNext(Class<T> cls) {
        Intent intent = nextStarted();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Answers the sign-in screen that is open with json (null: the stand-in's sign-in). */
    static void answerSignIn(String json) {
        ContainerActivity.setNextAnswer(json);
        assertEquals(257, launchNext(ContainerActivity.class).getIntent().getIntExtra("function_code", 0));
    }

    /** Lets the account request's answer come. */
    static void awaitAccount() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(QihooUserInfoTask.ANSWER_DELAY_MS));
    }

    @Test
    public void startShowsLogoAndOpensSignIn() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        ImageView logo = splash.findViewById(R.id.imageView1);
        assertEquals(R.drawable.logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        answerSignIn("{\"errno\":-1}");
    }

    @Test
    public void signInStartsGameForTheAccount() {
        Robolectric.buildActivity(Splash.class).setup();
        answerSignIn(null);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        awaitAccount();
        assertFalse(progress.isShowing());

        ProjectX game = launchNext(ProjectX.class);
        String token = game.getIntent().getStringExtra("token");
        assertEquals(ContainerActivity.STAND_IN_ACCOUNT, ContainerActivity.accountOf(token));
        assertEquals(ContainerActivity.STAND_IN_ACCOUNT, game.getIntent().getStringExtra("qid"));
    }

    @Test
    public void signInErrorPaths() {
        Robolectric.buildActivity(Splash.class).setup();
        // a cancel, errno missing or -1, ends it
        answerSignIn("{\"data\":{\"access_token\":\"t\"}}");
        assertNull(nextStarted());
        Robolectric.buildActivity(Splash.class).setup();
        answerSignIn("{\"errno\":-1}");
        assertNull(nextStarted());

        // no token opens sign-in again
        Robolectric.buildActivity(Splash.class).setup();
        answerSignIn("{\"errno\":0,\"data\":{}}");
        // a token with no account opens sign-in again
        answerSignIn("{\"errno\":0,\"data\":{\"access_token\":\"never-issued\"}}");
        awaitAccount();
        // cancelling the progress dialog starts no game
        answerSignIn(null);
        ShadowDialog.getLatestDialog().cancel();
        awaitAccount();
        assertNull(nextStarted());
    }
}
