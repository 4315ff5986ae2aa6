/*
 * Process-wide Application object that exposes itself through a static getInstance and holds state
 * shared by every screen. onCreate sets up the Twitter kit and Fabric, which adds Crashlytics only
 * in non-debuggable builds. It also sets up the Facebook SDK and the Universal Image Loader, wipes
 * the Volley disk cache, and creates a fresh PinEventSession. The remaining fields are feature
 * switches with built-in defaults, plus the device id and current screen, each reached through
 * plain getters and setters. setCurrentScreen is the one setter with side effects: it logs the
 * screen and sends it to analytics.
 */
package com.elnemex.pinevent;

import android.graphics.Bitmap;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.elnemex.models.PinEventScreen;
import com.elnemex.models.PinEventSession;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.Constants;
import com.elnemex.utility.PLog;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import io.fabric.sdk.android.Fabric;

public class PineventApplication extends MultiDexApplication {

    /**
     * Assigned partway through onCreate, so getInstance returns null to anything that runs before
     * that point, including callbacks made during the Twitter and Fabric setup.
     */
    private static PineventApplication instance;

    public static PineventApplication getInstance() {
        return instance;
    }

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Feature switches below start at these defaults on every process start; nothing here persists
     * them, so changes made through the setters last only as long as the process.
     */
    private int singleMultiEvents = Constants.singleMultiEvents.SINGLE_EVENTS;
    private boolean isPossibleSkipLogin = false;
    private boolean mandatoryCode = true;
    private boolean thereIsTutorial = false;
    private boolean slideAlwaysAvailable = false;
    private boolean registrationMoreSimply = false;
    private boolean checkInViaQRCode = true;
    private boolean partecipantsVisible = true;
    private boolean hideLiveTweetWithoutHashtag = true;
    private boolean loginOnlyEmailPsw = false;
    private boolean shareSocial = false;
    private boolean creditsPage = false;
    private boolean photoGallery = true;
    private int indiceCronologiaDaNasconderePerSingleEvents = 1;
    private PinEventSession session = null;
    private PinEventScreen currentScreen = PinEventScreen.START;
    /**
     * Empty until setDeviceId is called; the notifications request sends whatever value is held at
     * that moment as its udid parameter.
     */
    private String deviceId = "";

