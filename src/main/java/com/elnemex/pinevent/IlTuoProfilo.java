/*
 * Shows and edits the signed-in user's profile inside MainActivity. onCreateView inflates the
 * layout, fills the fields from the application-wide session object and then calls onClick to
 * attach the button handlers. Edits to company, role and mail, password changes and logout post
 * form parameters through CommonFunctions.getRequest. A new profile picture is uploaded as a
 * multipart request to change_pic.php; it can come from a linked social account, a Twitter lookup,
 * a gallery file or a camera bitmap. Gallery, camera, permission and Twitter login results come
 * back through onActivityResult and onRequestPermissionsResult, which feed cambiaImmagineProfilo.
 * Shared state lives in PineventApplication's session, PreferencesManager and the social client
 * singletons, which logout reads before deleteAllInfo clears them.
 */
package com.elnemex.pinevent;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
import com.elnemex.components.FileChooser;
import com.elnemex.facebook.FacebookClient;
import com.elnemex.linkedin.LinkedinClient;
import com.elnemex.models.PinEventScreen;
import com.elnemex.twitter.PinEventTwitterApi;
import com.elnemex.twitter.TwitterClient;
import com.elnemex.twitter.TwitterUser;
import com.elnemex.twitter.UserService;
import com.elnemex.utility.AnimationFactory;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The host must be MainActivity: onCreateView, onClick, logoutAccount, deleteAllInfo and the
 * upload listener all cast the activity to it, so any other host fails with ClassCastException.
 */
public class IlTuoProfilo extends Fragment {

    // Salt appended to the id before hashing the logout "auth" parameter
    private static final String AUTH_SALT = "AUTH_SALT_PLACEHOLDER";

    /**
     * Views are looked up once in onCreateView, and the handlers below use them without null
     * checks, so none of those handlers may run before the view exists.
     */
    Button editPicProfile, aggiornaInfo, logoutAccount, cambiaPassText, changePwdButton;
    EditText editProfileMail, editEditProfileCompany, editEditProfilePosition, editEditProfilePwd, editEditProfileConfirmPwd;
    TextView editProfileName, editProfileSurname;
    ImageView profilePic;
    TwitterLoginButton twitterButtonProfile;
    LinearLayout socialIcons, cambiaPassView, parentView;
    /**
     * Host activity, captured in onCreateView and null until then. It is the Context for toasts,
     * preferences, analytics and requests.
     */
    Activity context;

    ImageButton facebookButton, linkedinButton, twitterButton = null;

    /**
     * Progress overlay. It is made visible when a request starts and hidden in both the success
     * and error listener, so any new request path has to hide it on every exit.
     */
    RelativeLayout pb;

    /**
     * Counts refused storage and camera permission requests per fragment instance. The explanation
     * dialog is shown only while the matching count is still zero, so later refusals just
     * increment it.
     */
    int storageCount = 0;
    int cameraCount = 0;

    public void IlTuoProfilo() {
    }

    /**
     * Builds the fragment with an empty argument Bundle; no code here reads arguments, and all
     * data comes from the session in onCreateView.
     */
    public static Fragment newInstance() {
        Fragment fragment = new IlTuoProfilo();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.profile_view, container,
                false);

        context =  getActivity();
        pb = (RelativeLayout) rootView.findViewById(R.id.progress_bar);

        editEditProfilePwd = (EditText) rootView.findViewById(R.id.editEditProfilePwd);
        editEditProfileConfirmPwd = (EditText) rootView.findViewById(R.id.editEditProfileConfirmPwd);
        cambiaPassView = (LinearLayout) rootView.findViewById(R.id.cambiaPassView);

        editEditProfileCompany = (EditText) rootView.findViewById(R.id.editEditProfileCompany);
        editEditProfilePosition = (EditText) rootView.findViewById(R.id.editEditProfilePosition);
        editProfileMail = (EditText) rootView.findViewById(R.id.editEditProfileMail);
        editProfileName = (TextView) rootView.findViewById(R.id.editEditProfileName);
        editProfileSurname = (TextView) rootView.findViewById(R.id.editEditProfileSurname);
        socialIcons = (LinearLayout) rootView.findViewById(R.id.profile_icons);

        twitterButtonProfile = (TwitterLoginButton) rootView.findViewById(R.id.twitter_login_button_profile);
        profilePic = (ImageView) rootView.findViewById(R.id.profilePic);

        facebookButton = (ImageButton) rootView.findViewById(R.id.profile_button1);
        linkedinButton = (ImageButton) rootView.findViewById(R.id.profile_button2);
        twitterButton = (ImageButton) rootView.findViewById(R.id.profile_button3);

        aggiornaInfo = (Button) rootView.findViewById(R.id.editProfile);
        editPicProfile = (Button) rootView.findViewById(R.id.editPicProfile);
        cambiaPassText = (Button) rootView.findViewById(R.id.cambiaPassText);
        changePwdButton = (Button) rootView.findViewById(R.id.changePwdButton);
        logoutAccount = (Button) rootView.findViewById(R.id.logoutAccount);
        parentView = (LinearLayout) rootView.findViewById(R.id.parent_view);


