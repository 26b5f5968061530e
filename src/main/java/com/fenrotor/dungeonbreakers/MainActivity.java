/*
 * Bridges a Unity game to Android services: Unity calls the public methods of this
 * UnityPlayerActivity subclass, and results go back asynchronously through
 * UnityPlayer.UnitySendMessage to the "AndroidManager" and "BillingManager" objects, mostly as
 * plain or pipe-separated strings. On creation it plays a start-up sound when effects are enabled,
 * builds (but does not connect) a Google API client for Games and the Drive app folder, turns on
 * immersive mode, starts an alarm service and a time-checking thread, and lays a hidden WebView
 * over the game. The other members handle runtime permissions, network state, in-app billing
 * through IabHelper, Play Games sign-in, achievements and saved-game snapshots with conflict
 * resolution, sharing and app launching, alarms, and checks of running or installed packages and
 * root files. Billing calls need InitBilling to have created mHelper first, and the snapshot code
 * shares retryCount, mResolvedSnapshot and m_bProcessResolve across its asynchronous steps.
 */
package com.fenrotor.dungeonbreakers;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.fenrotor.billing.IabHelper;
import com.fenrotor.billing.IabResult;
import com.fenrotor.billing.Inventory;
import com.fenrotor.common.CDefine;
import com.rak24.androidimmersivemode.Main;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.SynchronousQueue;

/**
 * TargetApi only lets lint accept calls to newer APIs in this class and adds no runtime check, so
 * the permission methods still test Build.VERSION.SDK_INT against 23 before calling
 * checkSelfPermission or requestPermissions.
 */
