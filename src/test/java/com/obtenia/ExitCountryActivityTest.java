/*
 * Checks that ExitCountryActivity, created with a deep link, finishes at once and starts
 * OrbotService with the SET_EXIT_COUNTRY action, passing the link's cc value or an empty string.
 */
package com.obtenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.obtenia.service.OrbotService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExitCountryActivityTest {

    @Test
    public void deepLinkSendsItsCountryOrEmptyToOrbotService() {
        assertEquals("de", countrySentFor(new Intent(Intent.ACTION_VIEW, Uri.parse("obtenia://exit?cc=de"))));
        assertEquals("", countrySentFor(new Intent(Intent.ACTION_VIEW, Uri.parse("obtenia://exit"))));
        // An intent with no data at all must still send an empty country, not a missing extra.
        assertEquals("", countrySentFor(new Intent()));
    }

    private static String countrySentFor(Intent link) {
        ExitCountryActivity activity = Robolectric.buildActivity(ExitCountryActivity.class, link).create().get();
        assertTrue(activity.isFinishing());
        // Takes the oldest start not yet taken from the application's queue, so successive calls
        // read the starts in order.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OrbotService.class.getName(), sent.getComponent().getClassName());
        assertEquals("com.obtenia.action.SET_EXIT_COUNTRY", sent.getAction());
        return sent.getStringExtra("cc");
    }
}
