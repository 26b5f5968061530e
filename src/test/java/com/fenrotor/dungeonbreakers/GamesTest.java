/*
 * Drives MainActivity's Play Games calls the way Unity makes them: sign-in and sign-out,
 * achievements, leaderboards, and saved-game slots. The replies are read from the Unity log. Each
 * test starts the activity through GameTestBase and usually signs in by putting a Google account
 * on the shadow AccountManager. It then uses await, which runs the main looper until the named
 * reply arrives. Saves and loads go through call, so their arguments arrive as strings. Conflicts
 * are set up by writing the same snapshot name with Games.Snapshots.writeFromOtherDevice.
 */
package com.fenrotor.dungeonbreakers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.google.android.gms.games.Games;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class GamesTest extends GameTestBase {
	/**
	 * A successful login replies with "|" followed by the player id. A failed login replies
	 * "failed".
	 */
	static final String LOGIN = "AndroidManager.ResultSetGoogleApiClientLogin";

	/**
	 * Puts the account on Robolectric's shadow AccountManager so the login finds it on the device.
	 */
	void addAccount(String name) {
		shadowOf(AccountManager.get(activity)).addAccount(new Account(name, "com.google"));
	}

	/**
	 * The account must be added before the login, because a login with no account fails and opens
	 * the chooser instead (see the next test). await then returns the first login reply.
	 */
	String signIn(String account) throws Exception {
		addAccount(account);
		activity.SetGoogleApiClientLogin();
		return await(LOGIN);
	}

	@Test
	public void signInWithTheDevicesAccount() throws Exception {
		start();
		String reply = signIn("hero@example.com");
		// The success reply has nothing before the bar, only the current player's id after it.
		assertEquals("|" + Games.Players.getCurrentPlayer(activity.mGoogleApiClient).getPlayerId(), reply);
		assertTrue(activity.IsConnectedGoogleApiClient());
		activity.SetGoogleApiClientLogout();
		assertFalse(activity.IsConnectedGoogleApiClient());
	}

	@Test
	public void noAccountOpensTheChooserOnceAndRetriesAfterIt() throws Exception {
		start();
		// Two logins with no account must open the chooser only once. The test takes one request
		// for a result and then finds none left.
		activity.SetGoogleApiClientLogin();
		activity.SetGoogleApiClientLogin();
		assertEquals("failed", await(LOGIN));
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(173177, chooser.requestCode);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		addAccount("new@example.com");
		// The chooser's OK comes back with the same request code. The activity retries the login,
		// which now finds the new account, so the second reply starts with "|".
		shadowOf(activity).callOnActivityResult(173177, Activity.RESULT_OK, null);
		assertEquals("|", await(LOGIN, 2).get(1).substring(0, 1));
		assertTrue(activity.IsConnectedGoogleApiClient());
	}

	@Test
	public void cloudCheckNeedsASignedInPlayer() throws Exception {
		// Before sign-in the check replies "NO". After sign-in it replies exactly what the login
		// replied.
		start().checkPermissionCloud();
		String reply = signIn("cloud@example.com");
		activity.checkPermissionCloud();
		assertEquals(Arrays.asList("NO", reply), replies("AndroidManager.onCheckPermissionCloud"));
	}

	@Test
	public void achievementsAndLeaderboardsScreensAndSignOutResult() throws Exception {
		start();
		signIn("ranked@example.com");
		// Two scores go to one leaderboard. The leaderboards screen carries 120, so the later,
		// lower 80 does not replace it.
		activity.SetGoogleApiClientAchievements("ach_first_clear");
		activity.SetGoogleApiClientLeaderboards("lb_floor", 120);
		activity.SetGoogleApiClientLeaderboards("lb_floor", 80);
		activity.SetGravityForPopups(48);
		activity.SetGoogleApiClientShowAchievements();
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(173178, screen.requestCode);
		// The achievements screen lists unlocked ids in the "unlocked" extra.
		assertEquals(Arrays.asList("ach_first_clear"), screen.intent.getStringArrayListExtra("unlocked"));
		activity.SetGoogleApiClientShowLeaderboards();
		screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(173179, screen.requestCode);
		assertEquals(120, screen.intent.getLongExtra("lb_floor", 0));

		// A cancelled result keeps the client connected. A result code of 10001 from the same
		// screen signs out and is passed to Unity as the logout reply.
		shadowOf(activity).callOnActivityResult(173179, Activity.RESULT_CANCELED, null);
		assertTrue(activity.IsConnectedGoogleApiClient());
		shadowOf(activity).callOnActivityResult(173179, 10001, null);
		assertEquals(Arrays.asList("10001"), replies("AndroidManager.ResultSetGoogleApiClientLogout"));
		assertFalse(activity.IsConnectedGoogleApiClient());
	}

	@Test
	public void saveThenLoadRoundTrips() throws Exception {
		start();
		// Before sign-in a save replies "failed" and a load replies on LoadFailed. That await only
		// checks that some reply came.
		call("savedGamesUpdate", "1", "offline");
		assertEquals("failed", await("AndroidManager.ResultSetGoogleApiClientSave"));
		call("savedGamesLoad", "1");
		await("AndroidManager.ResultSetGoogleApiClientLoadFailed");

		signIn("saver@example.com");
		call("savedGamesUpdate", "1", "{\"gold\":120}");
		// A successful save replies with its slot number. get(1) is used because the first save
		// reply was "failed".
		assertEquals("1", await("AndroidManager.ResultSetGoogleApiClientSave", 2).get(1));
		call("savedGamesLoad", "1");
		assertEquals("{\"gold\":120}", await("AndroidManager.ResultSetGoogleApiClientLoadSuccess"));
	}

	@Test
	public void conflictsResolveToTheNewerNonEmptySnapshot() throws Exception {
		start();
		signIn("two-devices@example.com");
		long now = System.currentTimeMillis();
		// Slot 2 gets two snapshots under "save2.lkt", one a minute older than now and one a
		// minute newer.
		Games.Snapshots.writeFromOtherDevice(activity.mGoogleApiClient, "save2.lkt", "older".getBytes(), now - 60000);
		Games.Snapshots.writeFromOtherDevice(activity.mGoogleApiClient, "save2.lkt", "newer".getBytes(), now + 60000);
		call("savedGamesLoad", "2");
		assertEquals("newer", await("AndroidManager.ResultSetGoogleApiClientLoadSuccess"));

		// A third, newest snapshot has no bytes, yet the load still returns "newer". An empty
		// snapshot loses to a non-empty one even when it is newer.
		Games.Snapshots.writeFromOtherDevice(activity.mGoogleApiClient, "save2.lkt", new byte[0], now + 120000);
		call("savedGamesLoad", "2");
		assertEquals("newer", await("AndroidManager.ResultSetGoogleApiClientLoadSuccess", 2).get(1));
	}

	@Test
	public void saveStaysInItsSlotAfterTheRetryCap() throws Exception {
		start();
		signIn("three-devices@example.com");
		// Two conflicting writes are made with timestamps 1 and 2. The save still replies "3" and
		// the load returns "mine", so the data stays in slot 3.
		Games.Snapshots.writeFromOtherDevice(activity.mGoogleApiClient, "save3.lkt", "a".getBytes(), 1);
		Games.Snapshots.writeFromOtherDevice(activity.mGoogleApiClient, "save3.lkt", "b".getBytes(), 2);
		call("savedGamesUpdate", "3", "mine");
		assertEquals("3", await("AndroidManager.ResultSetGoogleApiClientSave"));
		call("savedGamesLoad", "3");
		assertEquals("mine", await("AndroidManager.ResultSetGoogleApiClientLoadSuccess"));
	}

	@Test
	public void aFailedResolveIsReportedAndLaterSavesStillReply() throws Exception {
		start();
		signIn("twice@example.com");
		Games.Snapshots.writeFromOtherDevice(activity.mGoogleApiClient, "save5.lkt", "other".getBytes(), 1);
		// Both loads meet the same conflict; the second one's resolve finds it already settled.
		call("savedGamesLoad", "5");
		call("savedGamesLoad", "5");
		// One load is expected to succeed and the other to fail. The order of these waits does not
		// matter because each needs only one reply.
		await("AndroidManager.ResultSetGoogleApiClientLoadSuccess");
		await("AndroidManager.ResultSetGoogleApiClientLoadFailed");
		call("savedGamesUpdate", "5", "mine");
		// A save after the failed resolve still gets its slot reply.
		assertEquals("5", await("AndroidManager.ResultSetGoogleApiClientSave"));
	}
}
