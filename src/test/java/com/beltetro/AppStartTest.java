/*
 * Checks where the splash screen leads. Without a stored user it starts sign-in and finishes
 * itself. With a user signed up through the stub server it starts home, whose menu is the first
 * visible screen, and the menu's events entry then replaces the menu. Each next activity is built
 * from the intent the previous one started, so the test follows the same route the app takes.
 */
package com.beltetro;

import android.content.Intent;

import com.beltetro.fragments.EventFragment;
import com.beltetro.fragments.MenuFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTestBase {

    @Test
    public void splashWithoutUserOpensSignIn() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashWithUserOpensMenuWhoseEntryOpensItsScreen() throws Exception {
        signUpUser();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        assertTrue(home.isFragmentInStackAndVisible(MenuFragment.class.getName()));

        home.findViewById(R.id.tvEvents).performClick();
        // The events screen appears only once the click's work has run on the main looper, so
        // waitFor idles it until the fragment is visible.
        waitFor(() -> home.isFragmentInStackAndVisible(EventFragment.class.getName()));
        assertTrue(!home.isFragmentInStackAndVisible(MenuFragment.class.getName()));
    }
}
