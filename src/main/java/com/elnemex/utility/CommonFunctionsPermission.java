/*
 * Static helpers that check the runtime permissions for calendar, external storage and fine
 * location, then either run the action that needs them or ask for them. Below API 23 (M)
 * permissions come with the install, so the action runs at once; from M on, a self-check chooses
 * between running and requesting. Calendar and location requests go through ActivityCompat with
 * request codes 0 and 4, so their results arrive in the activity's onRequestPermissionsResult. The
 * calendar event waiting for that result is parked in the static eventoCalendario. When a
 * rationale is due, a BlockAlert dialog explains why and offers to ask again.
 */
package com.elnemex.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.View;

import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
import com.elnemex.models.Event;
import com.elnemex.pinevent.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class CommonFunctionsPermission {

    /**
     * The event whose calendar entry waits for the permission; MainActivity adds it once granted.
     */
    public static Event eventoCalendario;

    // Check Calendar Permission
    public static void checkForCalendarPermission(final Event em, final Activity context, final View layout, final int action){

        // action 2 adds em to the device calendar and action 3 deletes its entry by em.id; any
        // other action does nothing. Below API 14 (ICE_CREAM_SANDWICH) the method does nothing at
        // all.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){

            // Before M permissions are granted at install time
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){

                if(action == 2){
                    // lancio l'aggiunta al calendario
                    CommonFunctionsEvent.addEventToCalendar(em, context);
                }else if(action == 3){
                    // lancio la cancellazione dell'evento dal calendario
                    CommonFunctionsEvent.deleteCalendarEntry(context, em.id);
                }

            }else{
                // READ_CALENDAR and WRITE_CALENDAR must both be granted; holding only one of them
                // counts as missing.
                if((ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)){

                    if(action == 2){
                        // lancio l'aggiunta al calendario
                        CommonFunctionsEvent.addEventToCalendar(em, context);
                    }else if(action == 3){
                        // lancio la cancellazione dell'evento dal calendario
                        CommonFunctionsEvent.deleteCalendarEntry(context, em.id);
                    }

                }else{

                    // Permission is missing and must be requested.
                    if(action == 2){
                        // Only an add asks for permission, so a delete without permission does
                        // nothing. After the grant MainActivity makes the add (request code 0).
                        requestForCalendarPermission(em, context, layout);
                    }

                }

            }

        }
    }

    /**
     * Item 0 asks again with request code 0, the same code requestForCalendarPermission uses, so
     * both paths end in the same result handling. Item 1 requests nothing.
     */
    public static void explainPermissionCalendar(final Activity activity){

        BlockAlert blockAlert = new BlockAlert(activity){
            @Override
            public Boolean touchInterceptor(MotionEvent event){
                // Answers true only for a touch outside the alert (ACTION_OUTSIDE).
                return event.getAction() == MotionEvent.ACTION_OUTSIDE;
            }
        };

        blockAlert.setHeaderTitle(activity.getString(R.string.permission_denied));

        blockAlert.setHeaderMessage(activity.getString(R.string.permission_calendar_rationale));

        blockAlert.add(0, activity.getString(R.string.richiedi), 0);
        blockAlert.add(1, activity.getString(R.string.iam_sure), 1);
        blockAlert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener(){

            @Override
            public void onItemSelected(BlockItem item){
                switch (item.getItemId()){
                    case 0:
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 0);
                        break;
                    case 1:
                        break;
                }
            }

        });

        blockAlert.show();
    }

    // Show permission for calendar explanation to user, if needed; Otherwise, request permission.
    public static void requestForCalendarPermission(final Event em, final Activity context, final View layout){
        // The event is stored before asking because the grant arrives later, in the activity,
        // which then needs it to make the add. A newer request replaces an older pending event.
        eventoCalendario = em;
        // The explanation appears only when the system says a rationale is due for both
        // permissions. Otherwise, including the very first request and a permanent denial, the
        // system dialog is requested directly.
        if(ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.READ_CALENDAR) && ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_CALENDAR)){
            PLog.d("shouldShowRequestPermissionRationale true");
            explainPermissionCalendar(context);
        }else{
            PLog.d("devo chiedere il permesso");
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 0);
        }
    }

    // Check WriteExternalStorage Permission
    public static void checkForWriteExternalStoragePermission(final Activity context, final String photo, final View viewContainer){
        // Below API 14 nothing happens. Below M the image is saved at once. From M on,
        // WRITE_EXTERNAL_STORAGE must already be granted; otherwise it is requested, and this call
        // saves nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                // Azione da compiere: aggiunta immagine alla galleria
                actionPermissionWrite(photo, context, viewContainer);

            }else{
                if(ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                    // Azione da compiere: aggiunta immagine alla galleria
                    actionPermissionWrite(photo, context, viewContainer);
                }else{
                    // Permission is missing and must be requested.
                    CommonFunctions.requestForWriteExternalStoragePermission(context);
                }
            }

        }
    }

    // Picasso holds a Target only weakly: this keeps the one of a save until its image arrives or fails
    private static Target saveTarget;

    // Aggiunta immagine alla galleria
    public static void actionPermissionWrite(final String photo, final Activity context, final View viewContainer){
        // serve prendere la photo sotto forma di Bitmap
        Picasso.with(context).load(photo).into(saveTarget = new Target(){
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from){
                // The field is cleared before saving, so the used Target can be collected. A newer
                // save overwrites the field, and after that only the newer Target is held.
                saveTarget = null;
                // Aggiunta immagine alla galleria
                CommonFunctionsEvent.addImageToGallery(photo, context, bitmap, viewContainer);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable){
                // On failure nothing is added to the gallery; the field is only released.
                saveTarget = null;
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable){
            }
        });
    }

    /**
     * Returns true only when action is 4 and fine location is usable: always below M, and from M
     * on only when granted. Any other action, or an API level below 14, gives false. The method
     * only checks and never requests.
     */
    public static boolean checkForLocalizationPermission(final Context context, final int action){
        PLog.d("checkForLocalizationPermission");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){

                if(action == 4){
                    return true;
                }

            }else{
                // Only ACCESS_FINE_LOCATION is checked, so holding coarse location alone counts as
                // not granted.
                if(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){

                    if(action == 4){
                        return true;
                    }
                }else{

                    if(action == 4){
                        return false;
                    }
                }

            }

        }

        return false;
    }

    /**
     * textDialog is shown as the dialog's message.
     */
    public static void explainPermissionLocalization(final Activity context, final String textDialog){
        PLog.d("Dialog explainPermissionLocalization");
        BlockAlert blockAlert = new BlockAlert(context){
            @Override
            public Boolean touchInterceptor(MotionEvent event){
                return event.getAction() == MotionEvent.ACTION_OUTSIDE;
            }
        };

        blockAlert.setHeaderTitle(context.getString(R.string.permission_denied));

        blockAlert.setHeaderMessage(textDialog);

        blockAlert.add(0, context.getString(R.string.richiedi), 0);
        blockAlert.add(1, context.getString(R.string.iam_sure), 1);
        blockAlert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener(){

            @Override
            public void onItemSelected(BlockItem item){
                switch (item.getItemId()){
                    case 0:
                        // Request code 4 matches the location action number in
                        // checkForLocalizationPermission and differs from the calendar's 0, so the
                        // activity can tell the two results apart.
                        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 4);
                        break;
                    case 1:
                        break;
                }
            }

        });

        blockAlert.show();
    }

}