    @Override
    public void onCreate( ){
        super.onCreate();

        final TwitterConfig authConfig = new TwitterConfig.Builder(this)
                .logger(new DefaultLogger(Log.DEBUG))
                .twitterAuthConfig(new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET"))
                .debug(true)
                .build();
        Twitter.initialize(authConfig);


        if (!PLog.isDebuggable()) {
            // Crash reporting is turned on only when the build is not debuggable; debug builds
            // start Fabric with no kits.
            Fabric.with(this, new Crashlytics());
        } else {
            Fabric.with(this);
        }
        instance = this;

        FacebookSdk.sdkInitialize(getApplicationContext());

        DisplayImageOptions.Builder builderDisplayImageOptions = new DisplayImageOptions.Builder();
        // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, halving bitmap memory at
        // the cost of alpha. EXACTLY decodes to the target view size. Failed, loading and empty
        // URIs all show the same placeholder drawable. Images are cached on disk only, not in
        // memory.
        DisplayImageOptions displayOptions = builderDisplayImageOptions.bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .showImageOnFail(R.drawable.placeholder)
                .showImageOnLoading(R.drawable.placeholder)
                .showImageForEmptyUri(R.drawable.placeholder)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .build();

        // Six loader threads, a weak-reference memory cache, and one cached size per image URI in
        // memory.
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(getApplicationContext()).writeDebugLogs().
                memoryCache(new WeakMemoryCache()).
                defaultDisplayImageOptions(displayOptions).
                threadPoolSize(6).
                denyCacheImageMultipleSizesInMemory().memoryCache(new WeakMemoryCache());

        ImageLoaderConfiguration config = configBuilder.build();

        // configuring imageLoader

        ImageLoader.getInstance().init(config);

        ImageLoader imageLoaderCache = ImageLoader.getInstance();
        // Empties the loader's memory cache right after init, so a process start never reuses
        // bitmaps held in memory.
        imageLoaderCache.clearMemoryCache();

        // This queue exists only to reach Volley's disk cache and empty it at startup; stopping it
        // afterwards ends its dispatcher threads, so it is not used for requests.
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        queue.getCache().clear();
        queue.stop();

        // Each process start begins with an empty session; setSession can later replace it.
        session = new PinEventSession();

    }

    /**
     * synchronized makes concurrent first calls share one lazily created FirebaseAnalytics
     * instance.
     */
    synchronized public FirebaseAnalytics getDefaultTracker() {

        if (mFirebaseAnalytics == null) {
            // Obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        }
        return mFirebaseAnalytics;
    }

    public PinEventSession getSession() {
        return session;
    }

    public void setSession(PinEventSession session) {
        this.session = session;
    }

    public PinEventScreen getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Besides storing the value, this logs it and reports a screen view, so every caller causes an
     * analytics event.
     */
    public void setCurrentScreen(PinEventScreen currentScreen) {
        this.currentScreen = currentScreen;
        PLog.d("Analytics - current screen: " + currentScreen.toString());
        CommonFunctions.analyticsSendScreen(currentScreen.toString(), this);
    }


    public String getDeviceId_2() {
        return deviceId;
    }

    public boolean isRegistrationMoreSimply() {
        return registrationMoreSimply;
    }

    public void setRegistrationMoreSimply(boolean registrationMoreSimply) {
        this.registrationMoreSimply = registrationMoreSimply;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getSingleMultiEvents() {
        return singleMultiEvents;
    }

    public void setSingleMultiEvents(int singleMultiEvents) {
        this.singleMultiEvents = singleMultiEvents;
    }

    public int getIndiceCronologiaDaNasconderePerSingleEvents() {
        return indiceCronologiaDaNasconderePerSingleEvents;
    }

    public void setIndiceCronologiaDaNasconderePerSingleEvents(int indiceCronologiaDaNasconderePerSingleEvents) {
        this.indiceCronologiaDaNasconderePerSingleEvents = indiceCronologiaDaNasconderePerSingleEvents;
    }

    public boolean isPossibleSkipLogin() {
        return isPossibleSkipLogin;
    }

    public void setIsPossibleSkipLogin(boolean isPossibleSkipLogin) {
        this.isPossibleSkipLogin = isPossibleSkipLogin;
    }

    public boolean isThereIsTutorial() {
        return thereIsTutorial;
    }

    public void setThereIsTutorial(boolean thereIsTutorial) {
        this.thereIsTutorial = thereIsTutorial;
    }

    public boolean isMandatoryCode() {
        return mandatoryCode;
    }

    public void setMandatoryCode(boolean mandatoryCode) {
        this.mandatoryCode = mandatoryCode;
    }
    public boolean isSlideAlwaysAvailable() {
        return slideAlwaysAvailable;
    }

    public void setSlideAlwaysAvailable(boolean slideAlwaysAvailable) {
        this.slideAlwaysAvailable = slideAlwaysAvailable;
    }

    public boolean isCheckInViaQRCode() {
        return checkInViaQRCode;
    }

    public void setCheckInViaQRCode(boolean checkInViaQRCode) {
        this.checkInViaQRCode = checkInViaQRCode;
    }
    public boolean isPartecipantsVisible() {
        return partecipantsVisible;
    }

    public void setPartecipantsVisible(boolean partecipantsVisible) {
        this.partecipantsVisible = partecipantsVisible;
    }

    public boolean isCreditsPage() {
        return creditsPage;
    }

    public void setCreditsPage(boolean creditsPage) {
        this.creditsPage = creditsPage;
    }

    public boolean isPhotoGallery() {
        return photoGallery;
    }

    public void setPhotoGallery(boolean photoGallery) {
        this.photoGallery = photoGallery;
    }


    public boolean isHideLiveTweetWithoutHashtag() {
        return hideLiveTweetWithoutHashtag;
    }

    public void setHideLiveTweetWithoutHashtag(boolean hideLiveTweetWithoutHashtag) {
        this.hideLiveTweetWithoutHashtag = hideLiveTweetWithoutHashtag;
    }

    public boolean isLoginOnlyEmailPsw() {
        return loginOnlyEmailPsw;
    }

    public void setLoginOnlyEmailPsw(boolean loginOnlyEmailPsw) {
        this.loginOnlyEmailPsw = loginOnlyEmailPsw;
    }

    public boolean isShareSocial() {
        return shareSocial;
    }

    public void setShareSocial(boolean shareSocial) {
        this.shareSocial = shareSocial;
    }
}