@TargetApi(Build.VERSION_CODES.Q)
public class MainActivity extends UnityPlayerActivity
	implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	static final String TAG = "demonghunter";

	public static final String ROOTING_PATH_1 = "/system/bin/su";
	public static final String ROOTING_PATH_2 = "/system/xbin/su";
	public static final String ROOTING_PATH_3 = "/system/app/SuperUser.apk";
	public static final String ROOTING_PATH_4 = "/data/data/com.noshufou.android.su";

	/**
	 * Preference key for the sound-effects setting: requestSetFX writes the string Unity passes,
	 * and IsSoundOn reads it, using "true" as the default when nothing is stored.
	 */
	public static final String SetFX = "SetFX";

	/**
	 * Computed once when the class is initialised, by concatenating an empty string with the File
	 * returned for the external storage directory.
	 */
	public static final String ROOT_PATH = "" + Environment.getExternalStorageDirectory();
	/**
	 * Candidates that checkRootingFiles reads through checkRootingDevice; a path counts only when
	 * it exists as a regular file, so a path that is a directory on the device does not pass the
	 * isFile test.
	 */
	public static String[] RootFilesPath = new String[]{ ROOTING_PATH_1,    // /system/bin/su
																											 ROOTING_PATH_2,	// /system/xbin/su
																											 ROOTING_PATH_3,
																											 ROOTING_PATH_4 };
	public static String gameObjectName;

	public static String registrationId;
	public static String apiKey;
	public static String sendID;

	// LVL
	private LicenseChecker mChecker;
	/**
	 * Replaced with a new MyLicenseCheckerCallback on every requestCheckLVL call; the license
	 * result goes to that callback, not to a method of this activity.
	 */
	private LicenseCheckerCallback mLicenseCheckerCallback;

	private static final byte[] SALT = new byte[]
	{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0
	};

	// 알람 리시버 객체
	private AlarmManagerBroadcastReceiver mAlarmReceiver;

	/**
	 * Started in onCreate and told to stop through Enable(false) in onDestroy; one thread object
	 * serves the activity's whole lifetime.
	 */
	private CheckTimeThread m_CheckTimeThread;

	/**
	 * Created hidden in InitWebView, and afterwards changed by updateWebView and
	 * makeTransparentWebViewBackground.
	 */
	private WebView mWebView;
	private ProgressBar mProgress;
	/**
	 * False until updateWebView first loads a URL; after that a new URL is loaded only when the
	 * caller passes initialLoad as true.
	 */
	private boolean mInitialLoad;
	/**
	 * Margins last applied to the WebView, starting at zero; updateWebView posts a layout change
	 * only when at least one of the four differs from these.
	 */
	private int mLeftMargin;
	private int mTopMargin;
	private int mRightMargin;
	private int mBottomMargin;
	/**
	 * Holds the queue that page JavaScript fills through pushMessage and that pollWebViewMessage
	 * drains.
	 */
	private JSInterface mJSInterface;

	/**
	 * Request codes passed to requestPermissions; onRequestPermissionsResult switches on them to
	 * choose the Unity callback for the answer and whether checkPermission's chain goes on.
	 */
	private final int MY_PERMISSION_REQUEST_ALL = 100;
	private final int MY_PERMISSION_REQUEST_MOVIE = 101;
	private final int MY_PERMISSION_REQUEST_ACCOUNT = 102;
	private final int MY_PERMISSION_REQUEST_CLOUD = 103;
	private final int MY_PERMISSION_REQUEST_STORAGE = 104;

	/**
	 * Purchases from the most recent inventory result; each inventory page from
	 * queryInventoryAsync and each doCheckPurchase call replace it, and mConsumeFinishedListener
	 * removes entries as consumption finishes. Stays null until the first successful query.
	 */
	List<com.fenrotor.billing.Purchase> mlstPurchases = null;
	/**
	 * SKU detail text of the latest inventory page, passed unchanged to Unity's
	 * InitializeCallback.
	 */
	String m_strAllSkuDetails = "";

	/**
	 * SKUs reported to Unity without being consumed, filled from InitBilling's second
	 * pipe-separated list; any other SKU is consumed before Unity hears of it.
	 */
	ArrayList<String> m_lstNoneConsumeSkus = new ArrayList<String>();

	/**
	 * State of checkPermission's step-by-step flow: bInitCheckPermission marks the one-time
	 * counting pass, bExternalStorage the storage step and bReadPhoneState the phone-state step.
	 * Once all three are true, further calls do nothing, and none of them is ever reset.
	 */
	boolean bInitCheckPermission = false;
	boolean bExternalStorage = false;
	boolean bReadPhoneState = false;

	/**
	 * iCheckPermissionCount numbers the prompts shown so far and iCheckPermissionTotalCount the
	 * prompts expected; together they form the toast prefix, for example "1/2" before the first of
	 * two prompts.
	 */
	int iCheckPermissionCount = 0;
	int iCheckPermissionTotalCount = 0;

	/**
	 * The base onCreate runs first so the Unity player is set up; InitWebView comes last so the
	 * layout it adds with addContentView lies on top of the existing content.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
  {
		super.onCreate(savedInstanceState);

    // Plays only when the SetFX preference allows it; the sound loads asynchronously and does not
    // hold up the rest of onCreate.
    LogoSound();

		InitGoogleApiClient();

    EnableImmersiveMode();

    // Starts AlarmManagerService by explicit intent on every activity creation; starting a service
    // that is already running just delivers another start request to it.
    startService(new Intent(this, AlarmManagerService.class));

    m_CheckTimeThread = new CheckTimeThread();
    m_CheckTimeThread.start();

    InitWebView();
  }

  /**
   * Returns true once the current time has passed a fixed moment set below, and false up to it.
   * Calendar months are zero-based, so the month argument is written one less than the calendar
   * month. set leaves the millisecond field from getInstance untouched, so the boundary can fall
   * up to a second after the whole minute.
   */
  boolean ExpirePlusApi() {
      java.util.Calendar futureCal = Calendar.getInstance();
      futureCal.set(2019, 3 - 1, 6, 0, 0, 0);

      java.util.Calendar presentCal = Calendar.getInstance();

      long dDif_Time = presentCal.getTimeInMillis() - futureCal.getTimeInMillis();

      if (dDif_Time > 0)
          return true;

      return false;
  }
  // 구글 api client 초기화 지시
	void InitGoogleApiClient()
	{
		// Only builds the client. SetGoogleApiClientLogin, onConnectionSuspended,
		// onConnectionFailed and onActivityResult call connect, and connection events come back to
		// this activity through the two listener interfaces it implements. The Games API is
		// requested together with the Games and Drive app-folder scopes, so one sign-in covers
		// achievements, leaderboards and saved-game snapshots.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.addApi(Games.API).addScope(Games.SCOPE_GAMES)
			.addScope(Drive.SCOPE_APPFOLDER)
			.build();
	}

  /**
   * Posts to the UI thread because window and decor-view changes must happen there, and Unity
   * calls Java from its own thread; the decor view is taken from UnityPlayer.currentActivity.
   */
  public void EnableImmersiveMode()
  {
    runOnUiThread(new Runnable()
    {
      public void run() 
      {
        Main.ImmersiveMode(UnityPlayer.currentActivity.getWindow().getDecorView());
      }
    });
  }  

	// ANDROID 시스템 디버깅 이벤트로 코드시 어플리케이션에 보여주기
  public void showMessage(final String message)
  {
  	// Wrapped in runOnUiThread so that Unity's thread and background callbacks can call it; the
  	// toast uses the application context, and message must be final for the anonymous Runnable to
  	// capture it.
  	runOnUiThread(new Runnable()
    {
    	public void run() 
    	{
    		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    	}
  	});
  }
  // ANDROID 시스템 디버깅 이벤트로 코드시 어플리케이션에 보여주기 타임 길게
  public void showMessageLong(final String message)
  {
    // Same as showMessage but with Toast.LENGTH_LONG; checkPermissionAccount, checkPermissionMovie
    // and checkPermissionStorage use it for their explanations.
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
      }
    });
  }
    
  /**
   * Runs a two-step permission chain on API 23 and above, one step per call. The first call also
   * counts how many prompts are expected, asks for storage and returns; onRequestPermissionsResult
   * calls it again, which moves on to phone state. A step whose permission is already granted
   * recurses straight to the next step. Example with both missing and never asked: the total
   * becomes 2, the storage toast shows "1/2", and after its result the phone-state toast shows
   * "2/2". Below API 23 nothing happens.
   */
  public void checkPermission()
  {
  	if (Build.VERSION.SDK_INT >= 23)
  	{
  		if (!bInitCheckPermission)
  		{
  			bInitCheckPermission = true;
  			boolean bWriteExternalStorage = false;
  			// This local shadows the field of the same name, so inside this block it only records
  			// whether the phone-state prompt is needed, and the field is left for the later step.
  			boolean bReadPhoneState = false;
  			int iNotifyStorageCount = 0;
  			int iNotifyPhoneCount = 0;

  			// Storage counts as missing when either the write or the read permission is not
  			// granted; both are requested together later.
  			if ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
  				bWriteExternalStorage = true;
  			if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
  				bReadPhoneState = true;

  			if (bWriteExternalStorage)
  			{
  				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
  				// The stored count is how many times this flow has shown the storage prompt; zero
  				// means it was never asked.
  				iNotifyStorageCount = prefs.getInt("WRITE_EXTERNAL_STORAGE", 0);
  				// A prompt is counted when it was never shown or when the system still wants a
  				// rationale; after an earlier prompt, a false rationale means the system will not
  				// show the dialog again, so that prompt is left out of the total.
  				if (iNotifyStorageCount == 0 || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
  					iCheckPermissionTotalCount++;
  			}

  			if (bReadPhoneState)
  			{
  				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
  				iNotifyPhoneCount = prefs.getInt("READ_PHONE_STATE", 0);
  				if (iNotifyPhoneCount == 0 || shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE))
  					iCheckPermissionTotalCount++;
  			}
  		}

  		// The flag is set before any work so that the recursive call below, and the call from
  		// onRequestPermissionsResult, go on to the phone-state step instead of repeating this one.
  		if (!bExternalStorage)
  		{
  			bExternalStorage = true;
  			// Already granted: the recursion handles phone state within this same call.
  			if ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
  				checkPermission();
  			else
  			{
  				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
  				int iNotifyCount = prefs.getInt("WRITE_EXTERNAL_STORAGE", 0);
  				// Same rule as in the counting pass; when the prompt is skipped the method returns
  				// here, and the phone-state step waits for a later call.
  				if (iNotifyCount == 0 || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
  				{
  					SharedPreferences.Editor editor = prefs.edit();
  					// The count is raised and committed synchronously before the request, so the
  					// next launch knows this prompt was already shown.
  					iNotifyCount = iNotifyCount + 1;
  					editor.putInt("WRITE_EXTERNAL_STORAGE", iNotifyCount);
  					editor.commit();
  					iCheckPermissionCount++;
  					// The toast text is looked up by resource name at run time with getIdentifier
  					// and prefixed with the progress fraction and a newline, e.g. "1/2".
  					showMessage(iCheckPermissionCount + "/" + iCheckPermissionTotalCount + "\n" + getResources().getString(getResources().getIdentifier("txt_check_permission_storage", "string", getPackageName())));
  					// The answer arrives in onRequestPermissionsResult under
  					// MY_PERMISSION_REQUEST_ALL, which calls this method again to continue the
  					// chain.
  					requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, MY_PERMISSION_REQUEST_ALL);
  				}
  			}
  			return;
  		}
  		else if (!bReadPhoneState)
      {
          // Phone-state step, reached only after the storage flag is set; it follows the storage
          // step with its own preference counter and toast text.
          bReadPhoneState = true;
          if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
          {
              SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
              int iNotifyCount = prefs.getInt("READ_PHONE_STATE", 0);
              if (iNotifyCount == 0 || shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE))
              {
                  SharedPreferences.Editor editor = prefs.edit();
                  iNotifyCount = iNotifyCount + 1;
                  editor.putInt("READ_PHONE_STATE", iNotifyCount);
                  editor.commit();
                  iCheckPermissionCount++;
                  showMessage(iCheckPermissionCount + "/" + iCheckPermissionTotalCount + "\n" + getResources().getString(getResources().getIdentifier("txt_check_permission_phone_state", "string", getPackageName())));
                  // Shares MY_PERMISSION_REQUEST_ALL with the storage request, so Unity gets the
                  // same onCheckPermissionAll reply format for both steps.
                  requestPermissions(new String[]{ Manifest.permission.READ_PHONE_STATE }, MY_PERMISSION_REQUEST_ALL);
              }
          }
          else
              checkPermission();
          return;
      }
  	}
  }

  /**
   * On API 23 and above, asks for GET_ACCOUNTS with a long toast when it is missing, and the
   * answer reaches Unity from the account case of onRequestPermissionsResult. When it is already
   * granted, or below API 23 where permissions are granted at install time, Unity gets "YES" at
   * once.
   */
  public void checkPermissionAccount() // 계정선택
  {
  	if (Build.VERSION.SDK_INT >= 23)
  	{
  		if (checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
  		{
  			showMessageLong(getResources().getString(getResources().getIdentifier("txt_check_permission_account", "string", getPackageName())));
  			requestPermissions(new String[]{ Manifest.permission.GET_ACCOUNTS }, MY_PERMISSION_REQUEST_ACCOUNT);
  		}
  		else
  			UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionAccount", "YES");
  	}
  	else
  		UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionAccount", "YES");
  }

  /**
   * Requests no permission despite the name: it reports the current Games player as "|" followed
   * by the player id, the same format onConnected uses for a login, or "NO" when getCurrentPlayer
   * returns null.
   */
  public void checkPermissionCloud() // 구글 클라우드
  {
    com.google.android.gms.games.Player playerClient = Games.Players.getCurrentPlayer(mGoogleApiClient);
    String strPlayerId = "";
    if (playerClient != null)
    {
        strPlayerId = playerClient.getPlayerId();
        UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionCloud", "|" + strPlayerId);
    }
    else
    {
        UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionCloud", "NO");
    }
  }

  /**
   * Reports "YES" when storage is already granted or below API 23, and otherwise prompts with the
   * movie-specific text; a grant from that prompt comes back as "YES_STORAGE", unlike the
   * immediate "YES".
   */
  public void checkPermissionMovie()
  {
  	if (Build.VERSION.SDK_INT >= 23)
  	{
  		if ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
  			UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionMovie", "YES");
  		else
  		{
  			showMessageLong(getResources().getString(getResources().getIdentifier("txt_check_permission_storage_movie", "string", getPackageName())));
  			requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, MY_PERMISSION_REQUEST_MOVIE);
  		}
  	}
  	else
  		UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionMovie", "YES");
  }
  
  /**
   * Same shape as checkPermissionMovie, with the general storage text and
   * MY_PERMISSION_REQUEST_STORAGE; only a denial of this request raises the counter that
   * IsPermissionStorage reads.
   */
  public void checkPermissionStorage()
  {
  	if (Build.VERSION.SDK_INT >= 23)
  	{
  		if ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
  			UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionStorage", "YES");
  		else
  		{
  			showMessageLong(getResources().getString(getResources().getIdentifier("txt_check_permission_storage", "string", getPackageName())));
  			requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, MY_PERMISSION_REQUEST_STORAGE);
  		}
  	}
  	else
  		UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionStorage", "YES");
  }

  /**
   * Synchronous storage status for Unity. It returns "YES" when granted or below API 23, and "NO"
   * when the system would show a rationale or when checkPermissionStorage's prompt has never been
   * denied. It returns "NO_RATIONALE" when that prompt was denied before and no rationale is
   * wanted, which is when only the settings screen from requestGotoSetting can grant it. Example:
   * one denial with the dialog suppressed leaves the counter at 1 and the rationale false, giving
   * "NO_RATIONALE".
   */
  public String IsPermissionStorage()
  {
  	if (Build.VERSION.SDK_INT >= 23)
  	{
  		if ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
  			return "YES";
  		else
  		{
  			if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
  				return "NO";

  			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
  			// This key is separate from checkPermission's "WRITE_EXTERNAL_STORAGE" counter; it is
  			// written only by the storage-request denial branch of onRequestPermissionsResult.
  			int iNotifyCount = prefs.getInt("onCheckPermissionStorage", 0);
  			if (iNotifyCount == 0)
  				return "NO";
  			else
  				return "NO_RATIONALE";
  		}
  	}
  	return "YES";
  }

  /**
   * Opens the system details page for this package, where the user can grant permissions that the
   * runtime dialog no longer offers.
   */
  public void requestGotoSetting()
	{
  	Intent intent = new Intent();
  	intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
  	intent.setData(Uri.fromParts("package", getPackageName(), null));
  	startActivity(intent);
  }
  
  /**
   * Each case reports to a different Unity method. In every case bPermission ends true only when
   * grantResults is non-empty and every entry is granted, because the loop sets it for each entry
   * and breaks at the first denial.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
  	boolean bPermission = grantResults.length > 0;
  	switch (requestCode)
  	{
      case MY_PERMISSION_REQUEST_ALL:
      {
      	// Continues the checkPermission chain first, so the phone-state prompt may already be
      	// requested when Unity receives this reply; the reply is "YES_STORAGE" or "NO" whichever
      	// permission this result was for.
      	checkPermission();

        // An empty grantResults (a cancelled request) leaves bPermission false and is reported as
        // denied. The same applies to every case below.
        for (int i : grantResults)
        {
            if (i != PackageManager.PERMISSION_GRANTED)
            {
                bPermission = false;
                break;
            }
            bPermission = true;
        }
        if (bPermission)
        	UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionAll", "YES_STORAGE");
        else
        	UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionAll", "NO");
        break;
      }
  		case MY_PERMISSION_REQUEST_MOVIE:
      {
        for (int i : grantResults)
        {
            if (i != PackageManager.PERMISSION_GRANTED)
            {
                bPermission = false;
                break;
            }
            bPermission = true;
        }
        if (bPermission)
        	UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionMovie", "YES_STORAGE");
        else
        	UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionMovie", "NO");
        break;
      }
      case MY_PERMISSION_REQUEST_ACCOUNT:
      {
        for (int i : grantResults)
        {
            if (i != PackageManager.PERMISSION_GRANTED)
            {
                bPermission = false;
                break;
            }
            bPermission = true;
        }
        if (bPermission)
        	UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionAccount", "YES");
        else
        	UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionAccount", "NO");
        break;
      }
      case MY_PERMISSION_REQUEST_CLOUD:
      {
          for (int i : grantResults)
          {
              if (i != PackageManager.PERMISSION_GRANTED)
              {
                  bPermission = false;
                  break;
              }
              bPermission = true;
          }
          // On a grant, Unity receives the signed-in account name from Games.getCurrentAccountName
          // instead of a YES flag.
          if (bPermission)
          {
              UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionCloud", Games.getCurrentAccountName(mGoogleApiClient));
          }
          else
          {
              UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionCloud", "NO");
          }
          break;
      }
  		case MY_PERMISSION_REQUEST_STORAGE:
      {
        for (int i : grantResults)
        {
            if (i != PackageManager.PERMISSION_GRANTED)
            {
                bPermission = false;
                break;
            }
            bPermission = true;
        }
        if (bPermission)
        	UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionStorage", "YES_STORAGE");
        else
        {
        	// A denial raises the counter that IsPermissionStorage reads, which turns its later
        	// answer from "NO" into "NO_RATIONALE" once no rationale is wanted.
        	UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionStorage","NO");
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        	int iNotifyCount = prefs.getInt("onCheckPermissionStorage", 0);
        	iNotifyCount = iNotifyCount + 1;
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putInt("onCheckPermissionStorage", iNotifyCount);
        	editor.commit();
        }
        break;
      }
    }
  }

	/**
	 * Stores inText under SetFX, replacing any earlier value in a single synchronous commit;
	 * IsSoundOn then treats any value containing "true" as enabled.
	 */
	public void requestSetFX(String inText)
	{
		SharedPreferences pref   = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();

		String oldFX = pref.getString(SetFX, null);

		if (oldFX != null)
			editor.remove(SetFX);

		editor.putString(SetFX, inText);
		editor.commit();
	}

	/**
	 * Defaults to "true" when nothing is stored, so sound is on until requestSetFX says otherwise;
	 * the test is a substring match, so "true" gives on and "false" gives off.
	 */
	boolean IsSoundOn()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String FXon = pref.getString(SetFX, "true");

		return FXon.contains("true");
	}

	/**
	 * Returns early when sound is off. Otherwise it loads the bell asset into a new SoundPool of
	 * up to five streams and plays it from the load-complete listener, since a sample cannot play
	 * until its loading finishes.
	 */
	void LogoSound()
	{
		if (!IsSoundOn())
			return;

		SoundPool sound = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

		try {
			AssetFileDescriptor descriptor = getAssets().openFd("fenrotor_bell.wav");
			// load returns a sample id at once and loads in the background; playback waits for the
			// listener below.
			sound.load(descriptor, 1);
			descriptor.close();
		}
		catch (IOException e) { e.printStackTrace();}

		// When loading completes, the listener plays the sample once: priority 1, loop 0 for a
		// single play, and rate 1.0 for normal speed.
		sound.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) { soundPool.play(sampleId, 100f, 100f, 1, 0, 1.0f); }
		});
	}
  	  	
  public void requestDefaultLanguage()
  {
    // Sends the language code of the current configuration locale, such as "en" or "ko".
    UnityPlayer.UnitySendMessage("AndroidManager", "onDefaultLanguage", getResources().getConfiguration().locale.getLanguage()); 
  }

  /**
   * Checks mobile, Wi-Fi and WiMAX in that order and reports the first connected one, or
   * "TYPE_NONE"; with mobile and Wi-Fi both up, the answer is "TYPE_MOBILE". A null NetworkInfo,
   * as for a type the device lacks, counts as not connected.
   */
  public void requestCheckNetworkState(String strSuffix)
  {
  	ConnectivityManager connectivity = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
  	android.net.NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
  	android.net.NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
  	android.net.NetworkInfo wimax = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

  	String strState = "TYPE_NONE";  	  	
    if (mobile != null && mobile.isConnected())
    	strState = "TYPE_MOBILE";
    else if (wifi != null && wifi.isConnected())
    	strState = "TYPE_WIFI";
    else if (wimax != null && wimax.isConnected())
    	strState = "TYPE_WIMAX";
    
    // The Unity method name carries the suffix, e.g. strSuffix "Login" calls
    // onCheckNetworkStateLogin.
    UnityPlayer.UnitySendMessage("AndroidManager", "onCheckNetworkState" + strSuffix, strState); 
  }
  
  /**
   * Synchronous form of requestCheckNetworkState: returns true when any of the three types is
   * connected, instead of sending a message to Unity.
   */
  public boolean requestDirectCheckNetworkState()
  {
  	boolean bNetworkState = false;
  	ConnectivityManager connectivity = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
  	android.net.NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
  	android.net.NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
  	android.net.NetworkInfo wimax = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
  	
    if (mobile != null && mobile.isConnected())
    	bNetworkState = true;
    else if (wifi != null && wifi.isConnected())
    	bNetworkState = true;
    else if (wimax != null && wimax.isConnected())
    	bNetworkState = true;
    
    return bNetworkState;
  }
  
  /**
   * True only when the Wi-Fi network is connected; mobile data alone gives false.
   */
  public boolean requestDirectCheckNetworkWifiState()
  {
  	boolean bNetworkState = false;
  	ConnectivityManager connectivity = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
  	android.net.NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    if (wifi != null && wifi.isConnected())
    	bNetworkState = true;
    return bNetworkState;
  }
  
  
  /**
   * Created by InitBilling and disposed and set to null in onDestroy; each billing listener checks
   * it for null first, so callbacks that arrive after disposal do nothing.
   */
  IabHelper mHelper;	  

  /**
   * strSkuList holds every SKU to query and strSkuLists the non-consumable subset, both separated
   * by "|", which is escaped because split takes a regex. Example: strSkuList "gem10|gem50|vip"
   * with strSkuLists "vip" queues three SKUs and marks "vip" as never consumed. An empty
   * strSkuLists still adds one empty entry, since split returns the whole input when no separator
   * occurs.
   */
  public void InitBilling(String strPubKey, String strSkuList, String strSkuLists)
  {
    // Only the non-consumable list is cleared here; the query queue is not.
    m_lstNoneConsumeSkus.clear();
    String[] vstrSkuList2 = strSkuLists.split("\\|");
    for (int i = 0; i < vstrSkuList2.length; i++)
        m_lstNoneConsumeSkus.add(vstrSkuList2[i]);
    mHelper = new IabHelper(this, strPubKey);

    String[] vstrSkuList = strSkuList.split("\\|");
    for (int i = 0; i < vstrSkuList.length; i++)
        m_lstTotalSkus.add(vstrSkuList[i]);

    mHelper.enableDebugLogging(true);

    // Setup is asynchronous; inventory paging begins only on success and while mHelper still
    // exists, and a failed setup sends nothing to Unity.
    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
    {
        public void onIabSetupFinished(com.fenrotor.billing.IabResult result)
        {
            if (!result.isSuccess()) {
                return;
            }

            if (mHelper == null)
                return;
            queryInventoryAsync();
        }
    });
  }

  ArrayList<String> m_lstTotalSkus = new ArrayList<String>();
  /**
   * Takes up to ten SKUs from the front of m_lstTotalSkus and queries them; mGotInventoryListener
   * calls back here after each page, so the queue drains ten at a time until it is empty. Example:
   * 23 SKUs give pages of 10, 10 and 3, and Unity receives three InitializeCallback messages. With
   * an empty queue nothing is queried.
   */
  void queryInventoryAsync()
  {
    // 10개씩 나눠서 조회
    if (m_lstTotalSkus.size() > 0) {
        ArrayList<String> moreSkus = new ArrayList<String>();

        while (m_lstTotalSkus.size() > 0 && moreSkus.size() < 10) {
            moreSkus.add(m_lstTotalSkus.get(0));
            m_lstTotalSkus.remove(0);
        }

        // true asks for SKU details along with purchases, for the SKUs in this page only.
        mHelper.queryInventoryAsync(true,
                moreSkus,
                mGotInventoryListener);
    }
  }

  IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
  {
    // Each successful page replaces mlstPurchases and m_strAllSkuDetails with what that page's
    // Inventory returns, sends the details to Unity and asks for the next page.
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

        if (mHelper == null)
            return;

        // A failed page ends paging with no message to Unity and leaves the remaining SKUs queued.
        if (result.isFailure()) {
            return;
        }

        mlstPurchases = inventory.getAllPurchases();
        m_strAllSkuDetails = inventory.getAllSkuDetails();
        UnityPlayer.UnitySendMessage("BillingManager", "InitializeCallback", m_strAllSkuDetails);
        queryInventoryAsync();
    }
  };

  IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
  {
    // Decides how a finished purchase reaches Unity: a non-consumable SKU is reported at once as
    // the purchase text, "|", and its signature, while any other SKU is consumed first and
    // reported by mConsumeFinishedListener. Failures and payload mismatches report "failed".
    public void onIabPurchaseFinished(IabResult result, com.fenrotor.billing.Purchase purchase)
    {

        if (mHelper == null)
            return;

        if (result.getResponse() == 7) // 이미 보유한 아이템
        {
            // The pending-purchase check runs with no SKUs to skip, so the owned item is consumed
            // or reported through that path.
            doCheckPurchase(""); // 보류중인 트랜재션재확인작업
            return;
        }
        else if (result.isFailure()) {
            UnityPlayer.UnitySendMessage("BillingManager", "PurchaseCallback_Google", "failed");
            setWaitScreen(false);
            return;
        }
        else if (!verifyDeveloperPayload(purchase))
        {
            UnityPlayer.UnitySendMessage("BillingManager", "PurchaseCallback_Google", "failed");
            setWaitScreen(false);
            return;
        }

        boolean bNoneConsume = false;
        // Linear scan by exact SKU string match.
        for (String sku : m_lstNoneConsumeSkus)
        {
            if (purchase.getSku().equals(sku))
            {
                bNoneConsume = true;
                break;
            }
        }
        if (bNoneConsume)
        {
            UnityPlayer.UnitySendMessage("BillingManager", "PurchaseCallback_Google", purchase.toString() + "|" + purchase.getSignature());
        }
        else
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
    }
  };

  IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
  {
    // Drops the consumed purchase from the cached list (List.remove(Object), so matched by equals)
    // and reports either the purchase text with its signature or "failed". doCheckPurchase relies
    // on this listener to report the consumables it consumes.
    public void onConsumeFinished(com.fenrotor.billing.Purchase purchase, IabResult result)
    {
        if (mHelper == null)
            return;

        if (mlstPurchases != null && mlstPurchases.size() > 0)
            mlstPurchases.remove(purchase);

        if (result.isSuccess())
        {
            saveData();
            UnityPlayer.UnitySendMessage("BillingManager", "PurchaseCallback_Google", purchase.toString() + "|" + purchase.getSignature());
        }
        else
        {
            UnityPlayer.UnitySendMessage("BillingManager", "PurchaseCallback_Google", "failed");
        }
        updateUi();
        setWaitScreen(false);
    }
  };

  void saveData()
  {
  }

  void updateUi()
  {
  }

  void setWaitScreen(boolean set)
  {
  }

  /** Verifies the developer payload of a purchase. */
  boolean verifyDeveloperPayload(com.fenrotor.billing.Purchase p)
  {
    // Accepts a purchase only when its payload equals TID, the gameInfo of the latest doPurchase
    // on this activity; before any doPurchase TID is null, and equals then returns false.
    String payload = p.getDeveloperPayload();
    if (payload.equals(TID))
        return true;
    else
        return false;
  }

  void complain(String message)
  {
      alert(message);
  }

  /**
   * Shows a dialog with a single OK button whose null listener just closes it.
   */
  void alert(String message)
  {
    android.app.AlertDialog.Builder bld = new android.app.AlertDialog.Builder(this);
    bld.setMessage(message);
    bld.setNeutralButton("OK", null);
    bld.create().show();
  }

  private String TID;
  /**
   * gameInfo is kept in TID for verifyDeveloperPayload and also sent as the developer payload.
   * transID becomes the request code under which onActivityResult hands the purchase screen's
   * result to mHelper.handleActivityResult. InitBilling must have run first, because mHelper is
   * used directly.
   */
  public void doPurchase(int transID, String sku, String gameInfo)
  {
    TID = gameInfo;
    mHelper.launchPurchaseFlow(this, sku, transID, mPurchaseFinishedListener, gameInfo);
  }

  // 보류중인 구매 처리
  public void doCheckPurchase(final String unlockSkus)
  {
      // Refreshes mlstPurchases with a blocking inventory query on the calling thread, without SKU
      // details; on IabException the previous list is kept.
      try {
          Inventory inv = mHelper.queryInventory(false, null);
          if (inv != null)
              mlstPurchases = inv.getAllPurchases();
      } catch (com.fenrotor.billing.IabException e) {
          e.printStackTrace();
      }

      // unlockSkus is a "|"-separated list of non-consumable SKUs to skip; an empty string skips
      // none.
      final ArrayList<String> unlockSkuList = new ArrayList<String>();
      if (unlockSkus.length() != 0)
      {
          String[] unlockSku = unlockSkus.split("\\|");
          for (int i = 0; i < unlockSku.length; i++)
          {
              unlockSkuList.add(unlockSku[i]);
          }
      }

      // The scan is posted to the main looper with no delay, so it runs on the UI thread after the
      // current message, even when this method is called from another thread.
      Handler handler = new Handler(Looper.getMainLooper());
      handler.postDelayed(new Runnable()
      {
          public void run()
          {
              // Handles at most one purchase per call. Null entries and non-consumables named in
              // unlockSkus are skipped; the first other non-consumable is reported to Unity, and
              // the first consumable is consumed with its result reported by
              // mConsumeFinishedListener, either of which leaves the labelled block. "empty" is
              // sent only when the loop ends without handling anything. Example: with purchases
              // [vip listed in unlockSkus, gem10], vip is skipped and gem10 is consumed.
              Label1:
              {
                  boolean bHaveGoogle = false;
                  if (mlstPurchases != null && mlstPurchases.size() > 0)
                  {
                      for (com.fenrotor.billing.Purchase p : mlstPurchases)
                      {
                          if (p == null)
                              continue;
                          boolean bNoneConsume = false;
                          for (String sku : m_lstNoneConsumeSkus)
                          {
                              if (p.getSku().equals(sku))
                              {
                                  bNoneConsume = true;
                                  break;
                              }
                          }
                          if (bNoneConsume)
                          {
                              boolean bNoneCheck = false;
                              for (String sku : unlockSkuList)
                              {
                                  if (p.getSku().equals(sku))
                                  {
                                      bNoneCheck = true;
                                      break;
                                  }
                              }
                              if (bNoneCheck)
                                  continue;
                              UnityPlayer.UnitySendMessage("BillingManager", "PurchaseCallback_Google", p.toString() + "|" + p.getSignature());
                              break Label1;
                          }
                          else
                              mHelper.consumeAsync(p, mConsumeFinishedListener);
                          break Label1;
                      }
                  }
                  bHaveGoogle = false;

                  if (!bHaveGoogle)
                      UnityPlayer.UnitySendMessage("BillingManager", "PurchaseCallback_Google", "empty");
              }
          }
      }, 0);
  }

  public void requestCheckLVL(String key)
  {
  	// key is the licensing public key given to LicenseChecker, and the result goes to
  	// MyLicenseCheckerCallback. The policy's cached response is encoded with SALT, the package
  	// name and this device's ANDROID_ID, which ties the cache to this app on this device.
  	mLicenseCheckerCallback = new MyLicenseCheckerCallback();
    final String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    
    mChecker = new LicenseChecker(
         this,
         new ServerManagedPolicy(this, new AESObfuscator(SALT,
                getPackageName(), androidId)), key);    
    
    mChecker.checkAccess(mLicenseCheckerCallback);
  }
  
  public void requestCheckVersion()
  {
  	// Sends "package|versionName|versionCode|country|apkSize|androidId" to onCheckVersion, where
  	// apkSize is the byte length of the installed APK at publicSourceDir. A NameNotFoundException
  	// is swallowed, and Unity then gets no reply.
  	PackageInfo pinfo;
    try 
    {
    	pinfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
    	File f = new File(pinfo.applicationInfo.publicSourceDir);
    	final String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
      UnityPlayer.UnitySendMessage("AndroidManager", "onCheckVersion", pinfo.packageName + "|" + pinfo.versionName +"|" + pinfo.versionCode + "|" + getResources().getConfiguration().locale.getCountry() + "|" + f.length() + "|" + android_id);
    } 
    catch (PackageManager.NameNotFoundException e)
    {
    	
    }
  }
  
  public void requestCheckSign()
  {
    // Sends one onCheckSign message per signing certificate: the SHA-1 digest of the certificate
    // bytes ("SHA" is the standard alias), Base64-encoded with DEFAULT flags, which end the text
    // with a newline. Either checked exception is swallowed, and nothing is sent.
    try
    {
    	PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
      for (Signature signature : packageInfo.signatures)
      {
      	MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(signature.toByteArray());      
        final String key = Base64.encodeToString(md.digest(), Base64.DEFAULT);
        UnityPlayer.UnitySendMessage("AndroidManager", "onCheckSign", key);
      }
    }
    catch (PackageManager.NameNotFoundException e) {}
    catch (NoSuchAlgorithmException e) {}    
  }

  public void requestLinkEvent(String inSubject, String inTitle, String inText, String inBox)
  {
  	// Opens a chooser for sharing plain text; inBox becomes the chooser title, and the subject,
  	// title and text travel as extras.
  	Intent inte = new Intent(Intent.ACTION_SEND);
  	inte.setType("text/plain");
  	inte.putExtra(Intent.EXTRA_SUBJECT, inSubject);
  	inte.putExtra(Intent.EXTRA_TITLE, inTitle);
  	inte.putExtra(Intent.EXTRA_TEXT, inText);
  	inte.addCategory(Intent.CATEGORY_DEFAULT);
  	
  	inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_GRANT_READ_URI_PERMISSION);
  	startActivity(Intent.createChooser(inte, inBox));
  }  
  
  public String getLinkEventParentUID()
  {  	
  	// Returns the string stored under LINK_EVENT_PARENT_UID in the default preferences, or "" when
  	// none is stored.
  	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
  	return prefs.getString("LINK_EVENT_PARENT_UID", "");
  }

  public void requestShare(String inSubject, String inTitle, String inText, String inImage, String inBox)
  {  	
  	// Only the file-name part of inImage is used, e.g. "/a/b/shot.png" becomes "shot.png". The
  	// file is then looked up in internal files, internal cache, the external storage root,
  	// external files and external cache, in that order, moving on while length() is 0, which is
  	// also what length() returns for a missing file. If none has content, the external-cache path
  	// is shared anyway.
  	String filename = inImage.substring(inImage.lastIndexOf('/') + 1, inImage.length());  	
  	
  	File file = new File(getApplicationContext().getFilesDir(), filename);
  	if (file.length() == 0) file = new File(getApplicationContext().getCacheDir(), filename);
  	if (file.length() == 0) file = new File(Environment.getExternalStorageDirectory(), filename);
  	if (file.length() == 0) file = new File(getApplicationContext().getExternalFilesDir(null), filename);
  	if (file.length() == 0) file = new File(getApplicationContext().getExternalCacheDir(), filename);
  	
  	// The authority is the package name, so the app's FileProvider must be declared with that
  	// authority and cover the chosen directory; otherwise getUriForFile throws
  	// IllegalArgumentException.
  	Uri uri = FileProvider.getUriForFile(this, this.getPackageName(), file);
  	
  	Intent inte = new Intent(Intent.ACTION_SEND);
  	inte.setType("image/png");
  	inte.putExtra(Intent.EXTRA_SUBJECT, inSubject);
  	inte.putExtra(Intent.EXTRA_TITLE, inTitle);
  	inte.putExtra(Intent.EXTRA_TEXT, inText);
  	inte.putExtra(Intent.EXTRA_STREAM, uri);
  	
  	// extra 설정 끝
  	inte.addCategory(Intent.CATEGORY_DEFAULT);  	
  	inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_GRANT_READ_URI_PERMISSION);
  	startActivity(Intent.createChooser(inte, inBox));
  }
  
  public void requestScreenShot(String inSubject, String inTitle, String inText, String inImage, String inPackage)
  {
  	// Finds the image the same way as requestShare but sends it straight to the first activity
  	// whose package name contains inPackage, with no chooser. It then reports inPackage followed
  	// by "Success" or "Fail"; e.g. inPackage "chat" yields "chatSuccess" when a matching app
  	// accepts image/png sends.
  	String filename = inImage.substring(inImage.lastIndexOf('/') + 1, inImage.length());  	
    
  	File file = new File(getApplicationContext().getFilesDir(), filename);
  	if (file.length() == 0) file = new File(getApplicationContext().getCacheDir(), filename);
  	if (file.length() == 0) file = new File(Environment.getExternalStorageDirectory(), filename);
  	if (file.length() == 0) file = new File(getApplicationContext().getExternalFilesDir(null), filename);
  	if (file.length() == 0) file = new File(getApplicationContext().getExternalCacheDir(), filename);
    
  	Uri uri = FileProvider.getUriForFile(this, this.getPackageName(), file);
   	   	
    Intent inte = new Intent(Intent.ACTION_SEND);
    inte.setType("image/png");
    inte.putExtra(Intent.EXTRA_SUBJECT, inSubject);
    inte.putExtra(Intent.EXTRA_TITLE, inTitle);
    inte.putExtra(Intent.EXTRA_TEXT, inText);
    inte.putExtra(Intent.EXTRA_STREAM, uri);
    
    boolean isValid = false;    
    // Only the read-URI grant is set while querying; at a match the flags are replaced with the
    // new-task set.
    inte.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);    
    PackageManager pm = getApplicationContext().getPackageManager();
    // Lists activities that accept ACTION_SEND of image/png; because the test is a substring
    // match, any package whose name contains inPackage qualifies.
    List<ResolveInfo> activities = pm.queryIntentActivities(inte, 0);
    for (ResolveInfo activity : activities)
    {
    	String packname = activity.activityInfo.applicationInfo.packageName;
    	if (packname.contains(inPackage))
    	{
    		ActivityInfo actInfo = activity.activityInfo;
    		ComponentName target = new ComponentName(actInfo.applicationInfo.packageName, actInfo.name);
    		
    		inte.addCategory(Intent.CATEGORY_LAUNCHER);
    		inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    		inte.setComponent(target);
    		startActivity(inte);    		
    		isValid = true;
    		break;
    	}
    }

    if (isValid) // 채팅앱
    	UnityPlayer.UnitySendMessage("AndroidManager", "onRequestScreenShot", inPackage + "Success");
    else
    	UnityPlayer.UnitySendMessage("AndroidManager", "onRequestScreenShot", inPackage + "Fail");
  }
  
  public void requestLaunchForPackage(String inPackage, String inRun)
  {
	  // Reports "package|inRun|none" when the package has no launch intent, and otherwise
	  // "package|inRun|valid", launching the app only when inRun is exactly "Run". setFlags(0)
	  // clears whatever flags the returned intent carries, which is the difference from
	  // requestLaunchForPackageAdd.
	  PackageManager manager = getPackageManager();
	  Intent launchIntent = manager.getLaunchIntentForPackage(inPackage);
	  if (launchIntent == null)
	  	UnityPlayer.UnitySendMessage("AndroidManager", "onLaunchForPackage", inPackage + "|" + inRun + "|" + "none");
	  else
	  {
	  	UnityPlayer.UnitySendMessage("AndroidManager", "onLaunchForPackage", inPackage + "|" + inRun + "|" + "valid");
	  	if (inRun.equals("Run"))
	  	{
	  		launchIntent.setFlags(0);
	  		startActivity(launchIntent);
	  	}
	  }
  }
  
  public void requestLaunchForPackageAdd(String inPackage, String inRun)
  {
	  // Sends the same replies as requestLaunchForPackage, to the same onLaunchForPackage
	  // callback, but launches with the intent's flags as returned.
	  PackageManager manager = getPackageManager();
	  Intent launchIntent = manager.getLaunchIntentForPackage(inPackage);
	  if (launchIntent == null)
	  	UnityPlayer.UnitySendMessage("AndroidManager", "onLaunchForPackage", inPackage + "|" + inRun + "|" + "none");
	  else
	  {
	  	UnityPlayer.UnitySendMessage("AndroidManager", "onLaunchForPackage", inPackage + "|" + inRun + "|" + "valid");
	  	if (inRun.equals("Run"))			
	  		startActivity(launchIntent);
	  }  	
  }
  
  public void requestCheckRuntimeMode()
  {
  	// Sends "sdk|vm", where vm is the java.vm.version system property of the runtime the app runs
  	// on.
  	int sdk = Build.VERSION.SDK_INT;
  	String vm = System.getProperty("java.vm.version");
  	
  	UnityPlayer.UnitySendMessage("AndroidManager", "onCheckRuntimeMode",  sdk + "|" + vm);
  }

	@Override
	protected void onDestroy()
	{
		// Stops the time-check thread through its flag and disposes the billing helper; setting
		// mHelper to null makes any billing callback still pending return early.
		super.onDestroy();

		if (m_CheckTimeThread != null)
			m_CheckTimeThread.Enable(false);

		if (mHelper != null)
		{
			mHelper.dispose();
			mHelper = null;
		}
	}

  public void requestAd()
  {
  	// Each ad request passes the application context to a static AlarmManagerService method.
  	AlarmManagerService.RequestAd(this.getApplicationContext());
  }

	public void requestAd2()
  {
  	AlarmManagerService.RequestAd2(this.getApplicationContext());
  }

	public void requestAd3()
  {
  	AlarmManagerService.RequestAd3(this.getApplicationContext());
  }

	public void requestAlarm(String title, String message, long delay, int id)
  {
  	// The receiver is created on first use and reused; delay and id go straight to
  	// setOnetimeTimer, and passing the same id to requestAlarmCancel cancels this alarm.
  	Context context = this.getApplicationContext();
  	if (mAlarmReceiver == null)
  		mAlarmReceiver = new AlarmManagerBroadcastReceiver();
    mAlarmReceiver.setOnetimeTimer(context, title, message, delay, id);
  }
  
  public void requestAlarmCancel(int id)
  {
  	Context context = this.getApplicationContext();
  	if (mAlarmReceiver == null)
  		mAlarmReceiver = new AlarmManagerBroadcastReceiver();
  	mAlarmReceiver.CancelAlarm(context, id);
  }
    
  public void requestVibrate(long milliseconds)
  {
  	// Vibrates only in normal or vibrate ringer mode; silent mode, or any other mode value, leaves
  	// isRingerOk false.
  	boolean isRingerOk = false;
  	AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);  		  
  	switch (am.getRingerMode()) 
    {
	    case AudioManager.RINGER_MODE_SILENT:
	      break;
	    case AudioManager.RINGER_MODE_VIBRATE:
	    case AudioManager.RINGER_MODE_NORMAL:	
	    	isRingerOk = true;
	      break;
  	}
  	if (isRingerOk)
  	{
  		Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);	  		
  		v.vibrate(milliseconds);
  	}
  }

  void InitTelephonyManager()
  {
  }

  void InitEarPhoneManager()
  {
  }

  void InitRingerManager()
  {
  }

  // 웹뷰와 진행바 생성
  private void InitWebView()
  {
    // Builds a full-screen FrameLayout over the game content that holds the WebView and a 5-pixel
    // horizontal progress bar; the WebView stays hidden until updateWebView makes it visible.
    mWebView = new WebView(this);
    FrameLayout layout = new FrameLayout(this);
    addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    layout.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                          ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));

    WebSettings settings = mWebView.getSettings();
    settings.setSupportZoom(false);
    settings.setJavaScriptEnabled(true);
    // An empty WebViewClient makes the WebView load the pages it navigates to itself instead of
    // handing them to another app.
    mWebView.setWebViewClient(new WebViewClient() {});

    mProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    layout.addView(mProgress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5));
    mProgress.setMax(100);
    mProgress.setVisibility(View.GONE);
    mWebView.setWebChromeClient(new WebChromeClient() {
	// Shows the bar while progress is below 100 and hides it once the page reports 100.
	@Override public void onProgressChanged(WebView view, int progress) {
	  if (progress < 100) {
	    mProgress.setVisibility(View.VISIBLE);
	    mProgress.setProgress(progress);
	  } else {
	    mProgress.setVisibility(View.GONE);
	  }
	}
      });

    mJSInterface = new JSInterface();
    // Exposed to page scripts as window.UnityInterface; only methods annotated with
    // JavascriptInterface, here pushMessage, can be called from the page.
    mWebView.addJavascriptInterface(mJSInterface, "UnityInterface");
    mWebView.setVisibility(View.GONE);
  }

