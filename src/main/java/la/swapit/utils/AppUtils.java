/*
 * Static helpers for the app: number and period formatting, launching share, link, store, email
 * and settings intents with fallbacks, device identity, network checks, short sound playback, list
 * storage in preferences, byte serialization, keyboard handling and wiping app data. Most methods
 * are independent and take a Context or Activity from the caller. The share helpers funnel into
 * shareTextViaChooser, and the social and store openers fall back to openUrl when no app handles
 * their scheme. Two static fields are shared: a one-decimal formatter used by formatCount, and a
 * process-wide cache of the raw unique id, which getOrCreateUniqueId fills once from preferences.
 */
package la.swapit.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import debug.log.Logger;

import la.swapit.App;
import la.swapit.R;
import la.swapit.api.LocalizedText;
import la.swapit.model.Post;

import org.joda.time.Period;
import org.joda.time.format.ISOPeriodFormat;

public class AppUtils {

   /**
    * Result hook for pingInternet, which invokes it on the thread that called pingInternet rather
    * than on the worker thread.
    */
   public interface Callback<T> {
      public void onResult(T result);
   }

   /**
    * Raw, unhashed id; null until the first getOrCreateUniqueId call, then kept for the life of
    * the process.
    */
   private static String uniqueIdCache = null;
   private static NumberFormat defaultNumberFormat = getNumberFormat(1);

   /**
    * Builds a default-locale formatter; when it is a DecimalFormat, trailing zeros are dropped
    * (minimum 0 fraction digits) and a leading zero is kept, so with decimals 1 the value 12.34
    * prints as 12.3, 12.0 as 12 and 0.5 as 0.5 rather than .5.
    */
   public static NumberFormat getNumberFormat(int decimals) {
      NumberFormat numberFormat = NumberFormat.getInstance();
      if (numberFormat instanceof DecimalFormat) {
         DecimalFormat df = (DecimalFormat) numberFormat;
         df.setMaximumFractionDigits(decimals);
         df.setMinimumIntegerDigits(1);
         df.setMinimumFractionDigits(0);
      }
      return numberFormat;
   }

   public static int getVersionCode() {
      return 163;
   }

   public static String getVersionName() {
      return "1.15.4.1";
   }

