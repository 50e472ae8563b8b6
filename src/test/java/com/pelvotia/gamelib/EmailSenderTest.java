/*
 * Checks email sent through the engine's callbacks. The chooser wraps an ACTION_SEND carrying
 * recipient, subject and an HTML body rendered to text. Tell-a-Friend on a Play build has no
 * recipient and links to the Play Store. With no app to handle it, a toast appears.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class EmailSenderTest extends GameTestBase {
    /**
     * Unwraps the ACTION_SEND intent that EmailSender put inside the chooser.
     */
    private Intent sentEmail() {
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sendEmailGivesRecipientSubjectAndHtmlBody() {
        thread.androidSendEmail("friend@example.org", "Scores", "My <b>best</b> score");
        Intent email = sentEmail();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] { "friend@example.org" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Scores", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // Html.fromHtml drops the <b> tags, leaving plain "My best score".
        assertEquals("My best score", email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void tellAFriendLinksToGooglePlay() {
        thread.bfgTaF();
        Intent email = sentEmail();
        String app = activity.getString(R.string.app_name_full);
        // Tell-a-Friend leaves the recipient to the user, so EXTRA_EMAIL is absent.
        assertNull(email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(activity.getString(R.string.check_out_game, app, "Android"), email.getStringExtra(Intent.EXTRA_SUBJECT));
        String link = "https://play.google.com/store/apps/details?id=" + activity.getGameTitle();
        assertEquals(activity.getString(R.string.game_experience, app, "Android", link),
                email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void noEmailAppShowsToast() {
        // Unresolvable activities now throw ActivityNotFoundException, sending EmailSender into
        // its toast branch.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        thread.androidSendEmail("friend@example.org", "Scores", "Body");
        idle();
        assertEquals(activity.getString(R.string.no_email_clients), ShadowToast.getTextOfLatestToast());
    }
}
