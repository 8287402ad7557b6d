/*
 * Runs the app's main screen, where a navigation drawer swaps feature fragments into one container
 * and opens outside pages and activities. onCreate loads the menu titles, calls initSystem, shows
 * the scanner home fragment, asks for any permissions not yet granted, builds the toolbar and
 * drawer, and starts ads, in that order. Each fragment chosen from the drawer goes onto the back
 * stack, and onBackPressed pops that stack until only one entry is left, then asks before exiting.
 * The static helpers shareApp, shareImage and getTranslatedString need only a Context, so other
 * screens can call them. Review runs the in-app review flow through the ReviewManager that
 * onCreate creates.
 */
package com.solrezo.qrscanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.multidex.MultiDex;

import com.solrezo.qrscanner.business.ArticleActivity;
import com.solrezo.qrscanner.business.DealActivity;
import com.solrezo.qrscanner.generateBarcode.GenerateBarcode;
import com.solrezo.qrscanner.generateQR.CreateFragmentQR;
import com.solrezo.qrscanner.generatedHistory.GenerateHistory;
import com.solrezo.qrscanner.scannedHistory.DisplayHistory;
import com.solrezo.qrscanner.scanner.HomeFragment;
import com.solrezo.qrscanner.scannerAd.AdAdmob;
import com.solrezo.qrscanner.scannerAd.PTL_MainBoxActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
  /**
   * Set to this in onCreate; onActivityResult uses it for its toast.
   */
  Context mContext;
  public static final String ABOUT = "https://vendor.example/apps/qrscanner/documentation/about.html";
    /**
     * Created in onCreate, so Review throws a NullPointerException if it is called before
     * onCreate; reviewInfo keeps the last ReviewInfo that Review obtained.
     */
    public ReviewManager manager;
    public ReviewInfo reviewInfo;
  Toolbar toolbar;
  /**
   * onCreate replaces this list with the menuOptions string array, and only entry 0 is read, as
   * the screen title; the icon list is filled with five drawables in the drawer's order.
   */
  private ArrayList<String> mTitles=new ArrayList<>();
  private ArrayList<Integer> mTitlesIcon=new ArrayList<>();
  public final static String GOOGLE_PLAYSTORE_URL = "https://play.google.com/store/apps/details?id=com.solrezo.qrscanner";
  NavigationView navigationView;
  /**
   * Assigned in onCreate and again in setupDrawer; onNavigationItemSelected needs it to close the
   * drawer after every selection.
   */
  private DrawerLayout mDrawerLayout;

  /**
   * Resolves the id against the given context's resources, so the text follows that context's
   * current locale; an unknown id throws Resources.NotFoundException.
   */
  public static String getTranslatedString(Context context, int stringId) {
    return context.getResources().getString(stringId);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    mContext = this;
                manager = ReviewManagerFactory.create(this);
              // The array order matters because the title shown at launch is taken from index 0.
              mTitles=new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.menuOptions)));
                mTitlesIcon.add(R.drawable.ic_scan_24);
                mTitlesIcon.add(R.drawable.ic_qr_code_24);
                mTitlesIcon.add(R.drawable.ic_barcode_24);
                mTitlesIcon.add(R.drawable.ic_history_24);
                mTitlesIcon.add(R.drawable.ic_folder_24);
    mDrawerLayout = findViewById(R.id.drawer_layout);
    // Runs before the first fragment is shown, so the night-mode default and the delayed rating
    // prompt are in place from the start.
    initSystem(savedInstanceState);
    // Home is pushed onto the back stack, so the entry count is 1 right after launch and 2 after
    // the first drawer navigation. A recreated activity gets its fragments and back stack back.
    if (savedInstanceState == null) goToFragment(new HomeFragment(), true, "Home");
    // Applied on every creation, including a restore, so the title shows the first menu entry even
    // if a restored fragment is on top.
    setTitle(mTitles.get(0));
    seekPermissions();
    setupDrawer();
    // The AdAdmob instance is not kept, so anything it does has to begin in its constructor.
    new AdAdmob(MainActivity.this, AdAdmob.DISPLAY_ADS);
  }  //onCreate