   /**
    * Only IllegalArgumentException from starting the activity is swallowed;
    * ActivityNotFoundException and SecurityException still reach the caller, which
    * shareToAppPackage relies on.
    */
   public static void startActivityMaybeAnimated(Activity activity, Intent intent, boolean animated) {
      try {
         if (animated) {
            ActivityCompat.startActivity(activity, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
         } else {
            activity.startActivity(intent);
         }
      } catch (IllegalArgumentException ex) {
         // a failed scene transition is ignored
      }
   }

   public static void startActivityForResultMaybeAnimated(Activity activity, Intent intent, int requestCode, boolean animated) {
      try {
         if (animated) {
            ActivityCompat.startActivityForResult(activity, intent, requestCode, ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
         } else {
            activity.startActivityForResult(intent, requestCode);
         }
      } catch (IllegalArgumentException ex) {
         // a failed scene transition is ignored
      }
   }

   /**
    * Returns an empty list when the device has no accounts of the Google account type.
    */
   public static List<String> getGoogleAccountNames(Context context) {
      AccountManager manager = AccountManager.get(context.getApplicationContext());
      List<String> list = new ArrayList<>();
      Account[] googleAccounts = manager.getAccountsByType("com.google");
      for (Account googleAccount : googleAccounts) {
         list.add(googleAccount.name);
      }
      return list;
   }

   /**
    * Counts below 10000 are printed in full, so 9999 stays as 9,999 in an English locale.
    * Thousands keep one decimal: 12345 gives 12.3 plus the thousand unit. Millions are rounded to
    * a whole number before formatting, so 2500000 becomes Math.round(2.5) = 3 plus the million
    * unit and never shows a decimal.
    */
   public static String formatCount(Context context, long count) {
      if (count >= 1000000L) {
         return defaultNumberFormat.format(Math.round((double) count / 1000000.0)) + context.getResources().getString(R.string.unit_million);
      } else if (count >= 10000L) {
         return defaultNumberFormat.format((double) count / 1000.0) + context.getResources().getString(R.string.unit_thousand);
      } else {
         return defaultNumberFormat.format(count);
      }
   }

   public static String formatNumber(double number, int fractionDigits) {
      return getNumberFormat(fractionDigits).format(number);
   }

   /**
    * Any parse failure is logged and yields an empty (zero) period instead of throwing, so callers
    * always get a non-null Period; for example P1D parses to one day.
    */
   public static Period parsePeriod(String textPeriod) {
      Period period;
      try {
         period = Period.parse(textPeriod, ISOPeriodFormat.standard());
      } catch (Exception ex) {
         Logger.log("getPeriod: " + ex.getMessage());
         period = new Period();
      }
      return period;
   }

   /**
    * The cast truncates toward zero: 1.5dp at density 1.5 is 2.25px and returns 2.
    */
   public static int dpToPx(float dp, Resources resources) {
      return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
   }

   /**
    * trim removes leading and trailing whitespace, so a string of spaces counts as having no text.
    */
   public static boolean hasText(String text) {
      return text != null && !"".equals(text.trim());
   }

   public static boolean isBlank(String text) {
      return !hasText(text);
   }

   /**
    * Unparseable input gives 0, which callers cannot tell apart from a real zero. parse reads the
    * leading number and ignores what follows, so in a German locale 1,5kg gives 1.5.
    */
   public static double parseLocalizedNumber(String localizedNumber, Locale locale) {
      NumberFormat numberFormat = NumberFormat.getInstance(locale);
      double number;
      try {
         number = numberFormat.parse(localizedNumber).doubleValue();
      } catch (ParseException ex) {
         number = 0;
      }
      return number;
   }

   /**
    * Needs at least two non-null arrays. The result's element type comes from the first array's
    * runtime component type, so an element of a later array that does not fit that type fails the
    * copy with ArrayStoreException. For example, [a, b] and [c] give [a, b, c].
    */
   public static <T> T[] concatArrays(T[]... inputArrays) {
      if (inputArrays.length < 2) {
         throw new IllegalArgumentException("inputArrays must contain at least 2 arrays");
      }
      for (int i = 0; i < inputArrays.length; i++) {
         if (inputArrays[i] == null) {
            throw new IllegalArgumentException("inputArrays[" + i + "] is null");
         }
      }
      int totalLength = 0;
      for (T[] inputArray : inputArrays) {
         totalLength += inputArray.length;
      }
      // The cast is sound because the array is created with the first input's component type.
      @SuppressWarnings("unchecked")
      T[] result = (T[]) Array.newInstance(inputArrays[0].getClass().getComponentType(), totalLength);
      int offset = 0;
      for (T[] inputArray : inputArrays) {
         System.arraycopy(inputArray, 0, result, offset, inputArray.length);
         offset += inputArray.length;
      }
      return result;
   }

   /**
    * A null activity counts as dead and short-circuits before isDestroyed, which is only called on
    * API 17 and later, where that method exists.
    */
   @SuppressLint("NewApi")
   public static boolean isActivityDead(Activity activity) {
      boolean finishing = activity == null || activity.isFinishing();
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? finishing || activity.isDestroyed() : finishing;
   }

   /**
    * The top of the window's visible display frame is the bottom edge of the status bar, so it
    * serves as the bar's height once the window is laid out.
    */
   public static int getStatusBarHeight(Window window) {
      Rect rect = new Rect();
      window.getDecorView().getWindowVisibleDisplayFrame(rect);
      return rect.top;
   }

   /**
    * With no focused view getCurrentFocus returns null; the resulting exception is caught, so the
    * call does nothing.
    */
   public static void hideSoftKeyboard(Activity activity) {
      try {
         InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
         imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
      } catch (Exception e) {
         // ignore
      }
   }

   public static void hideSoftKeyboardFromWindow(Context context, IBinder windowToken) {
      try {
         InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
         imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
      } catch (Exception e) {
         // ignore
      }
   }

   public static void shareText(Context context, String text) {
      shareTextWithFlags(context, text, 0);
   }

   /**
    * Uses the localized share-via title as the chooser heading.
    */
   public static void shareTextWithFlags(Context context, String text, int flags) {
      String dialogTitle = context.getResources().getString(R.string.dialog_title_share_via);
      shareTextViaChooser(context, dialogTitle, text, flags);
   }

   /**
    * Flags are only set when positive, so 0 leaves the chooser intent's default flags; the chooser
    * itself is started, not the bare send intent.
    */
   public static void shareTextViaChooser(Context context, String dialogTitle, String text, int flags) {
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, text);
      Intent chooserIntent = Intent.createChooser(shareIntent, dialogTitle);
      if (flags > 0) {
         chooserIntent.setFlags(flags);
      }
      context.startActivity(chooserIntent);
   }

   /**
    * Matches the first exported activity whose package name contains appName as a substring. If
    * starting it throws SecurityException, the loop tries the next match with the same intent,
    * whose component is overwritten each time. The toast appears only when no package matched at
    * all. The method returns true only after a start that did not throw, so a match whose every
    * start failed returns false with no toast.
    */
   public static boolean shareToAppPackage(Activity activity, String appName, String content) {
      boolean result = false;
      boolean appFound = false;

      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, content);

      List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(shareIntent, 0);
      if (!resInfo.isEmpty()) {
         for (ResolveInfo resolveInfo : resInfo) {
            ActivityInfo info = resolveInfo.activityInfo;
            if (info.applicationInfo.packageName.contains(appName) && info.exported) {
               // For an activity alias targetActivity names the real activity class, which the
               // explicit component must point at.
               String activityName = info.targetActivity != null ? info.targetActivity : info.name;
               ComponentName name = new ComponentName(info.applicationInfo.packageName, activityName);
               shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
               shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               shareIntent.setComponent(name);
               Logger.log(info.applicationInfo.packageName + " - " + activityName);
               appFound = true;
               try {
                  startActivityMaybeAnimated(activity, shareIntent, false);
               } catch (SecurityException e) {
                  continue;
               }
               result = true;
               break;
            }
         }
      }

      if (!appFound) {
         Toast.makeText(activity, R.string.toast_app_not_available_error, Toast.LENGTH_SHORT).show();
      }

      return result;
   }

