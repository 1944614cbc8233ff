/*
 * Drives PostActivity's sharing calls and reads back the VIEW or SENDTO intents they start, once
 * with the sharing apps installed and once without them.
 */
package jp.jalrito.memories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PostActivityTest {
	private final PostActivity activity = Robolectric.buildActivity(PostActivity.class).setup().get();
	private final ShadowActivity shadow = shadowOf(activity);

	/**
	 * Pops the next started intent, fails unless it is a VIEW, and returns its data URI.
	 */
	private String nextView() {
		Intent intent = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void installedAppsGetTheirOwnLinks() {
		// Installing the three packages in the shadow package manager makes the activity use the
		// app-specific links.
		for (String app : new String[] { "com.twitter.android", "com.facebook.katana", "jp.naver.line.android" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = app;
			shadowOf(activity.getPackageManager()).installPackage(info);
		}
		activity.callTwitter("hi & bye");
		// In this app link the message stays unencoded, with its spaces and ampersand as given.
		assertEquals("twitter://post?message=hi & bye", nextView());
		activity.callFacebook("hi");
		// The message is not put into this link; a fixed inbox URI is opened.
		assertEquals("facebook://facebook.com/inbox", nextView());
		activity.callLine("hi & bye");
		// This link is form-encoded: spaces become + and the ampersand becomes %26.
		assertEquals("line://msg/text/?hi+%26+bye", nextView());
	}

	@Test
	public void withoutTheAppsTheWebPagesOpenAndLineDoesNothing() {
		activity.callTwitter("hi & bye");
		// The web fallback encodes the text the same way.
		assertEquals("http://twitter.com/intent/tweet?text=hi+%26+bye", nextView());
		activity.callFacebook("hi");
		assertEquals("https://ja-jp.facebook.com/", nextView());
		activity.callLine("hi");
		// Without its app this call starts nothing, so no further activity is queued.
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void mailerSendsToTheAddressWithSubjectAndBody() {
		// The address goes into the mailto data, and the subject and body go into extras.
		activity.callMailer("a@example.com", "Title", "Body");
		Intent intent = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("mailto:a@example.com", intent.getDataString());
		assertEquals("Title", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", intent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
