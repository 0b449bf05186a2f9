/*
 * Checks that MainActivity, under the test build's signing, passes the package and name checks but
 * fails the signature check, shows the failure toast and finishes. It also checks that the main
 * layout, hosted without that check, shows controls from both fragments and opens its two link
 * buttons as VIEW intents.
 */
package velsaro.ws6.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startFailsTheSignatureCheckAndFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(SecurityValidator.validatePackageName(activity));
        assertTrue(SecurityValidator.validateAppName(activity));
        assertFalse(SecurityValidator.validateSignature(activity));
        assertEquals("签名校验失败：非法签名", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainLayoutShowsBothFragmentsAndOpensLinks() throws Exception {
        AppCompatActivity activity = TestSupport.hostMain();
        // One button from each fragment: the float-window start button and the command execute
        // button.
        assertNotNull(activity.findViewById(R.id.start_float_window_button));
        assertNotNull(activity.findViewById(R.id.execute_button));

        // The link buttons start activities that Robolectric records, so each intent is read back
        // rather than opened.
        activity.findViewById(R.id.website_link).performClick();
        Intent website = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("https://site.example", website.getDataString());

        activity.findViewById(R.id.cloud_service_link).performClick();
        assertEquals("https://cloud.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
