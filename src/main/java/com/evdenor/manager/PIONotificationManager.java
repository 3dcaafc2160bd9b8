/*
 * Singleton that filters incoming FCM push messages and builds image carousel notifications from
 * them. handleMessage accepts only messages whose data has an "rsys_src" value of "orcl" (any
 * case), then hands a RECEIVE intent to an async task; buildCarousel later downloads, scales and
 * dot-marks the images and adds one clickable item per image to a flipper layout. Arrow clicks
 * return through updateCarouselImage, which wraps through the stored image count and position, and
 * image clicks return through handleImageClick. init must run first, because the stored context
 * and persistence manager are used throughout. Interactive categories are kept as JSON strings
 * under one key prefix.
 */
package com.evdenor.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.WorkerThread;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processes FCM messages and builds carousel notification layouts
 */
enum PIONotificationManager implements PIOContextProviderListener {
    /**
     * Sole instance, so the context, builder and persistence manager below are shared by every
     * caller in the process.
     */
    INSTANCE;

    private Context mContext;
    /**
     * Builder from the most recent buildCarousel call; updateCarouselImage rebuilds from it below
     * Android 6, where active notifications cannot be read back.
     */
    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * Created together with the context in init; holds categories, the carousel image count and
     * the current carousel position.
     */
    private EvdeNorPersistenceManager mPersistenceManager;

    /**
     * Initializes this class
     * @param context current context
     */
    void init(Context context) {

        // Only the first call takes effect; later calls keep the earlier context and persistence
        // manager.
        if (mContext == null) {

            mContext = context;
            mPersistenceManager = new EvdeNorPersistenceManager(mContext);
        }
    }

    /**
     * Adds interactive notification category to persistence store
     * @param notificationCategory {@link PIOInteractiveNotificationCategory}
     * @return true if added successfully else false
     */
    boolean addInteractiveNotificationCategory(PIOInteractiveNotificationCategory notificationCategory) {

        // Check if notification category and it's buttons are valid
        if (notificationCategory == null) {

            PIOLogger.e("PIONM aINC Notification category is null");
            return false;
        }

        // The category name becomes the suffix of the storage key, so an empty name is rejected
        // before anything is stored.
        String category = notificationCategory.getCategory();

        if (TextUtils.isEmpty(category)) {

            PIOLogger.e("PIONM aINC Notification category cannot be empty");
            return false;
        }

        List<PIOInteractiveNotificationButton> notificationButtons =
                notificationCategory.getInteractiveNotificationButtons();

        if (notificationButtons == null || notificationButtons.isEmpty()) {

            PIOLogger.e("PIONM aINC Atleast one button is required for this notification category");
            return false;
        }

        // Check if button Ids are duplicated
        for (int outerCounter = 0; outerCounter < notificationButtons.size(); outerCounter++) {

            // Starts after the outer index so each pair is compared once: 3 buttons give 3
            // comparisons (0-1, 0-2, 1-2).
            for (int innerCounter = (outerCounter + 1);
                 innerCounter < notificationButtons.size(); innerCounter++) {

                PIOLogger.d("PIONM", notificationButtons.get(outerCounter).getId() + notificationButtons.get(innerCounter));

                // Id should be unique for each button
                if (notificationButtons.get(outerCounter).getId().equals(notificationButtons.get(innerCounter).getId())) {

                    PIOLogger.e("PIONM aINC ButtonIds should be unique");
                    return false;
                }
            }
        }

        // Saving a category whose name is already stored overwrites the earlier entry; the result
        // is whatever the persistence manager reports.
        return mPersistenceManager.putString("evdenor_notification_category_" + notificationCategory.getCategory(), notificationCategory.toJsonString());
    }

    /**
     * Fetches the {@link PIOInteractiveNotificationCategory} from persistence store
     * @param category category
     * @return {@link PIOInteractiveNotificationCategory}
     */
    PIOInteractiveNotificationCategory getInteractiveNotificationCategory(String category) {

        // Same prefix as addInteractiveNotificationCategory; a missing or empty stored value
        // yields null.
        String flatNotificationCategory = mPersistenceManager.getString("evdenor_notification_category_" + category);

        if (TextUtils.isEmpty(flatNotificationCategory))
            return null;

        return PIOInteractiveNotificationCategory.getObject(flatNotificationCategory);
    }