   public static void openUrl(Context context, String url) {
      openUrlWithFlags(context, url, 0);
   }

   /**
    * The link is tracked only after startActivity succeeds; when no app can view the URI the
    * failure is logged and swallowed.
    */
   public static void openUrlWithFlags(Context context, String url, int flags) {
      try {
         Intent intent = new Intent(Intent.ACTION_VIEW);
         intent.setData(Uri.parse(url));
         if (flags > 0) {
            intent.setFlags(flags);
         }
         context.startActivity(intent);
         Tracker.getInstance().logLinkOpened(url);
      } catch (ActivityNotFoundException ex) {
         Logger.log("Open link failed!");
      }
   }

   /**
    * getPackageInfo throws when the app is not installed, so any failure, including the start
    * itself, falls back to the web page.
    */
   public static void openFacebookPage(Context context) {
      try {
         context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
         context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000000")));
         Tracker.getInstance().logLinkOpened("Facebook App: Example Page");
      } catch (Exception ex) {
         openUrl(context, "https://www.facebook.com/100000000000000");
      }
   }

   /**
    * setPackage limits the intent to the one app, so without it installed startActivity throws and
    * the web profile opens instead.
    */
   public static void openInstagramPage(Context context) {
      try {
         Intent instagramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/exampleapp"));
         instagramIntent.setPackage("com.instagram.android");
         context.startActivity(instagramIntent);
         Tracker.getInstance().logLinkOpened("Instagram App: Example");
      } catch (Exception ex) {
         openUrl(context, "https://instagram.com/exampleapp");
      }
   }

   /**
    * Any exception, typically no handler for the app scheme, falls back to the mobile web page.
    */
   public static void openTwitterPage(Context context) {
      try {
         context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=exampleapp")));
         Tracker.getInstance().logLinkOpened("Twitter App: Example");
      } catch (Exception ex) {
         openUrl(context, "https://mobile.twitter.com/exampleapp");
      }
   }

