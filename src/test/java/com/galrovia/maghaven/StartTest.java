/*
 * Checks which page MainActivity opens: setup.html when no server is saved, the saved server
 * otherwise, and setup.html for the CHANGE action. After a rotation it opens the page recorded in
 * the saved instance state.
 */
package com.galrovia.maghaven;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Where the app starts. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void startsAtSetupThenTheSavedServerAndSetupAgainOnChangeServer() {
        MainActivity first = start(new Intent()).get();
        assertEquals(MainActivity.LOCAL + "setup.html", shadowOf(web(first)).getLastLoadedUrl());

        prefs.edit().putString("server", SERVER).apply();
        ActivityController<MainActivity> joined = start(new Intent());
        assertEquals(SERVER, shadowOf(web(joined.get())).getLastLoadedUrl());

        // The server saved above is still set, so the CHANGE action alone must bring setup back.
        MainActivity change = start(new Intent(MainActivity.CHANGE)).get();
        assertEquals(MainActivity.LOCAL + "setup.html", shadowOf(web(change)).getLastLoadedUrl());
    }

    @Test
    public void restoresThePageOnRotation() {
        prefs.edit().putString("server", SERVER).apply();
        ActivityController<MainActivity> c = start(new Intent());
        show(c.get(), SERVER + "/inbox");
        Bundle state = new Bundle();
        c.saveInstanceState(state).pause().stop().destroy();
        // With the preference gone, the restored /inbox URL can only come from the saved Bundle,
        // not from the startup choice.
        prefs.edit().remove("server").apply();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertEquals(SERVER + "/inbox", web(again).getUrl());
    }
}