    /**
     * Deletes interactive notification category from persistence store
     * @param category category
     */
    boolean deleteInteractiveNotificationCategory(String category) {

        if (TextUtils.isEmpty(category)) {

            PIOLogger.e("PIONM aINC Notification category cannot be empty");
            return false;
        }

        // Loads the full category only to confirm that it exists, so a missing category returns
        // false instead of removing nothing.
        PIOInteractiveNotificationCategory notificationCategory = getInteractiveNotificationCategory(category);

        if (notificationCategory != null) {

            return mPersistenceManager.remove("evdenor_notification_category_" + category);

        } else {

            PIOLogger.e("PIONM dINC No such category found");
        }

        return false;
    }

    /**
     * Deletes all interactive notification categories
     */
    void deleteAllInteractiveNotificationCategories() {
        // Removes every key carrying the category prefix, that is, every category saved by
        // addInteractiveNotificationCategory.
        mPersistenceManager.removeAllWithPrefix("evdenor_notification_category_");
    }

    /**
     * Determines if the push was from Responsys
     * @param message remote message from FCM
     * @return true if remote message is meant for {@link com.evdenor.manager.EvdeNorManager},
     * false otherwise
     */
    boolean isResponsysPush( RemoteMessage message) {

        PIOLogger.v("PIONM iRP");

        if (message != null) {

            Map<String, String> data = message.getData();
            // A null data map or a missing key falls through to false.
            if (data != null && data.containsKey("rsys_src")) {

                String source = data.get("rsys_src");
                // Compared ignoring case, so "ORCL" also passes; an empty value is rejected.
                return !TextUtils.isEmpty(source)
                        && source.equalsIgnoreCase("orcl");
            }
        }

        return false;
    }

    /**
     * Handles the remote message received from FCM
     * @param remoteMessage remote message
     */
    void handleMessage(RemoteMessage remoteMessage) {

        PIOLogger.v("PIONM hM");

        // Guards against a call before init, since the async task below needs the application
        // context.
        if (mContext == null) {

            PIOLogger.v("PIONM hM Context is null... call init() first");
            return;
        }

        if (remoteMessage == null) {

            PIOLogger.v("PIONM hM remoteMessage is null");
            return;
        }

        if (!isResponsysPush(remoteMessage)) {

            PIOLogger.v("PIONM hM Ignoring message");
            return;
        }

        // Convert RemoteMessage to Intent
        final Intent pushIntent = new Intent(remoteMessage.toIntent());

        // Convert to regular c2dm intent version
        pushIntent.setAction("com.google.android.c2dm.intent.RECEIVE");

        // Add key to identify FCMIntentService
        pushIntent.putExtra("fr", "fcmis");

        // Further processing happens in PIOFCMAsyncTask, which is given the application context
        // rather than the stored context itself.
        final PIOFCMAsyncTask fcmAsyncTask = new PIOFCMAsyncTask(mContext.getApplicationContext());
        fcmAsyncTask.execute(pushIntent);
    }