   /**
    * Only ActivityNotFoundException triggers the web fallback here. groupId is concatenated into
    * both URIs without encoding.
    */
   public static void openFacebookGroup(Context context, String groupId) {
      try {
         context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://group/" + groupId)));
         Tracker.getInstance().logLinkOpened("Facebook App: Group " + groupId);
      } catch (ActivityNotFoundException e) {
         Logger.log("Open Facebook group in app failed");
         openUrl(context, "https://www.facebook.com/groups/" + groupId);
      }
   }

   /**
    * Tries the store app scheme first, then the web store page; each success is tracked with its
    * own label and the referrer, and if both fail the failure is only logged.
    */
   public static void openPlayStore(Context context, String referrer) {
      try {
         context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
         Tracker.getInstance().logReviewClicked("Play Store", referrer);
      } catch (ActivityNotFoundException ex) {
         Logger.log("Store link failed");
         try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
            Tracker.getInstance().logReviewClicked("Play Store Web", referrer);
         } catch (ActivityNotFoundException e) {
            Logger.log("Web store link failed");
         }
      }
   }

   /**
    * Each part is URI-encoded. The subject opens the query with ?, and the body is joined with &
    * when a subject is present, otherwise with ?. Subject Hi and an empty body give
    * mailto:address?subject=Hi. SENDTO with a mailto URI limits the chooser to email handlers.
    */
   public static void sendEmail(Context context, String toEmail, String subject, String body) {
      Intent intent = new Intent(Intent.ACTION_SENDTO);
      String uriText = "mailto:" + Uri.encode(toEmail);
      if (hasText(subject)) {
         uriText += "?subject=" + Uri.encode(subject);
      }
      if (hasText(body)) {
         uriText += (hasText(subject) ? "&" : "?") + "body=" + Uri.encode(body);
      }
      Uri uri = Uri.parse(uriText);
      intent.setData(uri);
      String dialogTitle = context.getResources().getString(R.string.dialog_title_email_via);
      context.startActivity(Intent.createChooser(intent, dialogTitle));
   }


   /**
    * If Play Services is missing or needs repair, build throws and both cases are ignored, so
    * nothing starts. Otherwise the picked place comes back to the fragment's onActivityResult
    * under requestCode.
    */
   public static void startPlacePicker(Fragment fragment, int requestCode) {
      com.google.android.gms.location.places.ui.PlacePicker.IntentBuilder intentBuilder = new com.google.android.gms.location.places.ui.PlacePicker.IntentBuilder();
      try {
         Intent intent = intentBuilder.build(fragment.getActivity());
         fragment.startActivityForResult(intent, requestCode);
      } catch (GooglePlayServicesRepairableException e) {
         // Ignore
      } catch (GooglePlayServicesNotAvailableException e) {
         // Ignore
      }
   }

   /**
    * Combines the link, this app's package name and fixed iOS keys as query parameters on the
    * app's dynamic link base URL. HashMap iteration decides the parameter order.
    */
   public static String createDynamicLink(String link) {
      Map<String, String> params = new HashMap<>();
      params.put("link", link);
      params.put("apn", App.getContext().getPackageName());
      params.put("ibi", "YOUR_IOS_BUNDLE_ID");
      params.put("isi", "YOUR_APP_STORE_ID");
      params.put("ius", "YOUR_IOS_URL_SCHEME");
      return buildUrlWithParams(App.getDynamicLinkUrl(), params);
   }

   /**
    * appendQueryParameter encodes each key and value and keeps any query already on the URL,
    * adding the new parameters after it.
    */
   public static String buildUrlWithParams(String url, Map<String, String> params) {
      Uri parsedUrl = Uri.parse(url);
      Uri.Builder urlBuilder = parsedUrl.buildUpon();
      for (String key : params.keySet()) {
         urlBuilder.appendQueryParameter(key, params.get(key));
      }
      return urlBuilder.build().toString();
   }

   /**
    * Returns true only when the status is 0. A user-resolvable error shows the system dialog with
    * request code 9000 and onCancelListener. Any other error finishes the activity. Both cases,
    * and an IllegalStateException, return false.
    */
   public static boolean checkPlayServices(Activity activity, DialogInterface.OnCancelListener onCancelListener) {
      try {
         com.google.android.gms.common.GoogleApiAvailability googleApi = com.google.android.gms.common.GoogleApiAvailability.getInstance();
         int result = googleApi.isGooglePlayServicesAvailable(activity);
         // 0 means Play Services are available
         if (result == 0) {
            return true;
         } else if (googleApi.isUserResolvableError(result)) {
            googleApi.showErrorDialogFragment(activity, result, 9000, onCancelListener);
         } else {
            Logger.warn("This device is not supported by Google Play Services.");
            activity.finish();
         }
         return false;
      } catch (IllegalStateException ex) {
         return false;
      }
   }

   /**
    * NEW_TASK lets this start from a non-activity context.
    */
   public static void openAddAccountSettings(Context context) {
      Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Show only google accounts to add account
      intent.putExtra("account_types", new String[]{"com.google"});
      context.startActivity(intent);
   }

   /**
    * A null player (resource could not be created) means nothing plays. The player is released on
    * exactly one path: focus refused, completion, error, or transient or full focus loss; each
    * path after a grant also abandons focus. The error listener returns true so the completion
    * listener is not invoked as well, which would release the player a second time.
    */
   public static void playSound(final int sound) {
      final MediaPlayer mediaPlayer = MediaPlayer.create(App.getContext(), sound);
      if (mediaPlayer != null) {
         final AudioManager audioManager = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);
         mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
         final AudioManager.OnAudioFocusChangeListener listener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
               if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                 focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                  // stop throws IllegalStateException in some player states, so release is
                  // repeated in the catch to free the player either way.
                  try {
                     audioManager.abandonAudioFocus(this);
                     mediaPlayer.stop();
                     mediaPlayer.release();
                  } catch (IllegalStateException ex) {
                     mediaPlayer.release();
                  }
               }
            }
         };
         mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
               audioManager.abandonAudioFocus(listener);
               mediaPlayer.release();
            }
         });
         mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
               audioManager.abandonAudioFocus(listener);
               mediaPlayer.release();
               return true;
            }
         });
         int result = audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
         if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mediaPlayer.start();
         } else {
            mediaPlayer.release();
         }
      }
   }

   /**
    * Callers receive an MD5 of the stored raw id, never the raw value itself.
    */
   public static String getUniqueId(Context context) {
      return HashUtils.md5(getOrCreateUniqueId(context));
   }

   /**
    * Lookup order: in-memory cache, then preferences, then a hash of the telephony device id, then
    * a random UUID if that gave no text. A newly made id is written with commit, which writes
    * synchronously, so later launches read the same value instead of generating another.
    */
   private static String getOrCreateUniqueId(Context context) {
      if (uniqueIdCache == null) {
         SharedPreferences sharedPreferences = context.getSharedPreferences("key_unique_id", Context.MODE_PRIVATE);
         uniqueIdCache = sharedPreferences.getString("key_unique_id", null);
         if (uniqueIdCache == null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
               uniqueIdCache = HashUtils.md5(tm.getDeviceId());
            }
            if (!AppUtils.hasText(uniqueIdCache)) {
               uniqueIdCache = UUID.randomUUID().toString();
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("key_unique_id", uniqueIdCache);
            editor.commit();
         }
      }
      return uniqueIdCache;
   }

   /**
    * Reports only that an active network is connected, not that the internet is reachable;
    * pingInternet checks reachability.
    */
   public static boolean isNetworkConnected(Context context) {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
      return activeNetwork != null && activeNetwork.isConnected();
   }

   /**
    * The Handler binds to the calling thread's Looper, so the caller needs one, and the callback
    * runs there. A worker thread sends one ping to the address stored under key_ping_address or
    * the default. Exit code 0 means a reply came back; IO errors or interruption count as
    * unreachable. The process is destroyed in every case. A null callback skips all of this.
    */
   public static void pingInternet(final Callback<Boolean> callback) {
      if (callback != null) {
         final Handler handler = new Handler();
         Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
               boolean result;
               Runtime runtime = Runtime.getRuntime();
               Process mIpAddrProcess = null;
               try {
                  mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 " + PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("key_ping_address", "8.8.8.8"));
                  result = (mIpAddrProcess.waitFor() == 0);
               } catch (IOException | InterruptedException e) {
                  result = false;
               } finally {
                  if (mIpAddrProcess != null) {
                     mIpAddrProcess.destroy();
                  }
               }
               final boolean internetPing = result;
               handler.post(new Runnable() {
                  @Override
                  public void run() {
                     callback.onResult(internetPing);
                  }
               });
            }
         });
         thread.start();
      }
   }

   public static boolean isMainThread() {
      return Looper.myLooper() == Looper.getMainLooper();
   }

   /**
    * The price is rounded to a whole number and prefixed with the currency symbol, so 19.6 becomes
    * 20 after the symbol. The message combines price, title and the upper-cased condition name;
    * link holds the post's web URL.
    */
   public static Bundle buildShareBundle(Context context, Post post) {
      String price = CurrencyLocale.getCurrencySymbol(post.getCurrencyCode()) + NumberFormat.getInstance().format(Math.round(post.getPrice().doubleValue()));
      String postTitle = context.getResources().getString(R.string.share_social_message, price, post.getTitle(), FilterOptions.getConditionName(post.getCondition()).toUpperCase());
      String postDescriptionExcerpt = post.getDescription();
      if (postDescriptionExcerpt.length() > 50) {
         postDescriptionExcerpt = postDescriptionExcerpt.substring(0, 50) + context.getResources().getString(R.string.unit_more_text);
      }
      Bundle bundle = new Bundle();
      bundle.putString("message", postTitle);
      bundle.putString("link", post.getWebUrl());
      return bundle;
   }

   /**
    * A bundle is usable only if both message and link are non-empty.
    */
   public static boolean isValidShareBundle(Bundle bundle) {
      return bundle != null
              && !TextUtils.isEmpty(bundle.getString("message"))
              && !TextUtils.isEmpty(bundle.getString("link"));
   }

   /**
    * Returns the first entry whose key equals the locale tag ignoring case or is contained in it,
    * so tag de-AT matches key de. With several matches the map's iteration order decides.
    * Otherwise the en entry is returned, which is null when absent.
    */
   public static String pickLocalizedValue(LocalizedText textMap) {
      String localeTag = CurrencyLocale.localeTag();
      for (Map.Entry<String, Object> entry : textMap.entrySet()) {
         if ((localeTag != null) && (localeTag.equalsIgnoreCase(entry.getKey()) || localeTag.contains(entry.getKey()))) {
            return (String) entry.getValue();
         }
      }
      return (String) textMap.get("en");
   }

   /**
    * Items are joined with a fixed separator, so an item containing that separator splits into
    * several items when read back. An empty list is stored as an empty string, which reads back as
    * an empty list.
    */
   public static void putStringList(SharedPreferences prefs, String key, List<String> stringList) {
      String[] myStringList = stringList.toArray(new String[stringList.size()]);
      prefs.edit().putString(key, TextUtils.join("‚‗‚", myStringList)).apply();
   }

   /**
    * A missing key reads as an empty string and yields an empty, mutable list.
    */
   public static ArrayList<String> getStringList(SharedPreferences prefs, String key) {
      return new ArrayList<>(Arrays.asList(TextUtils.split(prefs.getString(key, ""), "‚‗‚")));
   }

   public static void putLongList(SharedPreferences prefs, String key, List<Long> longList) {
      List<String> stringList = new ArrayList<>(longList.size());
      for (Long myLong : longList) {
         stringList.add(String.valueOf(myLong));
      }
      putStringList(prefs, key, stringList);
   }

   /**
    * Entries that are not valid longs are dropped without error, so the result can be shorter than
    * what was stored.
    */
   public static ArrayList<Long> getLongList(SharedPreferences prefs, String key) {
      List<String> stringList = getStringList(prefs, key);
      ArrayList<Long> longList = new ArrayList<>(stringList.size());
      for (String myString : stringList) {
         try {
            long myLong = Long.parseLong(myString);
            longList.add(myLong);
         } catch (NumberFormatException e) {
            // ignored
         }
      }
      return longList;
   }

   /**
    * GenericJson values are written as JSON bytes by the app's JSON factory; anything else uses
    * Java serialization. The byte array itself is returned as the Serializable, and it is null
    * when writing fails.
    */
   public static <T> Serializable serialize(T value) {
      byte[] bytes = null;
      if (value instanceof com.google.api.client.json.GenericJson) {
         try {
            bytes = App.getJsonFactory().toByteArray(value);
         } catch (IOException e) {
            // Ignore.
         }
      } else {
         ObjectOutputStream out = null;
         try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bos);
            out.writeObject(value);
            bytes = bos.toByteArray();
         } catch (IOException e) {
            // Ignore.
         } finally {
            try {
               if (out != null) {
                  out.close();
               }
            } catch (Exception ignore) {
            }
         }
      }
      return bytes;
   }

   /**
    * Expects the byte array produced by serialize. Bytes that start with { followed by a double
    * quote and end with } are read as JSON into classOfT; anything else goes through Java
    * deserialization. At least two bytes are needed for the check. Either path returns null on
    * failure.
    */
   public static <T> T deserialize(Serializable object, Class<T> classOfT) {
      byte[] bytes = (byte[]) object;
      if (bytes[0] == '{' && bytes[1] == '"' && bytes[bytes.length - 1] == '}') {
         T result = null;
         try {
            String json = new String(bytes, "UTF-8");
            result = App.getJsonFactory().fromString(json, classOfT);
         } catch (IOException ex) {
            // Ignore.
         }
         return result;
      } else {
         T value = null;
         ObjectInputStream in = null;
         try {
            ByteArrayInputStream bis = new ByteArrayInputStream((byte[]) object);
            in = new ObjectInputStream(bis);
            // The cast is unchecked, so a stored object of another type only fails later, at the
            // caller's use.
            value = (T) in.readObject();
         } catch (IOException | ClassNotFoundException ex) {
            return null;
         } finally {
            try {
               if (in != null) {
                  in.close();
               }
            } catch (Exception ignore) {
            }
         }
         return value;
      }
   }

   /**
    * From API 19 on, every global layout recomputes the keyboard height as screen height minus the
    * bottom of the visible frame, e.g. 1920 − 1100 = 820 px, and sets it as the view's bottom
    * padding. Left, top and right padding become 0. Padding is only changed when it differs, so
    * setting it does not retrigger layout without end. Earlier versions do nothing.
    */
   public static void keepViewAboveKeyboard(Activity activity, final View view) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
         final View decorView = activity.getWindow().getDecorView();
         ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
               Rect r = new Rect();
               decorView.getWindowVisibleDisplayFrame(r);
               Context context = decorView.getContext();
               DisplayMetrics disMetrics = context.getResources().getDisplayMetrics();
               int keyboardHeight = disMetrics.heightPixels - r.bottom;
               if (keyboardHeight != 0) {
                  if (view.getPaddingBottom() != keyboardHeight) {
                     view.setPadding(0, 0, 0, keyboardHeight);
                  }
               } else {
                  if (view.getPaddingBottom() != 0) {
                     view.setPadding(0, 0, 0, 0);
                  }
               }
            }
         };
         decorView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
      }
   }

   /**
    * Default preferences are cleared synchronously first. From API 19 on, the system wipes all
    * user data. Older versions delete everything in the app data directory except lib and libs,
    * then kill the process.
    */
   public static void clearAppData() {
      PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().clear().commit();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
         ActivityManager am = (ActivityManager) App.getContext().getSystemService(Context.ACTIVITY_SERVICE);
         am.clearApplicationUserData();
      } else {
         File cacheDirectory = App.getContext().getCacheDir();
         File applicationDirectory = new File(cacheDirectory.getParent());
         if (applicationDirectory.exists()) {
            String[] fileNames = applicationDirectory.list();
            for (String fileName : fileNames) {
               if (!fileName.equals("lib") && !fileName.equals("libs")) {
                  deleteRecursively(new File(applicationDirectory, fileName));
               }
            }
         }
         android.os.Process.killProcess(android.os.Process.myPid());
         System.exit(0);
      }
   }

   /**
    * Only files are deleted; a directory is emptied but kept. The result is false if any deletion
    * failed. Because success comes after the recursive call in the &&, one failure does not stop
    * the remaining children from being processed. A null file returns true.
    */
   public static boolean deleteRecursively(File file) {
      boolean success = true;
      if (file != null) {
         if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
               success = deleteRecursively(new File(file, children[i])) && success;
            }
         } else {
            success = file.delete();
         }
      }
      return success;
   }

}