/**
 * Needs setContentView to have run because it looks up the toolbar. setSupportActionBar comes
 * before the toggle, and syncState puts the drawer icon on the toolbar, which the requireNonNull
 * tint below relies on.
 */
private void setupDrawer(){
    // Set up the ActionBar
    toolbar = findViewById(R.id.toolbar);
    toolbar.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
    toolbar.setTitleTextColor(ContextCompat.getColor(MainActivity.this, R.color.onSurface));
    toolbar.setSubtitleTextColor(ContextCompat.getColor(MainActivity.this, R.color.onSurface));
    setSupportActionBar(toolbar);
    mDrawerLayout = findViewById(R.id.drawer_layout);
    ActionBarDrawerToggle actionBarDrawerToggle= new ActionBarDrawerToggle(MainActivity.this,mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    actionBarDrawerToggle.syncState();
    navigationView = findViewById(R.id.navigation_drawer);
    navigationView.setNavigationItemSelectedListener(this);
    navigationView.setItemIconTintList(ColorStateList.valueOf(Color.WHITE));
    Objects.requireNonNull(toolbar.getNavigationIcon()).setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
    // The ad item is shown only when ADMOD equals exactly 1. The value is read once here, so a
    // later change takes effect only when the activity is created again.
    if(PTL_MainBoxActivity.ADMOD==1){
        navigationView.getMenu().findItem(R.id.nav_ad).setVisible(true);
    }else{
        navigationView.getMenu().findItem(R.id.nav_ad).setVisible(false);
    }

}


    @Override
    public void onBackPressed() {
        // Home sits at the bottom of the stack. With Home then Create the count is 2 and back
        // returns to Home; at count 1 a pop would empty the container, so the exit dialog appears
        // instead.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().
                    popBackStack();
        } else {
            exitDialogue();
        }
    }

    /**
     * The developer name is appended to the store's developer query, both for More apps and for
     * the exit dialog's positive button.
     */
    String fetchDevName() {
        return getResources().getString(R.string.developername);
    }

    /**
     * The tag names the back stack entry, not the fragment. commit only schedules the replace, so
     * the new fragment is not attached yet when this method returns.
     */
    private void goToFragment(Fragment frag, boolean addToBackStack, String fragTag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (addToBackStack)
            ft.addToBackStack(fragTag);
        ft.replace(R.id.container, frag).commit();
    }

    void seekPermissions() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.FLASHLIGHT,
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_CONTACTS
                , Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.READ_CALENDAR,Manifest.permission.WRITE_CALENDAR};
        // Only missing permissions are collected; for example, if just CAMERA is already granted,
        // the other 13 names are requested.
        List<String> permsNeeded = new ArrayList<String>();
        for (int i = 0; i < perms.length; i++) {
            if (ActivityCompat.checkSelfPermission(this, perms[i]) != PackageManager.PERMISSION_GRANTED)
                permsNeeded.add(perms[i]);
        }
        // An empty list skips the request, so no system dialog appears once everything is granted.
        if (!permsNeeded.isEmpty())
            ActivityCompat.requestPermissions(this, permsNeeded.toArray(new String[0]), 0 /*request code*/);
    }  //seekPermissions
    void initSystem(Bundle savedInstanceState){
        MultiDex.install(this);
        // The default night mode applies to every activity in the process, not only this one.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);  /*force the night mode of the app at the runtime*/
        // new Handler() binds to the calling thread's looper, which here is the main thread, and
        // 10000 ms is 10 seconds; the runnable holds MainActivity.this until it fires.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        //this runs after 10 seconds
                        RateUs.init(MainActivity.this)
                                .setLaunchesDelay(7)
                                .setDaysDelay(4)
                                // Callback Methods
                                .setOnCloseClickListener(new RateUs.OnCloseClick() {//Do stuff on Close button click
                                    @Override
                                    public void onCloseClickListener() {
                                        RateUs.resetDelay(getApplicationContext());
                                    }
                                }).setOnFeedbackClickListener(new RateUs.OnFeedbackClick() {
                            @Override
                            public void onFeedBackClickListener() {
                                // Builds a plain-text report of the app name, kernel version with
                                // build number, API level, device, and model with product, one per
                                // line, such as "\n OS API Level: 33".
                                String body = "Device Info:\n App Name: "+getString(R.string.app_name);
                                body = body + "\n OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
                                body = body + "\n OS API Level: " + Build.VERSION.SDK_INT;
                                body = body + "\n Device: " + Build.DEVICE;
                                body = body + "\n Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                // The recipient comes from pref_contact_summary. Subject and body
                                // are percent-encoded with Uri.encode so spaces, newlines and &
                                // cannot break the mailto query. They are repeated as extras for
                                // mail apps that read extras instead.
                                intent.setData(Uri.parse("mailto:" +
                                        getString(R.string.pref_contact_summary) + "?subject=" +
                                        Uri.encode("QR Scanner Feedback") + "&body=" + Uri.encode(body)));
                                intent.putExtra(Intent.EXTRA_SUBJECT, "QR Scanner Feedback");
                                intent.putExtra(Intent.EXTRA_TEXT, body);
                                startActivity(Intent.createChooser(intent, getString(R.string.send_mail)));
                            }
                        }).build();
                    }
                }, 10000
        );
    }
  /**
   * Wraps a text/plain ACTION_SEND in a chooser titled with share_via; the drawer's share item
   * passes the app name as subject.
   */
  public static void shareApp(Context context, String subject, String shareMessage){
    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
    sharingIntent.setType("text/plain");
    sharingIntent.putExtra(Intent.EXTRA_SUBJECT,subject);
    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
    context.startActivity(Intent.createChooser(sharingIntent, getTranslatedString(context, R.string.share_via)));
  }
  /**
   * Writes the bitmap to the one cache file every screen shares through, then offers it through
   * the FileProvider. As with shareApp, callers should pass an Activity context.
   */
  public static void shareImage(Context context, Bitmap bitmap) {
    // The fixed name means every call overwrites the same file in the external cache.
    File file = new File(context.getExternalCacheDir(), "image.jpg");
    // try-with-resources closes the stream before the URI is handed out. Any failure, including
    // opening the file, shows the exception text and returns without sharing.
    try (FileOutputStream out = new FileOutputStream(file)) {
      // Quality 100 is the highest JPEG setting, and JPEG keeps no alpha channel.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
    } catch (Exception e) {
      Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
      return;
    }
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("*/*");
    // The authority must match the provider declared in the manifest and its paths must cover the
    // cache directory, otherwise getUriForFile throws IllegalArgumentException.
    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.solrezo.qrscanner.provider", file));
    context.startActivity(Intent.createChooser(intent, getTranslatedString(context, R.string.send_image)));
  }
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Reacts only when request 1010 returns with non-null data; every other result is passed to
    // super alone.
    if (data != null && requestCode==1010) {
      // The toast is shown for any result code that arrives with data; a non-OK result is only
      // logged.
      Toast.makeText(mContext, getTranslatedString(MainActivity.this, R.string.update_started), Toast.LENGTH_SHORT).show();
      if (resultCode != Activity.RESULT_OK) {
        Log.d("TAG", "Update flow failed! Result code: " + resultCode);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Both calls are asynchronous. A failed requestReviewFlow does nothing at all. When the launch
   * fails, the failure toast appears and the completion listener still runs, since complete
   * listeners fire on success and failure alike. If closeActivity is true, the activity is
   * finished either way.
   */
  public void Review(boolean closeActivity) {
    Task<ReviewInfo> request = manager.requestReviewFlow();
    request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
      @Override
      public void onComplete(@NonNull Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
          // obtain the reviewinfoobject
          reviewInfo = task.getResult();
          Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
          flow.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
              Toast.makeText(MainActivity.this, getTranslatedString(MainActivity.this, R.string.rating_failed),
                      Toast.LENGTH_SHORT).show();
            }
          });

          flow.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
              if(closeActivity) finish(); // finish your activity
              Toast.makeText(MainActivity.this, getTranslatedString(MainActivity.this, R.string.review_completed), Toast.LENGTH_SHORT).show();
            }
          });
        }
      }
    });
  }

  void exitDialogue() {
      // The positive button opens the developer page, and a missing handler shows a toast instead
      // of crashing. The negative button finishes the activity. Dismissing the dialog any other
      // way leaves the activity running.
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(getResources().getString(R.string.app_name))
              .setMessage(getString(R.string.exit_message))
              .setPositiveButton(getString(R.string.ok),
                              new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int id) {
                                      Intent i = new Intent(Intent.ACTION_VIEW,
                                              Uri.parse("https://play.google.com/store/apps/developer?id=" + fetchDevName()));
                                      try {
                                          startActivity(i);
                                      } catch (ActivityNotFoundException an) {
                                          Toast.makeText(MainActivity.this, getString(R.string.no_google_pay), Toast.LENGTH_LONG).show();
                                      }
                                  }
                              })
              .setNegativeButton(getString(R.string.exit),
                      new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              finish();           //Exit from the app finally.
                          }
                      }
              );
      // Create the AlertDialog object
      builder.create();
      builder.show();
  }

  @SuppressLint("NonConstantResourceId")
  @Override
  public boolean onNavigationItemSelected(@NonNull MenuItem item) {
    // Fragment items replace the container and push a named back stack entry. The remaining items
    // start activities or views and leave the container and the stack unchanged.
    switch (item.getItemId()){
      case R.id.scan_menu:
        // Each selection pushes a new HomeFragment. After Home, Create and then Home again the
        // count is 3, and two back presses return to the fragment shown at launch.
        goToFragment(new HomeFragment(), true, "Home");
        break;
      case R.id.gen_qr_menu:
          goToFragment(new CreateFragmentQR(), true, "Create");
        break;
      case R.id.gen_barcode_menu:
          goToFragment(new GenerateBarcode(), true, "GenerateBarcode");
        break;
      case R.id.more_apps:
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + fetchDevName())));
          break;
      case R.id.scan_history_menu:
          goToFragment(new DisplayHistory(), true, "Display");
        break;
      case R.id.gen_history_menu:
          goToFragment(new GenerateHistory(), true, "Generate");
        break;
      case R.id.navigation_item_learn:
          startActivity(new Intent(MainActivity.this, ArticleActivity.class));
          break;
      case R.id.navigation_item_deals:
          startActivity(new Intent(MainActivity.this, DealActivity.class));
          break;
      case R.id.rateus:
          startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAYSTORE_URL)));
          break;
      case R.id.share_menu:
        // The shared text is the share_msg string, a newline, then the store URL.
        String shareMessage= getTranslatedString(this, R.string.share_msg) + "\n" + GOOGLE_PLAYSTORE_URL;
        String shareSubject= getTranslatedString(this, R.string.app_name);
        shareApp(this, shareSubject, shareMessage);
        break;

      case R.id.about_us:
          Intent about = new Intent(Intent.ACTION_VIEW);
          about.setData(Uri.parse(ABOUT));
          startActivity(about);
          break;
      case R.id.privacy:
          // This is the privacy Policy URL Link
          Intent privacy = new Intent(Intent.ACTION_VIEW);
          privacy.setData(Uri.parse(getString(R.string.privacy_policy)));
          startActivity(privacy);
          break;
      case R.id.navigation_item_exit:
          // Shows the same dialog that back shows when only one entry is left.
          exitDialogue();
      default:
        break;
    }
    // Runs after every case, so the drawer always closes. Returning true reports the selection as
    // handled, which lets the drawer mark the item as selected.
    mDrawerLayout.closeDrawer(GravityCompat.START);
    return true;
  }
} //MainActivity