        // The host's toolbar is forced visible and retitled each time this view is created.
        MainActivity parent = ((MainActivity) context);

        parent.toolbar.setVisibility(View.VISIBLE);

        parent.title.setText(getString(R.string.tuo_profilo));
        // Records the current screen; onResume repeats this so the value is set again when the
        // fragment returns to the foreground.
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.PROFILE);

        // Accounts limited to email and password lose the whole social-link row. onClick still
        // attaches listeners, but the buttons are hidden.
        if (PineventApplication.getInstance().isLoginOnlyEmailPsw()){
            socialIcons.setVisibility(View.GONE);
        }


        // Callback for the hidden TwitterLoginButton. On success it reads the session from the
        // session manager rather than from result and hands the id, token and session to
        // TwitterClient.loadMyInfo. Failures are only logged.
        Callback<TwitterSession> cb_twitter = new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {

                TwitterSession session =
                        TwitterCore.getInstance().getSessionManager().getActiveSession();

                TwitterAuthToken authToken = session.getAuthToken();
                PLog.d(context, "userid" + session.getUserId());
                PLog.d(context, session.getUserName());
                TwitterClient.getInstance().loadMyInfo(session.getUserId(), authToken.token, session, context);

            }



            @Override
            public void failure(TwitterException e) {
                PLog.d(context, "twitterButton: failure");
            }
        };

        // Registers the callback on the hidden login button. onClick and the photo menu later
        // register their own callbacks on this same button before clicking it.
        MainActivity act = (MainActivity) getActivity();
        act.buttonTwitterLogin(twitterButtonProfile, cb_twitter);

        // Fields are filled from the in-memory session, not from the server. aggiornaInfo writes
        // successful edits back into the same session, so a recreated view shows them.
        Utils.setRemoteImagePic(profilePic, PineventApplication.getInstance().getSession().getPic(), R.drawable.placeholder);
        editProfileName.setText(PineventApplication.getInstance().getSession().getFirstName());
        editProfileSurname.setText(PineventApplication.getInstance().getSession().getLastName());
        editEditProfileCompany.setText(PineventApplication.getInstance().getSession().getCompanyName());
        editEditProfilePosition.setText(PineventApplication.getInstance().getSession().getTitle());
        editProfileMail.setText(PineventApplication.getInstance().getSession().getMail());

        // Listeners are attached only after the views are found and filled, because onClick reads
        // the session flags to decide which social buttons stay clickable.
        onClick();
        return rootView;
    }

    /**
     * Wires the buttons. Each social network already linked in the session only gets its button
     * tinted with social_colour and no listener; otherwise a click starts linking that account.
     */
    public void onClick()
    {
        // Shadows the field with a MainActivity-typed copy so the LinkedIn and Twitter calls can
        // take it directly.
        final MainActivity context = ((MainActivity) this.context);

        if (PineventApplication.getInstance().getSession().isFacebook()) {
            facebookButton.setBackgroundColor(getResources().getColor(R.color.social_colour));
        } else {
            facebookButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    FacebookClient.getInstance().joinFacebook(facebookButton, ((MainActivity) getActivity()));
                    CommonFunctions.analyticsSendEvent("Login", "Facebook", "Add",
                            IlTuoProfilo.this.context);
                }
            });
        }

        if (PineventApplication.getInstance().getSession().isLinkedin()) {
            linkedinButton.setBackgroundColor(getResources().getColor(R.color.social_colour));
        } else {
            linkedinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonFunctions.analyticsSendEvent("Login", "Linkedin", "Add",
                            context);
                    LinkedinClient.joinAccount(linkedinButton, context);
                }
            });
        }

        if (PineventApplication.getInstance().getSession().isTwitter()) {
            twitterButton.setBackgroundColor(getResources().getColor(R.color.social_colour));
        } else {
            twitterButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CommonFunctions.analyticsSendEvent("Login", "Twitter", "Add",
                            context);

                    // The flag on the TwitterClient singleton is set before login starts, so it is
                    // already in place when loadMyInfo runs from the success callback.
                    TwitterClient.getInstance().join = true;

                    // Unlike the callback in onCreateView, this success handler also tints the
                    // Twitter button once the account is linked.
                    Callback<TwitterSession> cb_twitter = new Callback<TwitterSession>() {
                        @Override
                        public void success(Result<TwitterSession> result) {
                            TwitterSession session =
                                    TwitterCore.getInstance().getSessionManager().getActiveSession();

                            TwitterAuthToken authToken = session.getAuthToken();
                            PLog.d(context, "userid" + session.getUserId());
                            PLog.d(context, session.getUserName());
                            TwitterClient.getInstance().loadMyInfo(session.getUserId(), authToken.token, session, context);
                            twitterButton.setBackgroundColor(context.getResources().getColor(R.color.social_colour));
                        }

                        @Override
                        public void failure(TwitterException e) {
                            PLog.d(context, "twitterButton: failure");
                        }
                    };
                    MainActivity act = (MainActivity) getActivity();
                    act.buttonTwitterLogin(twitterButtonProfile, cb_twitter);
                    // The visible ImageButton only drives the hidden TwitterLoginButton.
                    // performClick starts the SDK login activity, whose result returns through
                    // onActivityResult.
                    twitterButtonProfile.performClick();

                }
            });
        }

        aggiornaInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modificaProfilo();
            }
        });

        // The edit button and a tap on the picture itself open the same photo-source menu.
        editPicProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PLog.d("Modifica immagine profilo");
                modificaImmagineProfilo();
            }
        });

        profilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modificaImmagineProfilo();
            }
        });

        cambiaPassText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambiaPass();
            }
        });

        changePwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });

        logoutAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                logoutAccount();

            }
        });



    }

    /**
     * Validates in order: empty, shorter than six characters, then equal to the confirmation. Only
     * the first failing rule is reported, so "abc12" (five characters) gets psw_corta even if the
     * confirmation differs.
     */
    public void changePassword(){
        CommonFunctions.analyticsSendEvent("Login", "Cambio Password", "Send",
                context);
        String pwd = editEditProfilePwd.getText().toString();
        String pwd2 = editEditProfileConfirmPwd.getText().toString();
        if (pwd.length() < 1) {
            Toast.makeText(context, getString(R.string.psw_obbligatoria), Toast.LENGTH_SHORT).show();
        } else if (pwd.length() < 6) {
            Toast.makeText(context, getString(R.string.psw_corta), Toast.LENGTH_SHORT).show();
        }
        else if (pwd.compareTo(pwd2)!=0){
            Toast.makeText(context, getString(R.string.psw_non_corrispondenti), Toast.LENGTH_SHORT).show();
        }
        else {
            // The EditTexts are passed along so the success listener can clear them.
            cambiaPassword(pwd, editEditProfilePwd, editEditProfileConfirmPwd);
        }
    }

    /**
     * Toggles the password panel: it expands when not VISIBLE (GONE or INVISIBLE) and collapses
     * otherwise. The analytics event fires in both directions.
     */
    public void cambiaPass(){
        CommonFunctions.analyticsSendEvent("Login", "Cambio Password", "Open",
                context);
        if (cambiaPassView.getVisibility() != View.VISIBLE) {
            AnimationFactory.expand(cambiaPassView);
        } else {
            AnimationFactory.collapse(cambiaPassView);
        }
    }

    /**
     * Only mail is validated; company and role may be empty. All three are trimmed first, so a
     * mail made only of spaces counts as empty.
     */
    public void modificaProfilo() {
        CommonFunctions.analyticsSendEvent("Utente", "Aggiorna Dati", null, context);
        final String azienda = editEditProfileCompany.getText().toString().trim();
        final String posizione = editEditProfilePosition.getText().toString().trim();
        final String mail = editProfileMail.getText().toString().trim();
        if (mail.length() < 1) {
            Toast.makeText(context, getString(R.string.email_obbligatoria), Toast.LENGTH_SHORT).show();
        } else if (mail.contains("@") && mail.contains(".")) {
            aggiornaInfo(azienda, posizione, mail, editEditProfileCompany, editEditProfilePosition, editProfileMail);
        } else {
            Toast.makeText(context, getString(R.string.mail_non_valida), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a menu whose item ids double as upload modes for cambiaImmagineProfilo: 0 Facebook, 1
     * LinkedIn, 2 Twitter, 3 gallery, 4 camera, 5 cancel. The three import entries appear only for
     * networks linked in the session.
     */
    public void modificaImmagineProfilo() {
        CommonFunctions.analyticsSendEvent("Utente", "Cambia Foto", "Popup", context);
        BlockAlert alert = new BlockAlert(context);
        alert.setHeaderTitle(getString(R.string.modifica_immagine_profilo));
        if (PineventApplication.getInstance().getSession().isFacebook()) {
            alert.add(0, getString(R.string.importa_fb), 0);
        }
        if (PineventApplication.getInstance().getSession().isLinkedin()) {
            alert.add(1, getString(R.string.importa_lk), 0);
        }
        if (PineventApplication.getInstance().getSession().isTwitter()) {
            alert.add(2, getString(R.string.importa_tw), 0);
        }

        alert.add(3, getString(R.string.seleziona_galleria), 0);

        alert.add(4, getString(R.string.scatta_foto), 0);
        alert.add(5, getString(R.string.annulla), 0);
        alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem item) {
                // Ids 0 and 1 reach the default branch and call cambiaImmagineProfilo directly
                // with an empty path and no bitmap, so only the type parameter tells them apart.
                switch (item.getItemId()) {
                    case 2:
                        CommonFunctions.analyticsSendEvent("Utente", "Cambia Foto", "Twitter", context);
                        Callback<TwitterSession> cb = null;
                        // Reuse the active session if the user is already authenticated
                        TwitterSession session =
                                    TwitterCore.getInstance().getSessionManager().getActiveSession();

                        // With an active session the user is looked up and the picture uploaded
                        // right away. Without one, the login flow starts instead, and its success
                        // callback calls TwitterClient.loadMyInfo rather than
                        // loadMyInfoAndChangePic.
                        if (session != null){
                            TwitterAuthToken authToken = session.getAuthToken();
                            PLog.d(context, "userid" + session.getUserId());
                            PLog.d(context, session.getUserName());
                            loadMyInfoAndChangePic(session.getUserId(), authToken.token, session);
                        }
                        else{
                            try{

                                cb = new Callback<TwitterSession>() {
                                    @Override
                                    public void success(Result<TwitterSession> result) {

                                        TwitterSession session =
                                                TwitterCore.getInstance().getSessionManager().getActiveSession();

                                        TwitterAuthToken authToken = session.getAuthToken();
                                        PLog.d(context, "userid" + session.getUserId());
                                        PLog.d(context, session.getUserName());
                                        TwitterClient.getInstance().loadMyInfo(session.getUserId(), authToken.token, session, context);
                                        twitterButton.setBackgroundColor(context.getResources().getColor(R.color.social_colour));
                                    }

                                    @Override
                                    public void failure(TwitterException e) {
                                        PLog.d(context, "twitterButton: failure");
                                    }
                                };
                                MainActivity act = (MainActivity) getActivity();
                                act.buttonTwitterLogin(twitterButtonProfile, cb);


                                twitterButtonProfile.performClick();

                            } catch (Exception e){
                                Toast.makeText(context, getString(R.string.no_twitter_session),Toast.LENGTH_SHORT).show();
                            }
                        }

                        break;

                    case 3:
                        // Only deals with storage permission here. onActivityResult reads request
                        // code 3 as a picked image, and onRequestPermissionsResult reads code 1 as
                        // the storage answer.
                        CommonFunctions.checkForReadExternalStoragePermission(context);

                        break;

                    case 4:
                        CommonFunctions.analyticsSendEvent("Utente", "Cambia Foto", "Scatta", context);
                        // The camera flow continues in onRequestPermissionsResult under code 8 and
                        // in onActivityResult under code 2.
                        CommonFunctions.checkForCameraPermission(getActivity());
                        break;

                    case 5:
                        CommonFunctions.analyticsSendEvent("Utente", "Cambia Foto", "Annulla", context);
                        break;
                    default:
                        cambiaImmagineProfilo(item.getItemId(), "", null);
                        break;
                }
            }

        });

        alert.show();
    }



    /**
     * Handles permission answers for request codes 1 (storage) and 8 (camera). On a grant it
     * re-checks the permission before acting. On a refusal the explanation appears only the first
     * time, tracked by storageCount and cameraCount.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PLog.d("***onRequestPermissionsResult info***" + requestCode);

        // 1: read external storage request
        if (requestCode == 1) {
            PLog.d("Received response for READ_EXTERNAL_STORAGE permission request.");

            // We have requested one single permission, check if it has been granted:
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PLog.d("READ_EXTERNAL_STORAGE permission has now been granted. Showing preview.");

                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Once storage access is confirmed, the activity is handed to
                    // CommonFunctions.actionPermission.
                    CommonFunctions.actionPermission(context);
                }

            } else {
                PLog.d("READ_EXTERNAL_STORAGE permission was NOT granted.");
                if (storageCount == 0){
                    CommonFunctions.explainPermissionReadExternalStorage(context);
                }
                storageCount = storageCount + 1;
            }

        // 8: camera request
        } else if(requestCode == 8) {
            PLog.d("Received response for CAMERA permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PLog.d(  "CAMERA permission has now been granted. Showing preview.");
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                        // A grant launches the camera through dispatchTakePictureIntent, and
                        // onActivityResult reads the result under request code 2.
                        CommonFunctions.dispatchTakePictureIntent(getActivity());
                }
            } else {
                PLog.d( "CAMERA permission was NOT granted.");
                if (cameraCount == 0){
                    CommonFunctions.explainPermissionCamera(getActivity());
                }
                cameraCount++;
            }

        }
    }

    /**
     * Marks the profile as the current screen again whenever the fragment resumes, for example
     * after the gallery, camera or Twitter login activity closes.
     */
    @Override
    public void onResume() {
        super.onResume();

        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.PROFILE);
    }


    /**
     * Looks up the Twitter user by id and stores the id, token, split name and picture URL on the
     * TwitterClient singleton, then uploads that URL as mode 2. The overlay covers the lookup and
     * is hidden in both callbacks; cambiaImmagineProfilo shows it again for the upload.
     */
    private void loadMyInfoAndChangePic(long userid, String tw_token, final TwitterSession session){

        pb.setVisibility(View.VISIBLE);

        // Storing the id here also gives logout the value it hashes for its auth parameter when
        // the session is marked as Twitter.
        TwitterClient.getInstance().id = Long.valueOf(userid).toString();
        TwitterClient.getInstance().token = tw_token;
        PinEventTwitterApi twitterApiClient = new PinEventTwitterApi(session);

        UserService customService = twitterApiClient.getCustomService();
        Call<TwitterUser> call = customService.show(userid);

        call.enqueue(new retrofit2.Callback<TwitterUser>() {
            @Override
            public void onResponse(Call<TwitterUser> call, Response<TwitterUser> response) {

                pb.setVisibility(View.GONE);

                TwitterUser user = response.body();
                // A refused lookup (e.g. the account is gone) has no body: nothing to change.
                if (user == null) return;

                // The last space-separated word becomes lastName, and the earlier words are joined
                // with no separator into firstName. "a b c" gives lastName "c" and firstName "ab";
                // a single word leaves firstName empty because of the reset above.
                String nameSurname = user.name;
                TwitterClient.getInstance().firstName = "";
                String[] el;
                if (nameSurname != null) {
                    el = nameSurname.split(" ");
                    TwitterClient.getInstance().lastName = el[el.length - 1];
                    for (int i = 0; i < el.length - 1; i++) {
                        TwitterClient.getInstance().firstName = TwitterClient.getInstance().firstName + el[i];
                    }
                }

                String imageNormal = user.profile_image_url;
                if (imageNormal != null) {
                    // Removes the "_normal" part of the avatar URL, so ".../x_normal.jpg" becomes
                    // ".../x.jpg". When the URL is null, pic keeps whatever value it already held.
                    TwitterClient.getInstance().pic = imageNormal.replace("_normal", "");
                }

                PLog.d(context, "image: " + TwitterClient.getInstance().pic);
                PLog.d(context, "name: " + TwitterClient.getInstance().firstName + ", " + TwitterClient.getInstance().lastName);

                // The URL travels as the tw_url field; mode 2 writes nothing into the upload file.
                cambiaImmagineProfilo(2, TwitterClient.getInstance().pic, null);

            }

            @Override
            public void onFailure(Call<TwitterUser> call, Throwable t) {
                pb.setVisibility(View.GONE);
                PLog.d(context, "loadmyinfo - failure " + t.getMessage());
            }
        });

    }

    /**
     * Only RESULT_OK results are handled, so a cancelled gallery, camera or Twitter login is
     * ignored. Code 3 carries a picked image Uri and code 2 a camera Bitmap in the "data" extra.
     * The Twitter SDK's default code is forwarded to the hidden login button so its registered
     * callback runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        PLog.d("Il tuo profilo - onActivityResult-  code: "+requestCode);
        MainActivity context = ((MainActivity) this.context);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 3) {
                Uri selectedImageUri = data.getData();
                PLog.d("prima di cambiaImmagineProfilo");
                // FileChooser turns the content Uri into a filesystem path, which mode 3 then
                // decodes with BitmapFactory.
                cambiaImmagineProfilo(3, FileChooser.getPath((this.context),selectedImageUri), null);
            } else if (requestCode == 2 ){

                // The "data" extra holds the Bitmap delivered by the camera; mode 4 squares and
                // rescales it before upload.
                Bitmap original = (Bitmap) data.getExtras().get("data"); // this original image
                cambiaImmagineProfilo(4, "", original);
            } else if(requestCode == TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE){
                // Twitter login result
                try {
                    PLog.d("twitter login eseguito da profilo utente");
                    // Exceptions from the SDK are sent through PLog instead of crashing the
                    // fragment.
                    twitterButtonProfile.onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
                    PLog.sendException(e);
                }

            }
        }
    }


    /**
     * Order matters here. logout runs first because it reads the uid from preferences and the
     * social ids from the client singletons, and deleteAllInfo and the PreferencesManager removals
     * clear those right after. The drawer header is then reset to the connect-account text and
     * placeholder image before MainActivity.logoutAndStart receives the progress overlay.
     */
    public void logoutAccount(){

        logout(context);

        CommonFunctions.analyticsSendEvent("Login", "Logout", "Disconnetti",
                context);
        deleteAllInfo();
        PreferencesManager.removeToken(context);
        PreferencesManager.removeSharePreferenceUid(context);

        // The uid is read back after its removal, so the session id becomes whatever
        // PreferencesManager returns for a missing uid.
        PineventApplication.getInstance().getSession().setId(PreferencesManager.getSharePreferenceUid(context), context);
        String EMAIL = getString(R.string.pinevent_funzioni);
        String NAME =  getString(R.string.connetti_account);

        MainActivity parent = ((MainActivity) context);
        parent.name.setText(NAME);
        parent.email.setText(EMAIL);
        parent.circleView.setImageResource(R.drawable.placeholder);
        ((MainActivity) context).logoutAndStart(pb);
    }

    /**
     * Tells the server about the logout with uid, device id and an auth hash. The request is
     * asynchronous and the caller does not wait, so local cleanup goes ahead whatever the server
     * answers.
     */
    public void logout( final Activity activity) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", PreferencesManager.getSharePreferenceUid(activity));
        params.put("udid", PineventApplication.getInstance().getDeviceId_2());


        // The hash source is chosen by priority: Facebook, then Twitter, then LinkedIn, then the
        // session's own id. Only the first linked network counts, even when several are linked.
        // Each value is the MD5 of that id with AUTH_SALT appended.
        if (PineventApplication.getInstance().getSession().isFacebook()) {
            params.put("auth", Utils.md5(FacebookClient.getInstance().id+AUTH_SALT));
        } else if (PineventApplication.getInstance().getSession().isTwitter()) {
            params.put("auth", Utils.md5(TwitterClient.getInstance().id+AUTH_SALT));
        } else if (PineventApplication.getInstance().getSession().isLinkedin()){
            params.put("auth", Utils.md5(LinkedinClient.idLk+AUTH_SALT));
        } else {
            params.put("auth", Utils.md5(PineventApplication.getInstance().getSession().getId()+AUTH_SALT));
        }

        com.android.volley.Response.Listener<String> responseListener = new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A successful answer is only logged; nothing in it is parsed.
                PLog.d(activity, "MyRegResponse: " + response);

            }
        };

        com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PLog.sendException(new RuntimeException("Errore listener logout: "+error.toString()+" --- "+error.getMessage()));
                // If logout was called with a null activity, the toast is skipped; the exception
                // is still reported.
                if (activity != null) {
                    Toast.makeText(activity, activity.getString(R.string.impossibile_registrare), Toast.LENGTH_LONG).show();
                }
            }
        };

        try {
            // getRequest can throw before anything is sent. The error is printed in debuggable
            // builds or logged to Crashlytics otherwise, and a snackbar appears on parentView.
            CommonFunctions.getRequest("logout.php", responseListener, errorListener, params, true, activity);
        } catch (Exception e) {
            if (PLog.isDebuggable(context)) {
                e.printStackTrace();
            } else {
                Crashlytics.getInstance().core.logException(e);
            }
            Snackbar.make(parentView, getString(R.string.errore_connessione), Snackbar.LENGTH_LONG).show();
        }

    }


    /**
     * Resets the in-memory session to logged out: social flags and the logged flag false, profile
     * fields and picture null, id empty, the three social client ids empty. The event,
     * visible-event, message and contact lists are emptied when present. Preferences are left to
     * the caller.
     */
    public void deleteAllInfo() {
        // delete Session

        ((MainActivity) context).isFirst = true;

        PineventApplication.getInstance().getSession().setIsFacebook(false);
        PineventApplication.getInstance().getSession().setIsLinkedin(false);
        PineventApplication.getInstance().getSession().setIsTwitter(false);
        PineventApplication.getInstance().getSession().setLogged(false);

        PLog.d(context, "LOGGED FALSE");

        PineventApplication.getInstance().getSession().setFirstName(null);
        PineventApplication.getInstance().getSession().setLastName(null);
        PineventApplication.getInstance().getSession().setCompanyName(null);
        PineventApplication.getInstance().getSession().setTitle(null);
        PineventApplication.getInstance().getSession().setMail(null);

        PineventApplication.getInstance().getSession().setPic(null);

        PineventApplication.getInstance().getSession().setId("", context);

        FacebookClient.getInstance().id = "";
        LinkedinClient.idLk = "";
        TwitterClient.getInstance().id = "";

        // The lists are cleared in place rather than replaced, so any other holder of these same
        // list objects sees them empty too.
        if (PineventApplication.getInstance().getSession().listaEventi != null)
            PineventApplication.getInstance().getSession().listaEventi.clear();

        if (PineventApplication.getInstance().getSession().listaEventiVisibili != null)
            PineventApplication.getInstance().getSession().listaEventiVisibili.clear();

        if (PineventApplication.getInstance().getSession().listaMessaggi != null)
            PineventApplication.getInstance().getSession().listaMessaggi.clear();

        if (PineventApplication.getInstance().getSession().listaContatti != null)
            PineventApplication.getInstance().getSession().listaContatti.clear();

    }

    /**
     * Uploads a new profile picture, with modalita choosing the source: 0 Facebook, 1 LinkedIn, 2
     * Twitter URL in pic, 3 image file path in pic, 4 camera bitmap in image. The file
     * cacheDir/image.png is sent as the multipart file together with uid, token and type. On
     * success the session picture, drawer header and profile image are updated.
     */
    private void cambiaImmagineProfilo(final int modalita, final String pic, Bitmap image) {

        final MainActivity parent = ((MainActivity) context);

        HashMap<String, String> params = new HashMap<String, String>();

        // The same file is sent in every mode. createNewFile leaves an existing file untouched,
        // and only modes 3 and 4 write new content into it.
        File file = new File(context.getCacheDir(), "image.png");
        try {
            file.createNewFile();
        } catch (IOException e1) {
            PLog.sendException(e1);
        }

        PLog.d(context, "prima della load window");

        pb.setVisibility(View.VISIBLE);

        params.put("uid", "" + PineventApplication.getInstance().getSession().getId());
        params.put("token", PreferencesManager.getSharePreferenceToken(context));
        // Modes 0 and 1 send their analytics event here; the menu handler already sent the Twitter
        // and camera ones.
        if (modalita == 0){
            params.put("type", "fb");
            CommonFunctions.analyticsSendEvent("Utente", "Cambia Foto", "Facebook", context);
        } else if (modalita == 1){
            params.put("type", "lk");
            CommonFunctions.analyticsSendEvent("Utente", "Cambia Foto", "Linkedin", context);
        } else if (modalita == 2){
            params.put("type", "tw");
            params.put("tw_url", pic);
        } else if (modalita == 3){
            params.put("type", "load");
            try {
                // decodeFile yields null for a path it cannot decode, and then the file is left as
                // it was. Any exception during scaling or writing is only printed.
                Bitmap bitmap = BitmapFactory.decodeFile(pic);
                if (bitmap != null) {
                    bitmap = Utils.squareBitmap(bitmap);
                    // The factor maps the larger side to 256 pixels. A 1024x1024 image gives
                    // factor 4.0 and becomes 256x256; a 128x128 one gives 0.5 and is enlarged to
                    // 256x256. The height test matters only if the bitmap is not square.
                    double factor = (double) bitmap.getWidth() / 256;
                    if (bitmap.getHeight() > bitmap.getWidth()) {
                        factor = (double) bitmap.getHeight() / 256;
                    }
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / factor), (int) (bitmap.getHeight() / factor), false);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Encodes at JPEG quality 100 and overwrites the cache file with those bytes.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] myByteArray = bos.toByteArray();
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(myByteArray);
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (modalita == 4) {
            params.put("type", "load");
            Bitmap bmOriginal;
            // Applies the same square-and-scale steps as mode 3 to the camera bitmap that
            // onActivityResult passes in.
            bmOriginal = Utils.squareBitmap(image);

            double factor = (double) bmOriginal.getWidth() / 256;
            if (bmOriginal.getHeight() > bmOriginal.getWidth()) {
                factor = (double) bmOriginal.getHeight() / 256;
            }
            Bitmap destinationBitmap = Bitmap.createScaledBitmap(bmOriginal, (int) (bmOriginal.getWidth() / factor), (int) (bmOriginal.getHeight() / factor), false);


            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            destinationBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] myByteArray = bos.toByteArray();

            try {
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(myByteArray);
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // Success needs a JSON object with error 0 and a pic value. The session picture is then
        // stored, and the drawer header and profile image are reloaded from it. Error -9 goes to
        // CommonFunctions.deviLoggartiSuLinkedin; every other outcome, including unparsable JSON,
        // shows errore_cambio_img.
        com.android.volley.Response.Listener<String> responseListener = new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                pb.setVisibility(View.GONE);
                PLog.d(context, "MyChangePicResponse: " + response);

                JSONObject o = JSONParser.getObject(response);

                if (o != null) {
                    try {
                        // A missing or non-integer error field throws JSONException, which the
                        // catch turns into errore_cambio_img.
                        int error = o.getInt("error");
                        if (error == 0) {
                            // getString returns a JSON null as the text "null", which is why that
                            // string is checked below; a missing pic throws JSONException instead.
                            String picture = o.getString("pic");
                            PLog.d("picture: " + picture);
                            if (picture != null && !picture.equals("null")) {
                                PineventApplication.getInstance().getSession().setPic(picture);

                                // The drawer name and mail are rewritten from the session too, so
                                // the header matches it after the upload.
                                parent.name.setText(PineventApplication.getInstance().getSession().getFirstName()
                                        + " " + PineventApplication.getInstance().getSession().getLastName());
                                parent.email.setText(PineventApplication.getInstance().getSession().getMail());
                                if (PineventApplication.getInstance().getSession().getPic() != null) {
                                    Utils.setRemoteImagePic(parent.circleView, PineventApplication.getInstance().getSession().getPic(), R.drawable.placeholder);
                                }

                                Utils.setRemoteImagePic(profilePic, PineventApplication.getInstance().getSession().getPic(), R.drawable.placeholder);
                                profilePic.invalidate();
                                Toast.makeText(context,
                                        context.getString(R.string.cambio_img_ok), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context,
                                        context.getString(R.string.errore_cambio_img), Toast.LENGTH_SHORT).show();
                            }

                        } else if (error == -9){
                            CommonFunctions.deviLoggartiSuLinkedin(context, null);
                        } else {
                            Toast.makeText(context,
                                    context.getString(R.string.errore_cambio_img), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context,
                                context.getString(R.string.errore_cambio_img), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context,
                            context.getString(R.string.errore_cambio_img), Toast.LENGTH_SHORT).show();
                }
            }
        };

        com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pb.setVisibility(View.GONE);
                PLog.sendException(new RuntimeException("Errore listener cambia img profilo: " + error.toString() + " --- " + error.getMessage()));


                Toast.makeText(context,
                        context.getString(R.string.errore_cambio_img), Toast.LENGTH_SHORT).show();
            }

        };
        PLog.d(context, "prima di multipart request");

        // Posts the file plus params to the absolute change_pic.php URL, using the response and
        // error listeners built above.
        MultipartRequest multipartRequest = new MultipartRequest(CommonFunctions.getAbsoluteUrl
                ("change_pic.php"), file, com.android.volley.Response.class, params, responseListener,
                errorListener) {
            @Override
            public int compareTo(Object another) {
                return 0;
            }

            @Override
            protected com.android.volley.Response<String> parseNetworkResponse(
                    NetworkResponse response) {
                // Responses larger than 10000 bytes are marked as not cacheable before the normal
                // parsing runs.
                if (response.data.length > 10000) { //set whatever size you want
                    setShouldCache(false);
                }

                return super.parseNetworkResponse(response);
            }
        };


        // A fresh queue is created from the activity for each upload, and the request is added to
        // it.
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        requestQueue.add(multipartRequest);

    }

    /**
     * Sends company, role and mail to settings.php with uid and token. Error 0 copies the values
     * into the session and the EditTexts. Error -1 appends the server's message to the errore
     * text. Any other code, bad JSON or a network error shows modifica_non_fatta.
     */
    public void aggiornaInfo(final String azienda, final String posizione, String mail, final EditText editEditProfileCompany, final EditText editEditProfilePosition, final EditText editProfileMail) {

        pb.setVisibility(View.VISIBLE);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", "" + PineventApplication.getInstance().getSession().getId());
        params.put("company", azienda);
        params.put("role", posizione);
        params.put("mail", mail);
        params.put("token", PreferencesManager.getSharePreferenceToken(context));

        com.android.volley.Response.Listener<String> responseListener = new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pb.setVisibility(View.GONE);
                PLog.d(context, "MyUpdateResponse: " + response);

                JSONObject o = JSONParser.getObject(response);

                if (o != null) {
                    try {
                        // A response without an integer error field throws JSONException and is
                        // handled as a failed edit.
                        int error = o.getInt("error");
                        if (error == 0) {
                            // update interface
                            PineventApplication.getInstance().getSession().setCompanyName(azienda);
                            PineventApplication.getInstance().getSession().setTitle(posizione);
                            PineventApplication.getInstance().getSession().setMail(mail);
                            editEditProfileCompany.setText(azienda);
                            editEditProfilePosition.setText(posizione);
                            editProfileMail.setText(mail);
                            Toast.makeText(context,
                                    context.getString(R.string.modifica_fatta), Toast.LENGTH_SHORT).show();

                        } else {
                            if (error == -1){
                                Toast.makeText(context,
                                        context.getString(R.string.errore)+o.getString("message"), Toast.LENGTH_SHORT).show();

                            } else {
                                Toast.makeText(context,
                                        context.getString(R.string.modifica_non_fatta), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context,
                                context.getString(R.string.modifica_non_fatta), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context,
                            context.getString(R.string.modifica_non_fatta), Toast.LENGTH_SHORT).show();
                }
            }
        };

        com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pb.setVisibility(View.GONE);
                PLog.sendException(new RuntimeException("Errore listener settings aggiorna info: " + error.toString() + " --- " + error.getMessage()));
                Toast.makeText(context,
                        context.getString(R.string.modifica_non_fatta), Toast.LENGTH_SHORT).show();
            }

        };

        // The overlay was shown at the start of this method, so a synchronous failure from
        // getRequest must hide it here as well.
        try {
            CommonFunctions.getRequest("settings.php", responseListener, errorListener, params, true, context);
        } catch (Exception e) {
            if (PLog.isDebuggable(context)) {
                e.printStackTrace();
            } else {
                Crashlytics.getInstance().core.logException(e);
            }
            pb.setVisibility(View.GONE);
            Snackbar.make(parentView, getString(R.string.errore_connessione), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Posts the new password to settings.php with uid and token. Unlike aggiornaInfo, every
     * nonzero error code gets the same modifica_non_fatta message. On success both password fields
     * are cleared and the panel stays open.
     */
    public void cambiaPassword(final String pwd, final EditText editEditProfilePwd, final EditText editEditProfileConfirmPwd ) {

        pb.setVisibility(View.VISIBLE);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", "" + PineventApplication.getInstance().getSession().getId());
        params.put("pass", pwd);
        params.put("token", PreferencesManager.getSharePreferenceToken(context));

        com.android.volley.Response.Listener<String> responseListener = new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pb.setVisibility(View.GONE);
                PLog.d(context, "MyUpdateResponse: " + response);

                JSONObject o = JSONParser.getObject(response);

                if (o != null) {
                    try {
                        int error = o.getInt("error");
                        if (error == 0) {
                            // update interface
                            editEditProfilePwd.setText("");
                            editEditProfileConfirmPwd.setText("");
                            Toast.makeText(context,
                                    context.getString(R.string.modifica_fatta), Toast.LENGTH_SHORT).show();

                        } else {

                            Toast.makeText(context,
                                    context.getString(R.string.modifica_non_fatta), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context,
                                context.getString(R.string.modifica_non_fatta), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context,
                            context.getString(R.string.modifica_non_fatta), Toast.LENGTH_SHORT).show();
                }
            }
        };

        com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pb.setVisibility(View.GONE);
                PLog.sendException(new RuntimeException("Errore listener settings cambia psw: " + error.toString() + " --- " + error.getMessage()));


                Toast.makeText(context,
                        context.getString(R.string.modifica_non_fatta), Toast.LENGTH_SHORT).show();

            }

        };

        try {
            CommonFunctions.getRequest("settings.php", responseListener, errorListener, params, true, context);
        } catch (Exception e) {
            // Here a failure to start the request is reported through PLog.sendException in every
            // build, unlike aggiornaInfo, which branches on PLog.isDebuggable.
            PLog.sendException(e);
            pb.setVisibility(View.GONE);
            Snackbar.make(parentView, getString(R.string.errore_connessione), Snackbar.LENGTH_LONG).show();
        }
    }

}
