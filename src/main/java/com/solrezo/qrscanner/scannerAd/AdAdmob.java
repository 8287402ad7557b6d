/*
 * Shows ads inside an activity: Mobile Ads SDK banners and interstitials, with self-hosted image
 * ads used when no SDK ad is shown, all configured from a JSON list fetched over HTTP.
 * Constructing an AdAdmob loads the default preferences into static fields. If no ad unit ID is
 * known yet, it starts retrieveData before choosing which ads to set up from the requested type or
 * the server's ad mode. retrieveData downloads the list in the background and caches a response
 * that parses, and readJSON fills the static IDs, flags and parallel URL lists that BannerAd,
 * FullscreenAd_Counter and the popup helpers later read. BannerAd, FullscreenAd and
 * FullscreenAd_Counter return early unless PTL_MainBoxActivity.ADMOD is 1, and they also need
 * verifyInstallerId to pass.
 */
package com.solrezo.qrscanner.scannerAd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.solrezo.qrscanner.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdAdmob {

    /**
     * Preference key of the interstitial counter, kept in a preferences file named after the
     * package rather than in the default preferences.
     */
    private static final String Count_Ads = "Count_Ads";

    /**
     * These stay null until readJSON sets them or BannerAd or FullscreenAd_Counter restores a
     * stored value; the constructor fetches the server list only while all three are null.
     */
    public static String BANNER_ID = null;
    public static String INTERSTITIAL_ID = null;
    public static String REWARD_ID = null;

    public static String LNK = "https://ads.example/apps/qrscanner/documentation/computersciencecourse";
    public static String VISIT_US = "https://ads.example/";
    /**
     * Set by readJSON from the "randomstoreid" entry: 1 only for the exact text "1", otherwise 0.
     */
    public static int RANDOM_STORE_ID = 1;
    /**
     * Starts at 0, under which verifyInstallerId returns true for any installer; readJSON sets it
     * to 1 only when the "playstoreads" entry is "1".
     */
    public static int VERIFY_ID;
    /**
     * Assigned only in the constructor, so the static methods that read it need an AdAdmob to have
     * been constructed first.
     */
    private static SharedPreferences adsPref;
    public static final String affiliatesURL2 = "https://ads.example/apps/qrscanner/server/affiliates/getimage.php";
    public static final String affiliatesURL = "https://ads.example/apps/qrscanner/server/affiliates/getimage.php";
    /**
     * Set to 1 at the end of a readJSON that parses and to 0 when parsing fails or both HTTP
     * attempts return other statuses; onPostExecute reads it to decide whether to cache the
     * response.
     */
    private static int isAffiliateLoaded;

    public static String BannerAdID = "YOUR_BANNER_AD_UNIT_ID";
    public static String FullscreenAdID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    /**
     * Banner redirect and image lists are parallel, because readJSON appends to both for the same
     * entry; an index drawn from the redirect list's size is therefore valid in the image list.
     * The popup pair works the same way.
     */
    public static List<String> redirectBannerURLList = new ArrayList<>();
    public static List<String> imageBannerURLList = new ArrayList<>();
    public static List<String> redirectPopUpURLList = new ArrayList<>();
    public static List<String> imagePopUpURLList = new ArrayList<>();
    /**
     * Holds the cached server response under "adsIDs"; the constructor sets it before retrieveData
     * can run.
     */
    static SharedPreferences sharedPreferences;
    /**
     * One shared window: each displayPOPUP call replaces it, and the dismiss button closes
     * whichever window the field holds when it is clicked.
     */
    public static PopupWindow popupWindow;
    /**
     * Created by Ad_Popup and dismissed by the interstitial load callbacks, which act on whatever
     * dialog the field holds at that moment.
     */
    static ProgressDialog progressDialog;

    /**
     * Codes compared in init_ads. DISPLAY_ADS and REWARD_ADS share the value 5, so 5 is handled as
     * display ads. DRAWER_ADS (6) and any other value match no branch, so only the SDK is
     * initialized.
     */
    static int NONE = 0;
    public static int DEFAULT_ADS = -1;
    public static int ALL_ADS = 0;
    public static String MKT = "";
    public static String MKT_TXT = "";



    public static int BANNER_FULLSCREEN_ADS = 1;
    static int BANNER_DISPLAY_ADS = 2;
    public static int BANNER_ADS = 3;
    static int FULLSCREEN_ADS = 4;
    public static int DISPLAY_ADS = 5;
    static int REWARD_ADS = 5;
    static int DRAWER_ADS = 6;

    /**
     * Used when the caller passes DEFAULT_ADS. Starts at 3 (BANNER_ADS), and readJSON changes it
     * for an "admode" entry of "0" to "5".
     */
    private static int adMODE = 3;
    /**
     * FullscreenAd_Counter shows an interstitial on every adFREQUENCY-th call; readJSON may
     * replace it from the "adfrequency" entry.
     */
    private static int adFREQUENCY = 3;

    /**
     * Initializes the SDK with an empty completion callback, so the ad setup below starts without
     * waiting for initialization, then sets up the ads chosen by adType. ALL_ADS and
     * BANNER_FULLSCREEN_ADS set up the same banner and counted interstitial.
     */
    private void init_ads(Activity activity, int adType) {
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        if(adType == ALL_ADS) {
            // The view with id banner is passed where BannerAd takes a RelativeLayout, so in the
            // layout it must be one.
            BannerAd(activity.findViewById(R.id.banner), activity);
            FullscreenAd_Counter(activity);
        } else if(adType == BANNER_FULLSCREEN_ADS) {
            BannerAd(activity.findViewById(R.id.banner), activity);
            FullscreenAd_Counter(activity);
        } else if(adType == BANNER_DISPLAY_ADS) {
            BannerAd(activity.findViewById(R.id.banner), activity);
            // The navigation_drawer view must be a NavigationView for this call to accept it.
            displayNAVAD(activity.findViewById(R.id.navigation_drawer), activity);
        } else if(adType == BANNER_ADS) {
            BannerAd(activity.findViewById(R.id.banner), activity);
        } else if(adType == FULLSCREEN_ADS) {
            FullscreenAd_Counter(activity);
        } else if(adType == DISPLAY_ADS) {
            displayNAVAD(activity.findViewById(R.id.navigation_drawer), activity);
        }
    }

    /**
     * Both preference fields point at the default preferences; the counter uses a separate file.
     */
    public AdAdmob(Activity activity, int type) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        adsPref = PreferenceManager.getDefaultSharedPreferences(activity);

            // With no IDs known, the fetch starts after a 100 ms delay, and init_ads runs 1000 ms
            // after that. At that point it reads adMODE, so a mode from the server applies only if
            // the response has been parsed by then.
            if (BANNER_ID == null && INTERSTITIAL_ID == null && REWARD_ID == null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new retrieveData(activity).execute();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // Example: type -1 while adMODE is still 3 gives BANNER_ADS, so
                                // only the banner is set up.
                                int actype = type == DEFAULT_ADS ? adMODE : type;
                                init_ads(activity, actype);
                            }
                        }, 1000);
                    }
                }, 100);
            } else {
                // IDs already set by an earlier fetch in this process skip the download, and the
                // ads are set up at once.
                int actype = type == DEFAULT_ADS ? adMODE : type;
                init_ads(activity, actype);
            }

    }

    /**
     * Picks one random affiliate banner and loads it into imgTest3 at 95% of the drawer's width
     * and 150 px high; for example, a 300 px drawer gives 285 px. Tapping the image opens its
     * redirect URL in a browser. Nothing happens if imgTest3 is absent.
     */
    private static void displayNAVAD(NavigationView nv, Activity activity) {
        if (PTL_MainBoxActivity.ADMOD != 1) return;
        if(nv == null || redirectBannerURLList.isEmpty()){return;}
        int nextInt = new Random().nextInt(redirectBannerURLList.size());
        String imgURL = imageBannerURLList.get(nextInt);
        String gotoURL = redirectBannerURLList.get(nextInt);

        int width = (int) (nv.getWidth()*0.95);
        ImageView imgBox3 = activity.findViewById(R.id.imgTest3);
        if (imgBox3 != null) {
            Picasso.get().load(imgURL).resize(width, 150).into(imgBox3);
            imgBox3.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(gotoURL));
                            activity.startActivity(browserIntent);
                        }
                    }
            );
        }
    }

    /**
     * Shows one self-hosted ad as a modal square popup over main_id, dimming the screen behind it;
     * tapping the image opens gotoURL, and the orange button closes the popup.
     */
    private static void displayPOPUP(Activity activity, String imgURL, final String gotoURL, int type) {

        Log.d("JSON_POP", imgURL);
        View mainView = activity.findViewById(R.id.main_id);
        LayoutInflater inflater = (LayoutInflater) mainView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup, null);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Example: a 1080 px wide screen gives round(972.0) = 972 px for the popup and
        // round(729.0) = 729 px for the image.
        final int popupSize = (int) Math.round(displayMetrics.widthPixels*0.9);
        final int imageSize = (int) Math.round(popupSize*0.75);     // 0.75 of the popup width
        // The popup is square, popupSize on both sides, and focusable from the start.
        popupWindow= new PopupWindow(popupView, popupSize, popupSize, true);
        popupWindow.showAtLocation(mainView, Gravity.CENTER,0,0);

        // The window's root view holds the layout params to change. Without a background it is the
        // content view's direct parent; with one, an extra background layer sits between them, so
        // the root is one level further up.
        View container;
        if (popupWindow.getBackground() == null) {
            container = (View) popupWindow.getContentView().getParent();
        } else {
            container = (View) popupWindow.getContentView().getParent().getParent();
        }
        WindowManager windowManager = (WindowManager) popupWindow.getContentView().getContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) container.getLayoutParams();
        // The assignment replaces every other window flag with dim-behind alone; 0.8 darkens the
        // screen behind the popup strongly.
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.8f;
        windowManager.updateViewLayout(container, params);
        Button btnDismiss = popupView.findViewById(R.id.btnTest2);
        btnDismiss.setBackgroundColor(0xffff6900);
        btnDismiss.setTextColor(Color.WHITE);
        final ImageView iv = popupView.findViewById(R.id.imgTest2);
        Picasso.get().load(imgURL).resize(imageSize, imageSize).into(iv);
        iv.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(gotoURL));
                        activity.startActivity(browserIntent);
                    }
                }
        );
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // Outside touches are consumed by returning true; all other touches pass on to the popup.
        popupWindow.setTouchInterceptor(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE)
                {
                    return true;
                }
                return false;
            }
        });

        // The transparent background is set after the container lookup above, so that lookup
        // reflects the window as it was shown; update applies the new settings.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.update();
        Log.d("JSON_IMGPOPUP", imgURL);
    }

    /**
     * Because && binds tighter than ||, VERIFY_ID == 0 alone makes the result true, and it stays 0
     * until readJSON sets it.
     */
    static boolean verifyInstallerId(Context context) {
        // A list with valid installers package name
        List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));

        // The package name of the app that has installed your app
        final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());

        // true if your app has been downloaded from Play Store, or if the installer check is disabled
        return installer != null && validInstallers.contains(installer) || VERIFY_ID == 0;
    }

    /**
     * Loads an affiliate banner into imgTest at the full screen width and 150 px high and makes a
     * tap open gotoURL; the activity layout must contain imgTest.
     */
    private static void fetchIMG (Activity activity, String imgURL, final String gotoURL) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        ImageView imgBox2 = activity.findViewById(R.id.imgTest);
        Picasso.get().load(imgURL).resize(width, 150).into(imgBox2);
        Log.d("JSON_IMGVIEW", imgBox2.toString());
        imgBox2.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(gotoURL));
                        activity.startActivity(browserIntent);
                    }
                }
        );
    }

    /**
     * Adds an SDK banner to adLayout, and shows a random affiliate banner in imgTest when the SDK
     * banner fails or no banner ID can be found.
     */
    public void BannerAd(final RelativeLayout adLayout, final Activity activity) {
        if(PTL_MainBoxActivity.ADMOD != 1) return;

        if (!verifyInstallerId(activity)) return;

        // In debug mode a fixed ID replaces any ID from the server or preferences.
        if (PTL_MainBoxActivity.IS_DEBUG == 1)
            BANNER_ID = "ca-app-pub-3940256099942544/6300978111";

        // A missing ID is restored from "banner_id", and a blank stored value leaves it null; a
        // known ID is stored there, so it is available on the next launch before any fetch.
        if(BANNER_ID == null) {
            String adsBanner = adsPref.getString("banner_id","");
            if(!adsBanner.trim().equals("")){
                BANNER_ID = adsBanner;
            }
        }else{
            adsPref.edit().putString("banner_id", BANNER_ID).commit();
        }
        // The layout is shown only when an ad loads and is hidden when the ad opens or fails.
        if(BANNER_ID != null) {
            final AdView mAdView = new AdView(activity);
            mAdView.setAdSize(AdSize.BANNER);
            mAdView.setAdUnitId(BANNER_ID);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            adLayout.addView(mAdView);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adLayout.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                    Log.e("BannerAd", "loaded");

                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    adLayout.setVisibility(View.INVISIBLE);
                    Log.e("BannerAd", "opened");

                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    // On failure the AdView is destroyed and the affiliate banner goes into
                    // imgTest, not into adLayout.
                    mAdView.destroy();
                    adLayout.setVisibility(View.INVISIBLE);
                    Log.e("BannerAd", "failed to load: "+loadAdError.getMessage());

                    if(!redirectBannerURLList.isEmpty()){
                        int nextInt = new Random().nextInt(redirectBannerURLList.size());
                        String imgURL = imageBannerURLList.get(nextInt);
                        String gotoURL = redirectBannerURLList.get(nextInt);
                        Log.d("JSON_IMG", imgURL);
                        Log.d("JSON_URL", gotoURL);
                        fetchIMG(activity, imgURL, gotoURL);
                    }
                }
            });
        }else{
            // With no ID from any source, the affiliate banner is used directly.
            if(!redirectBannerURLList.isEmpty()){
                int nextInt = new Random().nextInt(redirectBannerURLList.size());
                String imgURL = imageBannerURLList.get(nextInt);
                String gotoURL = redirectBannerURLList.get(nextInt);
                Log.d("JSON_IMG", imgURL);
                Log.d("JSON_URL", gotoURL);
                fetchIMG(activity, imgURL, gotoURL);
            }
        }
    }

    /**
     * Always loads a fresh interstitial and shows it as soon as it arrives. It neither consults
     * the counter nor reads a stored ID, and does nothing while no interstitial ID is known.
     */
    public void FullscreenAd(final Activity activity) {
        if(PTL_MainBoxActivity.ADMOD != 1) return;

        if (!verifyInstallerId(activity)) return;

        if (PTL_MainBoxActivity.IS_DEBUG == 1)
            INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712";

        if (INTERSTITIAL_ID == null) return;

        // The loading dialog appears before the request, and both load callbacks dismiss it; a
        // loaded ad is shown at once.
        Ad_Popup(activity);

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(activity, INTERSTITIAL_ID, adRequest,
            new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    interstitialAd.show(activity);
                    progressDialog.dismiss();
                }
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    progressDialog.dismiss();
                }
            });
    }

    /**
     * commit writes synchronously, so the next getCount_Ads sees the new value.
     */
    public static void setCount_Ads(Context ctx, int data){
        ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).edit().putInt(Count_Ads, data).commit();
    }
    public static int getCount_Ads(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        // Returns 1 when the counter has never been stored.
        return pref.getInt(Count_Ads,1);
    }

    /**
     * Counts calls and shows an interstitial once the counter reaches adFREQUENCY. It restores or
     * stores the ID the same way BannerAd does, under "interstitial_id".
     */
    public static void FullscreenAd_Counter(final Activity activity){

        if(PTL_MainBoxActivity.ADMOD != 1) return;

        if (!verifyInstallerId(activity)) return;

        if (PTL_MainBoxActivity.IS_DEBUG == 1)
            INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712";


        if(INTERSTITIAL_ID == null) {
            String adsBanner = adsPref.getString("interstitial_id","");
            if(!adsBanner.trim().equals("")){
                INTERSTITIAL_ID = adsBanner;
            }
        }else{
            adsPref.edit().putString("interstitial_id", INTERSTITIAL_ID).commit();
        }

        int count = getCount_Ads(activity);
        // Trace with adFREQUENCY 3: the counter goes 1→2, then 2→3, and on the third call it reads
        // 3, resets to 1 and shows an ad. With adFREQUENCY 1 or less, every call shows one.
        if (count >= adFREQUENCY) {
            setCount_Ads(activity, 1);  // reset counter

            // The counter has already been reset before this block, so an exception, which is
            // silently dropped, still uses up this turn.
            try {
                if (INTERSTITIAL_ID != null) {
                    Ad_Popup(activity);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    InterstitialAd.load(activity, INTERSTITIAL_ID, adRequest,
                            new InterstitialAdLoadCallback() {
                                @Override
                                public void onAdLoaded(InterstitialAd interstitialAd) {
                                    interstitialAd.show(activity);
                                    progressDialog.dismiss();
                                }

                                @Override
                                public void onAdFailedToLoad(LoadAdError loadAdError) {
                                    // fall back to the self-hosted popup ad
                                    progressDialog.dismiss();
                                    // When the SDK has no ad to show, a random self-hosted popup
                                    // is shown instead, if any exist.
                                    show_self_interstitial_ad(activity);
                                }
                            });
                } else {
                    // With no interstitial ID, the self-hosted popup is shown at once.
                    show_self_interstitial_ad(activity);
                }
            } catch (Exception e) {
            }
        } else {
            setCount_Ads(activity, count+1);
        }
    }
    /**
     * Picks a random entry from the parallel popup lists; it logs instead when ads are off or no
     * popup entries were loaded.
     */
    static void show_self_interstitial_ad(Activity activity){
        if(PTL_MainBoxActivity.ADMOD == 1 && redirectPopUpURLList.size()>0){
            Random rand = new Random();
            int nextInt = rand.nextInt(redirectPopUpURLList.size());
            String imgURL = imagePopUpURLList.get(nextInt);
            String gotoURL = redirectPopUpURLList.get(nextInt);
            displayPOPUP(activity, imgURL, gotoURL, NONE);
        }else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.");
        }
    }
    private static void Ad_Popup(Context context) {
        // Cancelable, so the user can close the dialog without waiting for the ad.
        progressDialog = ProgressDialog.show(context, "", "Ad loading . . .\n\nClick outside to close this dialog box.", true);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    /**
     * Downloads the ad configuration off the main thread, then parses it on the main thread, where
     * readJSON may also show affiliate images or a popup.
     */
    static class retrieveData extends AsyncTask<String, String, String> {
        int index = 0;
        HttpURLConnection urlConnection = null;
        Random rn = new Random();

        String visituslink, playstoreads, randomstoreid, admob_banner, admob_interstitial, admob_reward;
        String imgURL, gotoURL;

        /**
         * Each instance collects its entries here, and readJSON appends them to the static lists
         * after the loop.
         */
        List<String> redirectURLs = new ArrayList<>();
        List<String> imageURLs = new ArrayList<>();
        List<String> adTypes = new ArrayList<>();

        List<String> redirectBannerURLs = new ArrayList<>();
        List<String> imageBannerURLs = new ArrayList<>();
        List<String> redirectPopUpURLs = new ArrayList<>();
        List<String> imagePopUpURLs = new ArrayList<>();


        String json;
        Activity activity;
        public retrieveData(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Reads the whole body from affiliatesURL, retrying affiliatesURL2 on a bad status. Lines
         * are joined without separators, which leaves JSON valid.
         */
        @Override
        protected String doInBackground(String... strings) {
            StringBuilder json = new StringBuilder();
            try {
                URL urlAddress = new URL(affiliatesURL);
                urlConnection = (HttpURLConnection) urlAddress.openConnection();
                int statusCode = urlConnection.getResponseCode();
                // Only 200 and 201 are read; any other status moves on to the second URL.
                if (statusCode ==  HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED) {
                    InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        json.append(line);
                    }
                    reader.close();
                } else {
                    // The first connection is closed before the second is opened, so the finally
                    // block disconnects only the current one.
                    urlConnection.disconnect();
                    urlAddress = new URL(affiliatesURL2);
                    urlConnection = (HttpURLConnection) urlAddress.openConnection();
                    statusCode = urlConnection.getResponseCode();
                    if (statusCode ==  HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED) {
                        InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            json.append(line);
                        }
                        reader.close();
                    } else {
                        isAffiliateLoaded = 0;
                    }
                }
            } catch (Exception e) {
                // After an exception the method still returns whatever was read, possibly an empty
                // string, which then fails to parse in onPostExecute.
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            this.json = json.toString();
            Log.d("JSON", this.json);
            return this.json;
        }

        /**
         * Runs on the main thread with the text returned by doInBackground, so readJSON can safely
         * touch views of the activity.
         */
        @Override
        protected void onPostExecute(String result) {
            // The previously stored response is read before the new one is written, so it can
            // serve as the fallback. Only a response that parses replaces it.
            String json = sharedPreferences.getString("adsIDs", "");
            try {
                readJSON(result);
                // readJSON clears isAffiliateLoaded when the response does not parse.
                if (isAffiliateLoaded == 0) throw new JSONException(result);
                //putting values for later use
                sharedPreferences.edit().putString("adsIDs", result).commit();
            } catch (Exception e) {
                // The cached response is parsed only if one was stored; otherwise nothing more is
                // loaded.
                if (!json.isEmpty()) {
                    readJSON(json);
                }
            }
        }

        /**
         * Parses a JSON array of objects with url, img_path and ad_type and dispatches each one on
         * its ad_type. Affiliate entries go into the lists, and settings entries overwrite static
         * fields. It ends by showing affiliate ads where no SDK ID applies.
         */
        private void readJSON(String result) {
            try {
                JSONArray jsonArray = new JSONArray(result);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // getString throws JSONException when a key is missing, which skips the
                    // remaining entries and goes straight to the catch.
                    redirectURLs.add(jsonObject.getString("url"));
                    imageURLs.add(jsonObject.getString("img_path"));
                    adTypes.add(jsonObject.getString("ad_type"));

                    if (jsonObject.getString("ad_type").equals("banner")) {
                        redirectBannerURLs.add(jsonObject.getString("url"));
                        imageBannerURLs.add(jsonObject.getString("img_path"));
                    } else if (jsonObject.getString("ad_type").equals("popup")) {
                        redirectPopUpURLs.add(jsonObject.getString("url"));
                        imagePopUpURLs.add(jsonObject.getString("img_path"));
                    } else if (jsonObject.getString("ad_type").equals("admob_banner")) {
                        admob_banner = jsonObject.getString("url");
                        BANNER_ID = admob_banner;
                    } else if (jsonObject.getString("ad_type").equals("admob_interstitial")) {
                        admob_interstitial = jsonObject.getString("url");
                        INTERSTITIAL_ID = admob_interstitial;
                    } else if (jsonObject.getString("ad_type").equals("admob_reward")) {
                        admob_reward = jsonObject.getString("url");
                        REWARD_ID = admob_reward;
                    } else if (jsonObject.getString("ad_type").equals("playstoreads")) {
                        playstoreads = jsonObject.getString("url");
                        // Example: "1" turns the installer check on; "0" or any other text turns
                        // it off.
                        if (playstoreads.equals("1")) {
                            VERIFY_ID = 1;
                        } else {
                            VERIFY_ID = 0;
                        }
                        Log.d("VERIFY_ID", String.valueOf(VERIFY_ID));
                    } else if (jsonObject.getString("ad_type").equals("randomstoreid")) {
                        randomstoreid = jsonObject.getString("url");
                        if (randomstoreid.equals("1")) {
                            RANDOM_STORE_ID = 1;
                        } else {
                            RANDOM_STORE_ID = 0;
                        }
                        Log.d("RANDOM_STORE_ID", String.valueOf(RANDOM_STORE_ID));
                    } else if (jsonObject.getString("ad_type").equals("visituslink")) {
                        visituslink = jsonObject.getString("url");
                        VISIT_US = visituslink;
                        Log.d("VISIT_US", VISIT_US);
                    } else if (jsonObject.getString("ad_type").equals("admode")) {
                        String adMode = jsonObject.getString("url");
                        // A value outside "0" to "5" leaves adMODE as it was.
                        if (adMode.equals("0")) {
                            adMODE = ALL_ADS;
                        } else if (adMode.equals("1")) {
                            adMODE = BANNER_FULLSCREEN_ADS;
                        } else if (adMode.equals("2")) {
                            adMODE = BANNER_DISPLAY_ADS;
                        } else if (adMode.equals("3")) {
                            adMODE = BANNER_ADS;
                        } else if (adMode.equals("4")) {
                            adMODE = FULLSCREEN_ADS;
                        } else if (adMode.equals("5")) {
                            adMODE = DISPLAY_ADS;
                        }
                        Log.d("AD_MODE", String.valueOf(adMODE));
                    } else if (jsonObject.getString("ad_type").equals("adfrequency")) {
                        String frequency = jsonObject.getString("url");
                        // Text that is not an integer keeps the previous frequency.
                        try {
                            adFREQUENCY = Integer.parseInt(frequency);
                        } catch (Exception e) {
                        }
                        Log.d("AD_FREQUENCY", String.valueOf(adFREQUENCY));
                    } else if (jsonObject.getString("ad_type").equals("link")) {
                        LNK = jsonObject.getString("url");
                        PTL_MainBoxActivity.LINK = LNK;
                        Log.d("LINK", String.valueOf(LNK));
                    } else if (jsonObject.getString("ad_type").equals("marketing")) {
                        MKT = jsonObject.getString("url");
                        // For this entry img_path carries the marketing text, not an image path.
                        MKT_TXT = jsonObject.getString("img_path");
                        PTL_MainBoxActivity.MARKETING = MKT;
                        PTL_MainBoxActivity.MARKETING_TXT = MKT_TXT;
                        Log.d("MARKETING", String.valueOf(MKT));
                        Log.d("MARKETING_TXT", String.valueOf(MKT_TXT));
                    }
                }

                // Appends to the shared lists rather than replacing them.
                redirectBannerURLList.addAll(redirectBannerURLs);
                imageBannerURLList.addAll(imageBannerURLs);

                redirectPopUpURLList.addAll(redirectPopUpURLs);
                imagePopUpURLList.addAll(imagePopUpURLs);

                // With no SDK banner ID in this response, or when the installer check fails, a
                // random affiliate banner is shown at once.
                if((admob_banner == null || admob_banner.isEmpty() || !verifyInstallerId(activity)) && !redirectBannerURLs.isEmpty()) {
                    index = rn.nextInt(redirectBannerURLs.size());
                    imgURL = imageBannerURLs.get(index);
                    gotoURL = redirectBannerURLs.get(index);


                    Log.d("JSON_IMG", imgURL);
                    Log.d("JSON_URL", gotoURL);

                    fetchIMG(activity, imgURL, gotoURL);
                    index = rn.nextInt(redirectBannerURLs.size());
                    imgURL = imageBannerURLs.get(index);
                    gotoURL = redirectBannerURLs.get(index);
                }

                // Likewise, with no interstitial ID or a failed installer check, a random
                // affiliate popup is shown right away.
                if((admob_interstitial == null || admob_interstitial.isEmpty() || !verifyInstallerId(activity)) && !redirectPopUpURLs.isEmpty()) {
                    index = new Random().nextInt(redirectPopUpURLs.size());
                    imgURL = imagePopUpURLs.get(index);
                    gotoURL = redirectPopUpURLs.get(index);

                    // Skipped while the activity is finishing, because the popup needs its window.
                    if (!activity.isFinishing()) {
                        displayPOPUP(activity, imgURL, gotoURL, NONE);
                    }
                }
                // Reached only after the whole array has been processed.
                isAffiliateLoaded = 1;
            } catch (JSONException e) {
                isAffiliateLoaded = 0;
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }

        }
    }
}