// JAVA GoogleApiClient

	private int REQUEST_CODE_GOOGLE_SIGN_IN_REQUIRED = 173177;
	/**
	 * Request codes for the achievements and leaderboards screens, after the sign-in resolution
	 * code above; onActivityResult tells the three apart by these values.
	 */
	private int REQUEST_CODE_GOOGLE_SIGN_ACHIEVEMENT 	= 173178;
	private int REQUEST_CODE_GOOGLE_SIGN_LEADERBOARD 	= 173179;

	GoogleApiClient mGoogleApiClient;

	/**
	 * True while a sign-in resolution activity is running, so onConnectionFailed reports "failed"
	 * instead of starting a second one; onActivityResult, SetGoogleApiClientLogin or a failed
	 * start clears it.
	 */
	boolean mResolvingConnectionFailure = false;
	boolean mAutoStartSignInFlow        = true;

	// 로그인 요청 시도 종료 유도
	boolean mSignInClickedForPlayGames = false;  // true - user request login

	/**
	 * The snapshot chosen during conflict resolution, kept across the asynchronous resolveConflict
	 * steps. retryCount counts processSnapshotOpenResult calls since a conflict was first seen,
	 * and with MAX_SNAPSHOT_RESOLVE_RETRIES at 2 only the first call of a chain resolves through
	 * the retry branch; a conflict on the second call goes to the fallback branch.
	 */
	Snapshot mResolvedSnapshot = null;
	// 시도 횟수 카운트
	int retryCount = 0;
	// 재시도 제한
	private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 2;

	// GoogleApiClient 연결 여부 확인
	boolean IsConnectedGoogleApiClient()
	{
		// True only when the client has been built and is currently connected.
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected())
			return true;

		return false;
	}
	// GoogleApiClient connect(로그인)
	void SetGoogleApiClientLogin()
	{
		// Clears the resolving flag so a failure on this attempt can start a new resolution;
		// connect is skipped when already connected, and then no login result is sent.
		mResolvingConnectionFailure = false;
		if (!mGoogleApiClient.isConnected())
			mGoogleApiClient.connect();
	}
	// GoogleApiClient disconnect(로그아웃)
	void SetGoogleApiClientLogout()
	{
		// signOut errors are ignored so that disconnect still runs; nothing happens when not
		// connected.
		if (mGoogleApiClient.isConnected())
		{
			try {
				Games.signOut(mGoogleApiClient);
			}
			catch(Exception e) {

			}
			mGoogleApiClient.disconnect();
		}
	}
	// 업적
	void SetGoogleApiClientAchievements(String achievements)
	{
		// This unlock, like the score submission below, is dropped without notice while
		// disconnected.
		if (mGoogleApiClient.isConnected())
			Games.Achievements.unlock(mGoogleApiClient, achievements);
	}
	// 리더보드
	void SetGoogleApiClientLeaderboards(String leaderboards, long score)
	{
		if (mGoogleApiClient.isConnected())
			Games.Leaderboards.submitScore(mGoogleApiClient, leaderboards, score);
	}
	// 업적리스트
	void SetGoogleApiClientShowAchievements()
	{
		// Any result from this screen comes back to onActivityResult, where only code 10001 is
		// acted on.
		if (mGoogleApiClient.isConnected())
        	this.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), REQUEST_CODE_GOOGLE_SIGN_ACHIEVEMENT);
	}
	// 리더보드 리스트
	void SetGoogleApiClientShowLeaderboards()
	{
		if (mGoogleApiClient.isConnected())
			this.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), REQUEST_CODE_GOOGLE_SIGN_LEADERBOARD);
	}
	// 팦업 오류 메시지 alignment
	void SetGravityForPopups(int alignment)
	{
		if (mGoogleApiClient.isConnected())
			Games.setGravityForPopups(mGoogleApiClient, alignment);
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		// Sign-in resolution result: both flags are cleared and only RESULT_OK reconnects, so a
		// cancelled sign-in sends nothing to Unity.
		if(requestCode == REQUEST_CODE_GOOGLE_SIGN_IN_REQUIRED)
		{
			mSignInClickedForPlayGames = false;
			mResolvingConnectionFailure = false;
			if(responseCode == RESULT_OK)
				mGoogleApiClient.connect();
		}
		else if(requestCode == REQUEST_CODE_GOOGLE_SIGN_ACHIEVEMENT || requestCode == REQUEST_CODE_GOOGLE_SIGN_LEADERBOARD)
		{
			// responseCode 10001 from the achievements or leaderboards screen is passed to Unity
			// as text and followed by a logout.
			if(responseCode == 10001)
			{
				UnityPlayer.UnitySendMessage("AndroidManager", "ResultSetGoogleApiClientLogout", Integer.toString(responseCode));
				SetGoogleApiClientLogout();
			}
		}
		// Billing
		else if (mHelper != null && !mHelper.handleActivityResult(requestCode, responseCode, intent))
		{
			// Reached only when mHelper exists and does not claim the request code; with mHelper
			// null the result is not passed to the base class either.
			super.onActivityResult(requestCode, responseCode, intent);
		}
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		// Reports "|" plus the player id, or "failed" when no current player is available.
		com.google.android.gms.games.Player playerClient = Games.Players.getCurrentPlayer(mGoogleApiClient);
		String strPlayerId = "";
		if (playerClient != null)
		{
			strPlayerId = playerClient.getPlayerId();
			UnityPlayer.UnitySendMessage("AndroidManager", "ResultSetGoogleApiClientLogin", "|" + strPlayerId);
		}
		else
		{
			UnityPlayer.UnitySendMessage("AndroidManager", "ResultSetGoogleApiClientLogin", "failed");
		}
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		// Reconnects at once, whatever the suspension cause.
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		// A failure while a resolution is already showing is reported as failed without starting
		// another one.
		if (mResolvingConnectionFailure)
		{
			// already resolving
			UnityPlayer.UnitySendMessage("AndroidManager", "ResultSetGoogleApiClientLogin", "failed");
			return;
		}

		if (connectionResult.hasResolution())
		{
			try
			{
				// Launches the sign-in or repair activity, whose result comes back to
				// onActivityResult under REQUEST_CODE_GOOGLE_SIGN_IN_REQUIRED; the flag is set
				// after the call, so it stays false if the start throws.
				connectionResult.startResolutionForResult(MainActivity.this, REQUEST_CODE_GOOGLE_SIGN_IN_REQUIRED);
				mResolvingConnectionFailure = true;
			}
			catch (IntentSender.SendIntentException e)
			{
				// The intent was canceled before it was sent. Return to the default
				// state and attempt to connect to get an updated ConnectionResult.
				e.printStackTrace();
				mGoogleApiClient.connect();
				mResolvingConnectionFailure = false;
			}
		}
		else
		{
			// A failure with no resolution ends the attempt with "failed".
			mResolvingConnectionFailure = false;
			UnityPlayer.UnitySendMessage("AndroidManager", "ResultSetGoogleApiClientLogin", "failed");
		}
	}

	// Loads
	private void savedGamesLoad(final int iSlot)
	{
		// Snapshot names come from the slot, e.g. slot 2 opens "save2.lkt". The open is awaited on
		// the AsyncTask's background thread and the result is handled on the UI thread;
		// createIfNotFound is true, so a missing snapshot is created empty.
		final String snapshotName = "save" + iSlot + ".lkt";
		AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>()
		{
			@Override
			protected Snapshots.OpenSnapshotResult doInBackground(Void... params) {
				return Games.Snapshots.open(mGoogleApiClient, snapshotName, true).await();
			}
			protected void onPostExecute(Snapshots.OpenSnapshotResult result)
			{
				com.google.android.gms.common.api.Status status  = result.getStatus();
				int statusCode = status.getStatusCode();
				if (status.isSuccess())
				{
					Snapshot snapshotLoad = result.getSnapshot();
					byte[] data = new byte[0];

					try {
						// If the read fails, Unity gets a load failure, not an empty success.
						data = snapshotLoad.getSnapshotContents().readFully();
					} catch (IOException e) {
						UnityPlayer.UnitySendMessage("AndroidManager", "ResultSetGoogleApiClientLoadFailed", "");
						return;
					}

					// The bytes become a String in the platform default charset, matching getBytes
					// in savedGamesUpdate; an empty snapshot sends an empty string.
					UnityPlayer.UnitySendMessage("AndroidManager", "ResultSetGoogleApiClientLoadSuccess", new String(data));
				}
				else if (statusCode == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT)
				{
					// A conflict starts a new resolution chain with a fresh retry count, and
					// processSnapshotOpenResult sends the final reply.
					retryCount = 0;
					processSnapshotOpenResult(result, iSlot, true, "");
				}
				else
				{
					UnityPlayer.UnitySendMessage("AndroidManager", "ResultSetGoogleApiClientLoadFailed", "");
				}
			}
		};
		task.execute();
	}

	private void savedGamesUpdate(final int iSlot, final String strData)
	{
		// Opens the slot's snapshot, writes strData's bytes and commits with no metadata change,
		// all awaited on the background thread. A conflict is handed to processSnapshotOpenResult
		// from that thread, and the step returns true.
		final String snapshotName = "save" + iSlot + ".lkt";
		AsyncTask<Void, Void, Boolean> updateTask = new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params)
			{
				Snapshots.OpenSnapshotResult open = Games.Snapshots.open(mGoogleApiClient, snapshotName, true).await();

				com.google.android.gms.common.api.Status status  = open.getStatus();
				int statusCode = status.getStatusCode();
				if (status.isSuccess())
				{
					Snapshot snapshotSave =	open.getSnapshot();

					byte[] data = strData.getBytes();

					// writeBytes replaces the snapshot's contents with these bytes.
					snapshotSave.getSnapshotContents().writeBytes(data);

					SnapshotMetadataChange meta = SnapshotMetadataChange.EMPTY_CHANGE;
					Snapshots.CommitSnapshotResult commit = Games.Snapshots.commitAndClose(mGoogleApiClient, snapshotSave, meta).await();

					com.google.android.gms.common.api.Status saveStatus = commit.getStatus();
					if (!saveStatus.isSuccess())
						return false;
					return true;
				}
				else if (statusCode == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT)
				{
					retryCount = 0;
					processSnapshotOpenResult(open, iSlot, false, strData);
					return true;
				}
				return false;
			}
			protected void onPostExecute(Boolean success) {
				// While a conflict chain runs, m_bProcessResolve keeps this step silent and the
				// chain sends the reply. Otherwise a successful first write is followed by a
				// second open, write and commit of the same data, and only that second pass
				// reports the slot number or "failed"; a failed first pass reports "failed" at
				// once.
				if (!m_bProcessResolve)
				{
					if (success)
					{
						AsyncTask<Void, Void, Boolean> updateTask = new AsyncTask<Void, Void, Boolean>() {
							@Override
							protected Boolean doInBackground(Void... params) {
								Snapshots.OpenSnapshotResult open = Games.Snapshots.open(mGoogleApiClient, snapshotName, true).await();

								com.google.android.gms.common.api.Status status  = open.getStatus();
								int statusCode = status.getStatusCode();
								if (status.isSuccess()) {

									Snapshot snapshotSave =	open.getSnapshot();

									byte[] data = strData.getBytes();

									snapshotSave.getSnapshotContents().writeBytes(data);

									SnapshotMetadataChange meta = SnapshotMetadataChange.EMPTY_CHANGE;

									Snapshots.CommitSnapshotResult commit = Games.Snapshots.commitAndClose(mGoogleApiClient, snapshotSave, meta).await();

									com.google.android.gms.common.api.Status saveStatus = commit.getStatus();
									if (!saveStatus.isSuccess()) {
										return false;
									}
									return true;
								} else if (statusCode == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
									// A conflict on the second pass also goes to the resolution
									// chain, whose flag then silences this task's reply.
									retryCount = 0;
									processSnapshotOpenResult(open, iSlot, false, strData);
									return true;
								}
								return false;
							}

							@Override
							protected void onPreExecute() {
							}

							protected void onPostExecute(Boolean success) {
								if (!m_bProcessResolve) {
									if (success) {
										UnityPlayer.UnitySendMessage("AndroidManager", "ResultSetGoogleApiClientSave", String.valueOf(iSlot));
									} else {
										UnityPlayer.UnitySendMessage("AndroidManager", "ResultSetGoogleApiClientSave", "failed");
									}
								}
							}
						};

						updateTask.execute();
					}
					else
					{
						UnityPlayer.UnitySendMessage("AndroidManager", "ResultSetGoogleApiClientSave", "failed");
					}
				}
			}

			@Override
			protected void onPreExecute() {
			}
		};

		updateTask.execute();
	}

	boolean m_bProcessResolve = false;
	/**
	 * Drives one step of snapshot conflict handling and ends in a reload, a re-save or a failure.
	 * STATUS_OK and 4002 restart the original load or save from a fresh open; a conflict picks a
	 * winner and resolves it, up to the retry limit; any other status reports failure.
	 * m_bProcessResolve is set on entry and stays set while a resolveConflict from the retry
	 * branch is pending. It can run on the UI thread or, when called from savedGamesUpdate, on a
	 * background thread.
	 */
	void processSnapshotOpenResult(final Snapshots.OpenSnapshotResult result, final int iSlot, final boolean bSavedGamesLoad, final String strData)
	{
		retryCount++;
		m_bProcessResolve = true;

		int status = result.getStatus().getStatusCode();
		if (status == GamesStatusCodes.STATUS_OK)
		{
			if(bSavedGamesLoad)
			{
				// Snapshots updates success
				m_bProcessResolve = false;
				savedGamesLoad(iSlot);
			}
			else
			{
				// Snapshots updates success
				m_bProcessResolve = false;
				savedGamesUpdate(iSlot, strData);
			}
		}
		else if (status == 4002)
		{
			// 불러오기 또는 저장 재시도
			if(bSavedGamesLoad)
			{
				m_bProcessResolve = false;
				savedGamesLoad(iSlot);
			}
			else
			{
				m_bProcessResolve = false;
				savedGamesUpdate(iSlot, strData);
			}
		}
		else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT)
		{
			// Snapshots conflict resolve
			Snapshot snapshot = result.getSnapshot();
			Snapshot conflictingSnapshot = result.getConflictingSnapshot();

			// Resolve between conflicting snapshots
			mResolvedSnapshot = snapshot;

			// Resolve between conflicting - default resolver look for the newest change (by last modified timestamp),
			long snapshotTime = mResolvedSnapshot.getMetadata().getLastModifiedTimestamp();
			// The result's own snapshot is the default, and the conflicting one wins only if it
			// was modified later and has non-empty contents. Example: timestamps 1000 and 2000
			// with 512 bytes in the conflicting snapshot pick the conflicting one; with 0 bytes
			// the default stays. A read error also keeps the default.
			long conflictTime = conflictingSnapshot.getMetadata().getLastModifiedTimestamp();
			if (snapshotTime < conflictTime)
			{
				try
				{
					if (conflictingSnapshot.getSnapshotContents() != null)
					{
						int length = conflictingSnapshot.getSnapshotContents().readFully().length;
						if (length > 0)
							mResolvedSnapshot = conflictingSnapshot;
					}
				} catch (IOException e1) { e1.printStackTrace(); }
			}

			// On the first call of a chain, the conflict is resolved on a background thread and
			// the new result is fed back into this method, which counts as the next attempt.
			if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES)
			{
				AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task1 = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {
					@Override
					protected Snapshots.OpenSnapshotResult doInBackground(Void... params) {
						return Games.Snapshots.resolveConflict(mGoogleApiClient, result.getConflictId(), mResolvedSnapshot).await();
					}

					protected void onPostExecute(Snapshots.OpenSnapshotResult resultResolve) {
						processSnapshotOpenResult(resultResolve, iSlot, bSavedGamesLoad, strData);
					}
				};
				task1.execute();
			}
			else
			{
				// Limit reached: a load replies with the chosen snapshot's contents or, when they
				// are empty, resolves once more and leaves the decision to the next call; a save
				// restarts.
				m_bProcessResolve = false;
				// after MAX_SNAPSHOT_RESOLVE_RETRIES attempts
				if(bSavedGamesLoad)
				{
					byte[] data = new byte[0];
					try { data = mResolvedSnapshot.getSnapshotContents().readFully(); } catch (IOException e) { }

					// With empty contents the chain goes on: retryCount is already at the limit,
					// so another conflict comes back to this branch, while any other status ends
					// the chain.
					if (data.length == 0)
					{
						AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task1 = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {
							@Override
							protected Snapshots.OpenSnapshotResult doInBackground(Void... params) {
								return Games.Snapshots.resolveConflict(mGoogleApiClient, result.getConflictId(), mResolvedSnapshot).await();
							}
							protected void onPostExecute(Snapshots.OpenSnapshotResult resultResolve) {
								processSnapshotOpenResult(resultResolve, iSlot, bSavedGamesLoad, strData);
							}
						};
						task1.execute();
					}
					else
						UnityPlayer.UnitySendMessage("AndroidManager", "ResultSetGoogleApiClientLoadSuccess", new String(data));
				}
				else
				{
					// The save starts again on its own slot, with a fresh retry budget.
					savedGamesUpdate(iSlot, strData);
				}
			}
		}
		else
		{
			// Any other status ends the resolution: the flag is cleared and Unity hears the failure.
			m_bProcessResolve = false;
			if (bSavedGamesLoad)
				UnityPlayer.UnitySendMessage("AndroidManager", "ResultSetGoogleApiClientLoadFailed", "");
			else
				UnityPlayer.UnitySendMessage("AndroidManager", "ResultSetGoogleApiClientSave", "failed");
		}
	}

	/**
	 * A SynchronousQueue holds no elements: pushMessage's put blocks the page's JavaScript bridge
	 * thread until pollWebViewMessage takes the message, and poll returns null when no put is
	 * waiting.
	 */
	private class JSInterface
	{
		public SynchronousQueue<String> mMessageQueue;

		JSInterface()
		{
			mMessageQueue = new SynchronousQueue<String>();
		}

		@JavascriptInterface
		public void pushMessage(String msg)
		{
			try
			{
				// An interrupt while waiting drops the message without notice.
				mMessageQueue.put(msg);
			}
			catch (InterruptedException e) {}
		}
  }

  /**
   * Called from Unity with the full desired state, and each change to the WebView is posted to the
   * UI thread. A URL is loaded when one is given and either initialLoad is true or nothing has
   * been loaded yet: a first call with "page1" and initialLoad false loads it, but a later call
   * with "page2" and initialLoad false does not.
   */
  public void updateWebView(String lastRequestedUrl, boolean initialLoad, boolean visible,
			int leftMargin, int topMargin, int rightMargin, int bottomMargin)
  {
    if (lastRequestedUrl != null && (initialLoad || !mInitialLoad)) {
      runOnUiThread(new Runnable() {@Override public void run() {mWebView.loadUrl(lastRequestedUrl);}});
      mInitialLoad = true;
    }
    // Margins are copied into the fields at once, and the posted Runnable reads those fields when
    // it runs, so it applies the latest values even when several updates are posted.
    if (leftMargin != mLeftMargin || topMargin != mTopMargin || rightMargin != mRightMargin || bottomMargin != mBottomMargin) {
      mLeftMargin = leftMargin;
      mTopMargin = topMargin;
      mRightMargin = rightMargin;
      mBottomMargin = bottomMargin;
      runOnUiThread(new Runnable() {
	@Override public void run() {
	  FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
	                                                                 ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
	  params.setMargins(mLeftMargin, mTopMargin, mRightMargin, mBottomMargin);
	  mWebView.setLayoutParams(params);
	}
      });
    }
    // A visibility change is posted only when the requested state differs from the current one;
    // making the view visible also requests focus so the page can take input.
    if (visible != (mWebView.getVisibility() == View.VISIBLE)) {
      runOnUiThread(new Runnable() {
	@Override public void run() {
	  if (visible) {
	    mWebView.setVisibility(View.VISIBLE);
	    mWebView.requestFocus();
	  } else {
	    mWebView.setVisibility(View.GONE);
	  }
	}
      });
    }
  }

  /**
   * Does not block: returns the message of a JavaScript call currently waiting in pushMessage, or
   * null if there is none.
   */
  public String pollWebViewMessage() {return mJSInterface.mMessageQueue.poll();}

  // 배경을 투명하게
  public void makeTransparentWebViewBackground() {mWebView.setBackgroundColor(Color.TRANSPARENT);}

	/**
	 * Returns the names of running processes, each followed by "|", e.g. "a|b|" for two processes,
	 * or "" when there are none; on an exception it returns whatever was gathered before it.
	 */
	public String requestRunningApp()
	{

		String process = "";
    try
    {
        ActivityManager actMgr = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> l = actMgr.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : l)
        {
            process += info.processName + "|";
        }
    }
    catch (Exception e) {}
    return process;
	}

	public void requestCheckApp(String vstrProcess)
  {
    // vstrProcess is a "|"-separated list of name fragments. Each running process is matched by
    // substring first against these, skipping empty and "null" entries, then against
    // CDefine.app_list, stopping at the first match and taking the label of the installed app with
    // the same process name. Two fixed package names are then looked up directly, and the root
    // files are checked only when nothing else matched. Unity hears "process|label|language" only
    // when something was found; otherwise, or on any exception, nothing is sent.
    String label = "";
    String process = "";
    try
    {
        String[] vstr = vstrProcess.split("\\|");
        ActivityManager actMgr = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> l = actMgr.getRunningAppProcesses();

        boolean bChatFound = false;
        for (ActivityManager.RunningAppProcessInfo info : l)
        {
            if (vstr != null && vstr.length > 0)
            {
                for (String str : vstr)
                {
                    if (str == null || str.isEmpty() || str.equals("null"))
                        continue;
                    if (info.processName.contains(str))
                    {
                        bChatFound = true;

                        process = info.processName;		// 패키지 리스트
                        // GET_UNINSTALLED_PACKAGES also lists apps removed with their data kept;
                        // the label stays "" when no installed app has the same process name.
                        List<ApplicationInfo> apps = getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS);

                        for (ApplicationInfo app : apps)
                        {
                            if (info.processName.equals(app.processName))
                            {
                                // 패키지명으로 앱의 정보를 직접적으로 가져오는 메소드
                                label = app.loadLabel(getPackageManager()).toString();	// 앱 리스트
                                break;
                            }
                        }
                        break;
                    }
                }
                if (bChatFound)
                    break;
            }

            for (String str : CDefine.app_list)
            {
                if (info.processName.contains(str))
                {
                    bChatFound = true;

                    process = info.processName;		// 패키지 리스트
                    List<ApplicationInfo> apps = getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS);

                    for (ApplicationInfo app : apps)
                    {
                        if (info.processName.equals(app.processName))
                        {
                            // 패키지명으로 앱의 정보를 직접적으로 가져오는 메소드
                            label = app.loadLabel(getPackageManager()).toString();	// 앱 리스트
                            break;
                        }
                    }
                    break;
                }
            }
            if (bChatFound)
                break;
        }
        boolean bForPDA = false;
        boolean bForFox = false;
        try
        {
            // A successful lookup means the package is installed, and it replaces any process name
            // found above while the label keeps its earlier value. Example: with a running-process
            // match and this package installed, Unity gets this package name with the label of the
            // matched app.
            PackageInfo info = getPackageManager().getPackageInfo("com.forpda.lp", PackageManager.GET_ACTIVITIES);
            process = "com.forpda.lp";
            bForPDA = true;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
        }
        try
        {
            // Checked after the previous package, so when both are installed this name is the one
            // reported.
            PackageInfo info = getPackageManager().getPackageInfo("com.android.vending.billing.InAppBillingService.LUCK", PackageManager.GET_ACTIVITIES);
            process = "com.android.vending.billing.InAppBillingService.LUCK";
            bForFox = true;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
        }
        // The rooting check runs only when no package matched, and a root match alone is reported
        // with an empty process and label.
        boolean bFound = bChatFound || bForPDA || bForFox;
        if (!bFound)
            bFound = checkRootingDevice();
        if (bFound)
            UnityPlayer.UnitySendMessage("AndroidManager", "onCheckApp", process + "|" + label + "|" + getResources().getConfiguration().locale.getLanguage());
    }
    catch (Exception e) {}
  }

  private static boolean checkRootingDevice()
  {
      // True when any entry of RootFilesPath exists as a regular file.
      return checkRootingFiles(RootFilesPath);
  }

  private static boolean checkRootingFiles(String[] filePaths)
  {
      // Stops at the first path that exists and is a file; an empty array gives false.
      boolean bFind = false;
      for (String targetPath : filePaths)
      {
          File f = new File(targetPath);
          if (f.exists() && f.isFile())
          {
              bFind = true;
              break;
          }
      }
      return bFind;
}

}