    /**
     * Builds carousel layout
     * @param data intent carrying the carousel content
     * @return {@link RemoteViews}
     */
    @WorkerThread //must only be called in background thread
    RemoteViews buildCarousel(@NonNull Intent data, int notificationId, @NonNull NotificationCompat.Builder notifBld) {

        // Kept so updateCarouselImage can rebuild this notification on devices below Android 6.
        mNotificationBuilder = notifBld;
        // Needs init to have run, because mContext supplies the package name and the persistence
        // manager.
        RemoteViews carouselLayout = new RemoteViews(mContext.getPackageName(), R.layout.notification_carousel_layout);

        String carouselContent = data.getStringExtra("rsys_acar");
        // parseCarouselJson returns null when the JSON is invalid or no image could be used; that
        // null is passed straight back to the caller.
        carouselLayout = parseCarouselJson(carouselContent, carouselLayout, data, notificationId);

        if (carouselLayout != null) {

            PIOLogger.v("PIONM bC creating notif with id: " + notificationId);

            // From Android 8 the arrows get explicit broadcast click handlers; below that the
            // flipper advances by itself using the interval set in parseCarouselJson.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                //left arrow

                Intent leftIntent = new Intent(mContext, PIORemoteViewClickReceiver.class);
                // The receiver tells the arrows apart by nav_id, with click_src "nav" marking a
                // navigation click.
                leftIntent.putExtra("nav_id", R.id.notification_nav_left);
                leftIntent.putExtra("click_src", "nav");
                leftIntent.putExtra("notificationId", notificationId);

                // Adding notificationId to a separate base request code for each arrow gives every
                // notification its own pair of PendingIntents, so FLAG_UPDATE_CURRENT does not
                // overwrite another carousel's extras.
                carouselLayout.setOnClickPendingIntent(R.id.notification_nav_left,
                        PendingIntent.getBroadcast(mContext, EvdeNorConstants.ORCL_RSYS_NOTIFICATION_CAROUSEL_NAV_LEFT_REQ_ID + notificationId, leftIntent, PendingIntent.FLAG_UPDATE_CURRENT | PIOCommonUtils.PENDING_INTENT_IMMUTABLE));

                //right arrow

                Intent rightIntent = new Intent(mContext, PIORemoteViewClickReceiver.class);
                rightIntent.putExtra("click_src", "nav");
                rightIntent.putExtra("nav_id", R.id.notification_nav_right);
                rightIntent.putExtra("notificationId", notificationId);

                carouselLayout.setOnClickPendingIntent(R.id.notification_nav_right,
                        PendingIntent.getBroadcast(mContext, EvdeNorConstants.ORCL_RSYS_NOTIFICATION_CAROUSEL_NAV_RIGHT_REQ_ID + notificationId, rightIntent, PendingIntent.FLAG_UPDATE_CURRENT | PIOCommonUtils.PENDING_INTENT_IMMUTABLE));

                // Priority is set only on the Android 8+ path.
                notifBld.setPriority(Notification.PRIORITY_DEFAULT);
            }
        }

