/*
 * Covers the start flow. With no stored sign-in, MainActivity sends the user to LoginActivity. A
 * sign-in result fed to LoginActivity stores the user's name, email and a server-known user id
 * before MainActivity is opened.
 */
package com.rentatec.xcglobesites.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.rentatec.xcglobesites.ServerFixture;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.chat.FlySafeHelper;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newUserIsSentToSignIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signInKeepsTheServersUserAndOpensMain() throws Exception {
        StandInServer.ensureStarted();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(com.rentatec.xcglobesites.R.id.sign_in_button).performClick();
        // The button starts SignInHubActivity for a result, and this same intent is used to
        // deliver the result back.
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(SignInHubActivity.class.getName(), signIn.getComponent().getClassName());

        // A fresh email on every run, so the server always sees a new user.
        String email = "anna-" + System.nanoTime() + "@example.com";
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra(SignInHubActivity.EXTRA_EMAIL, email).putExtra(SignInHubActivity.EXTRA_NAME, "Anna"));
        ServerFixture.idleUntil(() -> FlySafeHelper.isLoggedIn(login));

        assertEquals("Anna", FlySafeHelper.getName(login));
        assertEquals(email, FlySafeHelper.getEmail(login));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // the kept user id is the one the server knows (an unknown id is refused)
        new JSONArray(ServerFixture.get("https://app.example/mobile/friends/" + FlySafeHelper.getUserId(login)));
    }
}