        return carouselLayout;
    }

    /**
     * Parses carousel json and fetches images
     * @param carouselContent get carousel property from payload
     * @return {@link RemoteViews}
     */
    @WorkerThread //must only be called in background thread
    private RemoteViews parseCarouselJson(@NonNull String carouselContent,
                                          @NonNull RemoteViews carouselLayout,
                                          @NonNull Intent data,
                                          int notificationId) {

        try {

            // Malformed JSON jumps to the JSONException handler and the method returns null.
            JSONObject carouselProperties = new JSONObject(carouselContent);
            JSONArray jsonImages = carouselProperties.optJSONArray("images");//get images json array
            // "to" is the flip interval in seconds; when it is absent the default constant is
            // used.
            int autoFlipInterval = carouselProperties.optInt("to", EvdeNorConstants.ORCL_RSYS_NOTIFICATION_CAROUSEL_TIMEOUT_IN_SECS_DEFAULT);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                // Seconds are converted to milliseconds, e.g. 5 becomes 5000; this is set only
                // below Android 8, where the flipper auto-advances.
                carouselLayout.setInt(R.id.carousel, "setFlipInterval", autoFlipInterval * 1000);
            }

            // A missing array stops before any download; an empty array passes this check but ends
            // with null below because size is 0.
            if (jsonImages == null) {

                PIOLogger.v("PIONM pCJ No images found in JSON");
                return null;
            }

            //fetch up to 5 images
            int imagesToFetch = jsonImages.length();
            // Only the first entries up to the maximum constant are tried; entries beyond it are
            // never fetched, even when earlier ones fail.
            if (imagesToFetch > EvdeNorConstants.ORCL_RSYS_NOTIFICATION_CAROUSEL_MAX_IMG_COUNT) {
                imagesToFetch = EvdeNorConstants.ORCL_RSYS_NOTIFICATION_CAROUSEL_MAX_IMG_COUNT;
            }

            // Insertion order follows the JSON order, which fixes both the flipper child order and
            // the dot positions.
            final LinkedHashMap<Bitmap, String> imagesMap = new LinkedHashMap<>(EvdeNorConstants.ORCL_RSYS_NOTIFICATION_CAROUSEL_MAX_IMG_COUNT);//LinkedHashMap will prevent images from getting switched around

            for (int i = 0; i < imagesToFetch; i++) {

                // Non-object entries are skipped but still count towards the cap.
                JSONObject mediaObject = jsonImages.optJSONObject(i);

                if (mediaObject == null) {

                    //error with JSON
                    PIOLogger.v("PIONM pCJ obj at " + i + " is null");
                } else {

                    // optString returns an empty string for a missing key, so the emptiness check
                    // below also catches absent fields.
                    String imageUrl = mediaObject.optString("url");
                    String deeplink = mediaObject.optString("dl");
                    PIOLogger.v("PIONM pCJ Getting image.. " + imageUrl);
                    PIOLogger.v("PIONM pCJ Deeplink: " + deeplink);

                    // Both a URL and a deeplink are required; an image without a deeplink is never
                    // shown.
                    if (!TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(deeplink)) {

                        try {

                            // The download is synchronous on this thread, which is why the method
                            // must run off the main thread.
                            URL url = new URL(imageUrl);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inMutable = true;//used later for adding dots
                            InputStream stream = url.openStream();
                            Bitmap image = BitmapFactory.decodeStream(stream, null, options);
                            stream.close();

                            // decodeStream returns null for data it cannot decode; such an entry
                            // is dropped and later positions shift up.
                            if (image == null) {

                                //decoding error
                                PIOLogger.v("PIONM pCJ Error decoding fetched image");
                            } else {

                                //add to map
                                imagesMap.put(image, deeplink);
                            }
                        } catch (IOException exception) {

                            //error fetching image
                            PIOLogger.v("PIONM pCJ Error fetching image: " + exception.getMessage());
                        }

                    } else {

                        PIOLogger.v("PIONM pCJ url/dl is null");
                    }
                }
            }

            // Counts only images that downloaded and decoded, so it can be below imagesToFetch;
            // the dots and the stored count both use this value.
            int size = imagesMap.size();//actual number of images that will show

            // Positions are 1-based to match the dot loop in addDotsToImage.
            int position = 1;
            for (Map.Entry<Bitmap, String> entry : imagesMap.entrySet()) {

                Bitmap image = entry.getKey();
                String deeplink = entry.getValue();

                final RemoteViews remoteViewsItem = new RemoteViews(mContext.getPackageName(), R.layout.item_carousel);
                // Resized before the dots are drawn, so their bottom padding is measured against
                // the scaled height.
                image = resize(image);
                image = addDotsToImage(image, position, size);

                remoteViewsItem.setImageViewBitmap(R.id.image, image);

                final Intent intent = new Intent(mContext, PIORemoteViewClickReceiver.class);
                // The original payload extras are copied first, then the click-specific extras are
                // written on top of them.
                intent.replaceExtras(data);//add RemoteMessage extras
                intent.putExtra("click_src", "image");
                intent.putExtra("notificationId", notificationId);
                intent.putExtra("dl", deeplink);

                // Adding the position to the request code keeps each image's PendingIntent
                // distinct, so FLAG_UPDATE_CURRENT does not replace one image's deeplink with
                // another's.
                final PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, (int) System.currentTimeMillis() + position, intent, PendingIntent.FLAG_UPDATE_CURRENT | PIOCommonUtils.PENDING_INTENT_IMMUTABLE);

                remoteViewsItem.setOnClickPendingIntent(R.id.image, pendingIntent);

                // Children are appended in order, so child index equals position minus 1, which
                // setDisplayedChild in updateCarouselImage relies on.
                carouselLayout.addView(R.id.carousel, remoteViewsItem);//add view to layout

                position++;
            }

            // With no usable images the layout is discarded and null is returned.
            if (size > 0) {

                // Stored under a single key, so updateCarouselImage wraps using the count of the
                // latest carousel built.
                mPersistenceManager.putInt("carousel_image_count", size);
                return carouselLayout;
            }

        } catch (JSONException exception) {

            // Falls through to the null return below.
            PIOLogger.v("PIONM pCJ Error building carousel: " + exception.getMessage());
        }

        return null;
    }

    /**
     * Fetches {@link Notification} and shows the next or previous carousel image
     * @param id id of the notification to update
     */
    void updateCarouselImage(@NonNull Context context, int id, boolean isNextClicked, boolean isPrevClicked) {
        PIOLogger.v("PIONM uCI");


        Notification notification;

        // Below Android 6 it falls back to the builder from the last buildCarousel call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//activeNotifications requires android 6

            notification = getActiveNotification(id);
        } else {

            notification = mNotificationBuilder.build();
        }

        if (notification != null) {

            // Null when the notification has no big view and the device is below Android 7, in
            // which case nothing is updated.
            final RemoteViews carouselLayout = getCurrentRemoteView(context, notification);

            if (carouselLayout != null) {

                // The wrap example with 4 images gives maxPosition 3: next from 3 goes to 4, which
                // resets to 0; previous from 0 goes to -1, which becomes 3.
                final int imageCount = mPersistenceManager.getInt("carousel_image_count");
                int currentPosition = mPersistenceManager.getInt("carousel_position");
                final int maxPosition = imageCount - 1;

                if (isNextClicked) {

                    currentPosition++;

                    if (currentPosition > maxPosition) currentPosition = 0; //loop

                } else if (isPrevClicked) {

                    currentPosition--;

                    if (currentPosition < 0) currentPosition = maxPosition;//loop
                }

                // The index matches the order in which parseCarouselJson added the children.
                carouselLayout.setDisplayedChild(R.id.carousel, currentPosition);//take viewFlipper to this pos
                mPersistenceManager.putInt("carousel_position", currentPosition);//update persistence
                final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                // Posting again under the same id replaces the shown notification with the moved
                // flipper.
                notificationManager.notify(id, notification);//update notification with new image
            }
        }
    }

    /**
     * Handles image click and lands user onto said deeplink
     * @param intent from notification
     */
    void handleImageClick(@NonNull Context context, @NonNull Intent intent) {

        //make sure image click intent is being handled
        if (intent.hasExtra("dl")) {

            // -1 when the extra is missing.
            final int notificationId = intent.getIntExtra("notificationId", -1);

            // Uses the stored context, so init must have run even though a context is passed in.
            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
            // The notification is removed before anything is launched.
            notificationManager.cancel(notificationId);

            // Sent before startActivity so the notification shade is dismissed and the launched
            // screen can be seen.
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));//launch this first

            String deeplink = intent.getStringExtra("dl");

            PIOLogger.v("PIONM hIC Launching " + deeplink);

            final Intent launchIntent;

            // A present but empty "dl" value also falls back to the default launch.
            if (!TextUtils.isEmpty(deeplink)) {

                launchIntent = new Intent(Intent.ACTION_VIEW);
                // The system resolves the URI to whatever activity handles its scheme.
                launchIntent.setData(Uri.parse(deeplink));
                // NEW_TASK is required because the context here may not be an activity, for
                // example a broadcast receiver.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                //Default experience if deeplink is null

                launchIntent = new Intent(mContext, EvdeNorActivityLauncher.class);
                launchIntent.putExtra("evdeNorLaunchSource", "pushNotification");
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // All click extras, including the copied payload, are forwarded to the launcher
                // activity.
                launchIntent.putExtras(intent);
            }

            try {
                // When no activity handles the deeplink, the error is only logged and nothing else
                // is launched.
                context.startActivity(launchIntent);
            } catch (ActivityNotFoundException exception) {

                PIOLogger.v("PIONM hIC " + exception.getMessage());
            }
        }
    }

    /**
     * Fetches the current {@link RemoteViews}
     * for given {@link Notification}
     * @param notification of which contentView is needed
     * @return {@link RemoteViews}
     */
    private RemoteViews getCurrentRemoteView(@NonNull Context context, @NonNull Notification notification) {

        // A big view set on the notification is reused directly; otherwise Android 7+ rebuilds it
        // from the notification.
        if (notification.bigContentView != null) {

            return notification.bigContentView;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){

            // recoverBuilder reconstructs a builder from the posted notification, and
            // createBigContentView regenerates the expanded layout.
            return Notification.Builder.recoverBuilder(context, notification).createBigContentView();
        }

        return null;
    }

    /**
     * Draws one dot per image on the image
     * @param image to add dots to
     * @param imgShowing show highlighted dot for this position
     * @return Bitmap with dots
     */
    @NonNull
    private Bitmap addDotsToImage(@NonNull Bitmap image, int imgShowing, int total) {

        // The dots are drawn directly into the given bitmap, which must therefore be mutable; the
        // same object is returned.
        final Canvas canvas = new Canvas(image);

        final int canvasWidth = canvas.getWidth();
        final int canvasHeight = canvas.getHeight();

        final float radius = 10;
        float spacingIndex = 10;

        // Example with width 1080 and 3 images: cx starts at 540 - 48 = 492, and the dots land at
        // 492, 532 and 572.
        float cx = (canvasWidth / 2.0F) - (32.0F * total / 2.0F);//center the dots
        // A pixel offset, not dp, so the gap looks smaller on denser screens.
        final float cy = (canvasHeight - 19);//constant padding from bottom

        //light dot for the image showing
        final Paint paintImgShowing = new Paint();
        paintImgShowing.setColor(Color.argb(178, 238, 238, 238));//70% white
        paintImgShowing.setAntiAlias(true);

        //dark dot for the other images
        Paint paintImgNotShowing = new Paint();
        paintImgNotShowing.setColor(Color.argb(178, 68, 68, 68));//70% dark grey
        paintImgNotShowing.setAntiAlias(true);

        //draw
        canvas.save();

        // i runs from 1 to total, so imgShowing must be 1-based to highlight a dot.
        for (int i = 1; i <= total; i++) {

            if (i == imgShowing) {

                canvas.drawCircle(cx, cy, radius, paintImgShowing);
            } else {

                canvas.drawCircle(cx, cy, radius, paintImgNotShowing);
            }

            cx += 40.0F;//draw next dot to the right of previous dot with some spacing
        }

        // Pairs with save above; no transforms are applied in between.
        canvas.restore();

        return image;
    }

    /**
     * Resizes a {@link Bitmap} to screen/carousel width and 192dp height
     * @param image to be resized
     * @return resized image
     */
    private Bitmap resize(Bitmap image) {

        final Resources resources = mContext.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();

        final int screenDensity = metrics.densityDpi;
        final int maxWidth = metrics.widthPixels;
        // Converts 192 dp to pixels; at 480 dpi this gives 192*480/160 = 576.
        final int maxHeight = (192 * screenDensity)/DisplayMetrics.DENSITY_MEDIUM;

        final int width = image.getWidth();
        final int height = image.getHeight();

        final float ratioBitmap = (float) width / height;
        final float ratioMax = (float) maxWidth / maxHeight;

        int finalWidth = maxWidth;
        int finalHeight = maxHeight;

        // Fits the image inside the width-by-height box while keeping its aspect ratio. With a
        // 1080x576 box (ratio 1.875), an 800x800 image (ratio 1) becomes 576x576; a 2000x500 image
        // (ratio 4) becomes 1080x270.
        if (ratioMax > ratioBitmap) {

            finalWidth = (int) ((float)maxHeight * ratioBitmap);
        } else {

            finalHeight = (int) ((float)maxWidth / ratioBitmap);
        }

        image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);

        return image;
    }

    /**
     * Fetches the active notification with the given id
     * @return the active notification, or null if none matches
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public Notification getActiveNotification(int id) {

        // Needs init to have run so that mContext is set.
        final NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        final StatusBarNotification[] statusBarNotifications = manager.getActiveNotifications();

        // Matches on id alone and returns the first hit, ignoring notification tags.
        for (StatusBarNotification statusBarNotification : statusBarNotifications) {

            if (statusBarNotification.getId() == id) {

                return statusBarNotification.getNotification();
            }
        }

        return null;
    }

    /**
     * Only the REGISTER context type yields a map; every other type gets null.
     */
    @Override
    public Map<String, String> provideContext(PIOContextType contextType) {

        if (contextType == PIOContextType.REGISTER)
            return getRegistrationContext();

        return null;
    }

    private Map<String, String> getRegistrationContext() {

        if (mContext == null) {

            PIOLogger.v("PIONM gRC context is null, call init first.");
            return null;
        }

        final Map<String, String> registrationContext = new HashMap<>();
        // The value is a JSON array string, see getPermStatus.
        registrationContext.put("perm", PIONotificationManager.INSTANCE.getPermStatus());
        return registrationContext;
    }

    private String getPermStatus() {

        final JSONArray permStatus = new JSONArray();

        final NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(INSTANCE.mContext);
        // Produces ["alerts"] when notifications are enabled for the app, otherwise [].
        final boolean notificationsEnabled = notificationManager.areNotificationsEnabled();

        if (notificationsEnabled)
            permStatus.put("alerts");

        return permStatus.toString();
    }
}
