/*
 * Bridges authentication requests from a JavaScript web view layer to Firebase Auth, Facebook
 * Login and Google Sign-In. execute picks a flow by its action string. For most actions it first
 * copies the caller form name, the success and error callback names and their parameter arrays
 * from slots 0–4 of data into static fields, and the asynchronous listeners later read those
 * fields to build their reply. Replies go back as javascript: strings passed to
 * app.executeJsOnWebView, or through app.aSyncReturn with a target from app.getJSONTargetReturn,
 * usually with the result written at index 0 of the stored parameter array. The class is also an
 * Activity: facebookLogin launches a fresh instance whose onCreate registers the Facebook callback
 * and starts login, and whose onActivityResult forwards the result. The static fields hold one
 * request's context at a time, so a later execute call replaces the names a still-pending listener
 * will use.
 */
package com.runner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class created to use Firebase and Facebook Login at Android.
 */
public class AuthUtils extends Activity {

    /**
     * Public no-argument constructor, which Android needs to create this class as an Activity when
     * facebookLogin starts it through an Intent.
     */
    public AuthUtils() {
    }


    /**
     * Returns "true" or "false" only for isUserLoggedIn; every other action, including an unknown
     * one that matches no case, returns null and reports its outcome later through the stored
     * callbacks. Expected layout of data: 0 caller form, 1 success rule name, 2 success params
     * array, 3 error rule name, 4 error params array, and 5 onward action-specific arguments.
     */
    @SuppressLint("NewApi")
    public String execute(String action, JSONArray data) throws JSONException {
        // isUserLoggedIn and onLogout skip slots 0–4, so they can be sent with an empty array and
        // leave the previously stored context untouched; every other action needs at least five
        // entries or data.get throws JSONException.
        if (!action.equals("isUserLoggedIn") && !action.equals("onLogout")) {
            // Contexto que a informação foi pedida
            formCaller = data.get(0).toString();
            // Nome do metódo de leitura da resposta
            successRule = data.get(1).toString();
            // Parametros que serão utilizados em JS da resposta
            successParams = data.get(2).toString();
            // Nome do metódo de leitura da reposta de erro
            errorRule = data.get(3).toString();
            // Parametros que serão utilizados em JS da resposta de erro
            errorParams = data.get(4).toString();
        }
        // The switch matches exact, case-sensitive action strings.
        switch (action) {
            case "emailLogin":
                String email = data.get(5).toString();
                String senha = data.get(6).toString();
                // paramsSucess and paramsError keep the JSONArray objects from slots 2 and 4,
                // while successParams and errorParams hold their string forms; the arrays are
                // later written at index 0 to carry the result. The cast throws ClassCastException
                // if the slot is not a JSON array.
                paramsSucess = (JSONArray) data.get(2);
                paramsError = (JSONArray) data.get(4);
                startEmailValidate(email, senha);
                break;
            case "authSMS":
                // The phone flow replies with the successParams string rather than an array, so
                // only the error array is captured here.
                telephoneNumber = data.get(5).toString();
                paramsError = (JSONArray) data.get(4);
                startSmsValidate();
                break;
            case "passwordReset":
                // Slot 5 is the address that receives the reset link.
                String email_pwd = data.get(5).toString();
                paramsSucess = (JSONArray) data.get(2);
                paramsError = (JSONArray) data.get(4);
                sendPasswordReset(email_pwd);
                break;
            case "emailVerification":
                // No extra slot is read; the verification mail goes to whichever user is currently
                // signed in.
                paramsSucess = (JSONArray) data.get(2);
                paramsError = (JSONArray) data.get(4);
                sendEmailVerification();
                break;
            case "onLogout":
                // Signs out without sending any reply to the page.
                userLogout();
                break;
            case "tokenLogin":
                // Slot 5 holds the custom token passed to signInWithCustomToken.
                String token = data.get(5).toString();
                paramsSucess = (JSONArray) data.get(2);
                paramsError = (JSONArray) data.get(4);
                tokenLogin(token);
                break;
            case "isUserLoggedIn":
                // Created lazily because this action can arrive before any flow has set mAuth.
                if (mAuth == null) {
                    mAuth = FirebaseAuth.getInstance();
                }
                // Only a non-null current user counts as logged in; the answer is the string
                // "true" or "false", not a boolean.
                if(mAuth.getCurrentUser() != null){
                    return "true";
                }else{
                    return "false";
                }
            case "facebookLogin":
                // Get permissions
                String rawPermissions = data.get(5).toString().replace("\"", "");
                String permissions = "";
                if(!rawPermissions.equals("null")){
                    permissions = rawPermissions.substring(1,rawPermissions.length()-1);
                }
                // The permission list is replaced only when something remains; otherwise the
                // current static list is kept, which is the default pair or whatever an earlier
                // call set. trim applies to the whole string, not each item, so "a, b" splits into
                // "a" and " b".
                if(!permissions.isEmpty()){
                    paramsFacebookAuthorization = Arrays.asList(permissions.trim().split(","));
                }
                // The Facebook flow replies through the string fields, so neither parameter array
                // is captured for this action.
                facebookLogin();
                break;
            case "googleLogin":
                paramsSucess = (JSONArray) data.get(2);
                paramsError = (JSONArray) data.get(4);
                // Asks for an ID token issued for the web client id string resource, plus the
                // email; that ID token is what firebaseAuthWithGoogle turns into a Firebase
                // credential.
                gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(app.contexto.getString(app.getResource("string","default_web_client_id")))
                        .requestEmail()
                        .build();
                // The client is bound to app.contexto, which must be an Activity or the cast
                // throws ClassCastException.
                mGoogleSignInClient = GoogleSignIn.getClient((Activity)app.contexto, gso);
                googleLogin();
                break;
            case "twitterLogin":
                paramsSucess = (JSONArray) data.get(2);
                // Only the arrays are captured; twitterLogin signs out any current user before
                // starting the provider flow.
                paramsError = (JSONArray) data.get(4);
                twitterLogin();
                break;
        }

        // Reached by every action except isUserLoggedIn, whose branches return directly.
        return null;
    }

    /* Variaveis Globais */
    private static FirebaseAuth mAuth;
    /**
     * Phone verification callbacks built by startSmsValidate and handed to Firebase by
     * phoneNumberVerification, so they must be assigned before that call.
     */
    private static PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    /**
     * Starts empty and is filled by onCodeSent; verifyPhoneNumber treats an empty value as "no
     * code sent yet". Being static, it keeps its last value across SMS requests until onCodeSent
     * runs again.
     */
    private static String verificationId = "";
    private static String telephoneNumber;
    /**
     * These static fields are shared by every instance, which is how the separate Facebook
     * activity created by facebookLogin knows the caller form and rule names even though it is a
     * new object that never ran execute.
     */
    private static String formCaller;
    private static String successRule;
    private static String successParams;
    private static String errorRule;
    private static String errorParams;
    /**
     * References to the caller's own arrays; each reply overwrites index 0 with the result,
     * replacing whatever the caller put there.
     */
    private static JSONArray paramsSucess;
    private static JSONArray paramsError;

    /**
     * Request code passed to startActivityForResult for the Google sign-in screen; the activity
     * receiving the result tells it apart by this value.
     */
    public static final int SIGN_IN_GOOGLE = 9001;

    /**
     * Separate Activity Global variables.
     */
    public static Intent signInIntent;

    /**
     * Rebuilt on every googleLogin action before the client is created from it.
     */
    public GoogleSignInOptions gso;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Provider builder for twitter.com; a new provider is built from it on each twitterLogin call.
     */
    private OAuthProvider.Builder provider = OAuthProvider.newBuilder("twitter.com");
    private boolean returnToken = true;


    /**
     * Verification dialog.
     */
    private MaterialDialog confirmDialog;

    /*
     * Facebook Global variables.
     */
    private CallbackManager callbackManager;
    /**
     * Default Facebook read permissions, replaced only when the facebookLogin action supplies a
     * non-empty list.
     */
    private static Collection<String> paramsFacebookAuthorization = Arrays.asList("public_profile", "email");
    ProfileTracker mProfileTracker = null;
    /*
     * End - Facebook Global variables.
     */




    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs when facebookLogin starts this class as its own activity. The callback is
        // registered before logInWithReadPermissions so that the login result, which comes back
        // through onActivityResult and callbackManager, finds it. Each callback path calls
        // finish() so the helper activity closes after one attempt.
        super.onCreate(savedInstanceState);

        /*
         * Facebook Login method.
         */
        callbackManager = CallbackManager.Factory.create();
        // Registration ties the callback to this instance's callbackManager; onActivityResult must
        // forward to the same manager for the callback to fire.
        LoginManager.getInstance().registerCallback(
                callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess (LoginResult loginResult){
                        // finish() runs as soon as the Graph request is queued, not after its
                        // reply arrives; the reply callback uses only static fields and app.
                        onSuccessFacebook(loginResult);
                        // Finish separate activity
                        finish();
                    }
                    @Override
                    public void onCancel () {
                        // Cancel reports the error rule with errorParams stripped of its brackets:
                        // errorParams ["x",1] becomes "x",1, giving getWindow("form").rule("x",1),
                        // and an empty [] gives rule().
                        app.executeJsOnWebView(
                                "javascript:getWindow(\"" + formCaller + "\")."+ errorRule +
                                        "("+errorParams.substring(1,errorParams.length()-1)+")"
                        );
                        // Finish separate activity
                        finish();
                    }

                    @Override
                    public void onError (FacebookException exception){
                        // Every Facebook error sends the same error call, whatever the exception
                        // type.
                        app.executeJsOnWebView(
                                "javascript:getWindow(\"" + formCaller + "\")."+ errorRule +
                                        "("+errorParams.substring(1,errorParams.length()-1)+")"
                        );
                        // Drop a stale session when authorization failed
                        if (exception instanceof FacebookAuthorizationException) {
                            // Only an authorization failure with a token still present logs out,
                            // so the next attempt starts without the stale session.
                            if (AccessToken.getCurrentAccessToken() != null) {
                                LoginManager.getInstance().logOut();
                            }
                        }
                        // Finish separate activity
                        finish();
                    }
                });

        // Login starts with this activity as the host and the current static permission list.
        LoginManager.getInstance().logInWithReadPermissions(
                this,
                paramsFacebookAuthorization
        );
        /*
         * End - Facebook Login method.
         */


    }


    /*
     *  Google Login method.
     */
    private void googleLogin() {
        // Sets mAuth ahead of the sign-in result because firebaseAuthWithGoogle uses mAuth without
        // checking it.
        if (mAuth == null) {
            mAuth = FirebaseAuth.getInstance();
        }

        // The intent is kept in the static field as well as being launched.
        signInIntent = mGoogleSignInClient.getSignInIntent();

        // Launched from app.contexto, not from this object, so the result with code 9001 goes to
        // that activity's onActivityResult.
        try {
            ((Activity)app.contexto).startActivityForResult(signInIntent, SIGN_IN_GOOGLE);
        } catch (ActivityNotFoundException e) {
            Log.e("googleLogin", e.getStackTrace().toString());
        }
    }
    /*
     *  End - Google Login method.
     */


    /*
     *  Twitter Login method.
     */
    private void twitterLogin() {
        // Do logout first
        userLogout();

        // userLogout has already set mAuth, so this check only matters if that method changes.
        if (mAuth == null) {
            mAuth = FirebaseAuth.getInstance();
        }

        // Opens the provider's web sign-in from the app.contexto activity; one of the two
        // listeners below sends the reply.
        mAuth.startActivityForSignInWithProvider((Activity)app.contexto, provider.build())
            .addOnSuccessListener(
                    new OnSuccessListener<AuthResult>() {
                        @Override
                        public void onSuccess(AuthResult authResult) {
                            // User is signed in.
                            Log.d("AuthUtils", "signInWithTwitter:success");
                            // The reply object carries Email, DisplayName, PhoneNumber, PhotoUrl
                            // and Uid; org.json drops a key when put receives null, so a user
                            // without an email or phone has no such key.
                            FirebaseUser user = mAuth.getCurrentUser();
                            try {
                                JSONObject jObject = new JSONObject("{}");
                                jObject.put("Email", user.getEmail());
                                jObject.put("DisplayName", user.getDisplayName());
                                jObject.put("PhoneNumber", user.getPhoneNumber());
                                jObject.put("PhotoUrl", user.getPhotoUrl());
                                jObject.put("Uid", user.getUid());
                                paramsSucess.put(0, jObject);
                                // The Twitter and Google replies target app.currentForm, while the
                                // email, reset and token flows target the stored formCaller.
                                app.aSyncReturn(app.getJSONTargetReturn(app.currentForm, successRule, paramsSucess));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    })
                .addOnFailureListener(
                    new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            try {
                                // Sends the exception's localized message at index 0 of the error
                                // array.
                                paramsError.put(0, e.getLocalizedMessage());
                                app.aSyncReturn(app.getJSONTargetReturn(app.currentForm, errorRule, paramsError));
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
    }


    /*
     *  End - Twitter Login method.
     */


    /*
     * Google firebaseAuth method.
     */
    static public void firebaseAuthWithGoogle(GoogleSignInAccount acct) {

        // A null account is treated as the user cancelling, and a fixed cancellation message is
        // sent as the error. The method is static, so it can be called without the instance
        // holding the Google client, but it depends on mAuth having been set by googleLogin.
        if (acct != null) {
            // Only the ID token is used; the access token argument is null.
            AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
            mAuth.signInWithCredential(credential)
                .addOnCompleteListener((Activity) app.contexto, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d("AuthUtils", "signInWithCredential:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            try {
                                JSONObject jObject = new JSONObject("{}");
                                jObject.put("Email", user.getEmail());
                                jObject.put("DisplayName", user.getDisplayName());
                                jObject.put("PhoneNumber", user.getPhoneNumber());
                                jObject.put("PhotoUrl", user.getPhotoUrl());
                                jObject.put("Uid", user.getUid());
                                paramsSucess.put(0, jObject);
                                app.aSyncReturn(app.getJSONTargetReturn(app.currentForm, successRule, paramsSucess));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // If sign in fails, display a message to the user.
                            try {
                                Log.w("AuthUtils", "signInWithCredential:failure", task.getException());
                                // Puts the exception object itself at index 0 rather than its
                                // message.
                                paramsError.put(0, task.getException());
                                app.aSyncReturn(app.getJSONTargetReturn(app.currentForm, errorRule, paramsError));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        } else{
            // The user cancelled the sign in.
            try {
                // Reply for the null-account branch: a fixed message at index 0 of the error
                // array.
                paramsError.put(0, "Operação cancelada");
                app.aSyncReturn(app.getJSONTargetReturn(app.currentForm, errorRule, paramsError));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
    /*
     *  End - firebaseAuthWithGoogle method.
     */


    /*
     *  Facebook Login method callback action.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding to callbackManager is what delivers the Facebook login result to the callback
        // registered in onCreate.
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    // Login Facebook API
    private void onSuccessFacebook(LoginResult loginResult) {
        // The token from this login authorizes the /me Graph request below.
        final AccessToken accessToken = loginResult.getAccessToken();
        final Profile profile = Profile.getCurrentProfile();
        if(profile != null){
            profile.getProfilePictureUri(200, 200);
        }

        // Graph /me request for the logged-in user; its callback sends the raw response text to
        // the page.
        GraphRequest graphRequest = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(final JSONObject me, GraphResponse response) {
                        // The raw JSON text is placed as the first argument of the JS call as-is,
                        // so the page receives it as an object literal.
                        String rawResponse = response.getRawResponse();

                        try {
                            // Stripping the brackets from successParams tests for an empty array:
                            // "[]" gives "" and the call is rule(<raw>); ["a"] gives rule(<raw>,
                            // "a").
                            if(successParams.substring(1,successParams.length()-1).isEmpty()){
                                app.executeJsOnWebView(
                                        "javascript:getWindow(\"" + formCaller + "\")."+ successRule +
                                                "("+rawResponse+")"
                                );
                            }else{
                                app.executeJsOnWebView(
                                        "javascript:getWindow(\"" + formCaller + "\")."+ successRule +
                                                "("+ rawResponse + ", " + successParams.substring(1,successParams.length()-1) +")"
                                );
                            }
                        } catch (Exception e) {
                            // Any failure while building or sending the call is only logged; the
                            // page gets no reply.
                            Log.e("FacebookUtils", "Erro ao tentar conectar");
                        }
                    }
                });
        // Limits the response to these profile fields; fields the token's permissions don't cover
        // are absent from the reply.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,gender,birthday");
        graphRequest.setParameters(parameters);
        graphRequest.executeAsync();
    }

    private void facebookLogin(){
        // The intent targets this same class, so a new instance runs onCreate and starts the
        // Facebook login. CLEAR_TOP closes any activities above an existing instance in the task.
        Intent intent = new Intent(app.contexto, AuthUtils.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try{
            app.contexto.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex){
            Log.e("FacebookUtils", ex.getStackTrace().toString());
        }
    }
    /*
     *  End - Facebook Login method callback action.
     */


    /*
     * Enter the verification sms code.
     */
    public void promptSMSCode(){
        // The dialog opens right after the verification request, so the user may submit before
        // onCodeSent stores an id; verifyPhoneNumber then sends the error reply. The input
        // callback fires when the positive button is pressed.
        confirmDialog = new MaterialDialog.Builder(app.contexto)
                .title("Código de Confirmação")
                .content("Código recebido via SMS")
                .inputType(InputType.TYPE_CLASS_PHONE)
                .input("Ex: 012345", "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        verifyPhoneNumber(input.toString());
                    }
                }).theme(Theme.LIGHT)
                .show();
    }
    /*
     *  End - Enter the verification sms code.
     */


    /*
    * InitFirebase
    */
    private void initFirebase(){
        // Signing out first makes the phone flow start with no user, and it also guarantees mAuth
        // is set before phoneNumberVerification uses it.
        mAuth = FirebaseAuth.getInstance();
        mAuth.signOut();
    }
    /*
    *  End - InitFirebase
    */

    /*
     * Method that validates the phone number via Firebase.
     */
    public void phoneNumberVerification(){
        // Requests an SMS for telephoneNumber with a 60-second auto-retrieval timeout, bound to
        // the app.contexto activity; results arrive through mCallbacks.
        PhoneAuthProvider.getInstance(mAuth).verifyPhoneNumber(
            telephoneNumber,
            60,
            TimeUnit.SECONDS,
            (Activity) app.contexto,
            mCallbacks
        );
    }
    /*
     *  End - Method that validates the phone number via Firebase.
     */

    /*
     * Method that verified the phone number.
     */
    private void verifyPhoneNumber(String phoneCode){
        // Needs both a stored verification id and a typed code; if either is empty, the error rule
        // is called with errorParams without brackets.
        if ((!verificationId.equals("")) && (!phoneCode.equals(""))) {
            // The credential pairs the id from onCodeSent with the code typed in the dialog.
            final PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, phoneCode);
            signInWithPhoneAuthCredential(credential);
        }else{
            app.executeJsOnWebView(
                "javascript:getWindow(\"" + formCaller + "\")." + errorRule +"("+errorParams.substring(1,errorParams.length()-1)+")"
            );
        }
    }
    /*
     *  End - Method that verified the phone number.
     */

    /*
     * Method that starts the SMS validation.
     */
    public void startSmsValidate() {
        // initFirebase runs first, so mAuth exists and any current user is signed out before the
        // callbacks and request are set up.
        initFirebase();
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            // The auto-verified credential is only logged and not used to sign in, so the user
            // still has to type the code in the dialog.
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // This callback will be invoked in two situations:
                // 1 - Instant verification. In some cases the phone number can be instantly
                //     verified without needing to send or enter a verification code.
                // 2 - Auto-retrieval. On some devices Google Play services can automatically
                //     detect the incoming verification SMS and perform verification without
                //     user action.
                Log.d("AuthUtils", "onVerificationCompleted:" + credential);
            }

            // Replies depend on the failure type; the first two branches below close the code
            // dialog first.
            @Override
            public void onVerificationFailed(FirebaseException e) {
                // This callback is invoked in an invalid request for verification is made,
                // for instance if the the phone number format is not valid.
                Log.e("AuthUtils","Erro ao validar: "+e);
                // Se o telefone for inválido
                if (e.toString().contains("E.164")) {
                    confirmDialog.dismiss();
                    try {
                        app.aSyncReturn(app.getJSONTargetReturn(formCaller, errorRule, paramsError));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                // Se for sign in erro
                } else{
                    // In Firebase, FirebaseAuthInvalidCredentialsException is a subclass of
                    // FirebaseAuthException, so this branch catches every Firebase auth exception
                    // and shows an alert about the SHA certificate fingerprint instead of calling
                    // the error rule.
                    if (e instanceof FirebaseAuthInvalidCredentialsException || e instanceof FirebaseAuthException) {
                        confirmDialog.dismiss();
                        // Response for developers variables.
                        app.executeJsOnWebView(
                            "javascript:getWindow(\"" + formCaller + "\").alert('Você deve definir uma impressão digital do certificado SHA no seu console do Firebase.')"
                        );
                    } else if (e instanceof FirebaseTooManyRequestsException) {
                        // Too many requests from the device shows an alert asking to retry later,
                        // again without calling the error rule.
                        confirmDialog.dismiss();
                        // Response for developers variables.
                        app.executeJsOnWebView(
                            "javascript:getWindow(\"" + formCaller + "\").alert('Esse recurso foi bloqueado por ter recebido muitas solicitações consecutivas do mesmo dispositivo. Tente novamente mais tarde para resolver.')"
                        );
                    }else{
                        // Any other failure calls the error rule and leaves the code dialog open.
                        try {
                            app.aSyncReturn(app.getJSONTargetReturn(formCaller, errorRule, paramsError));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

            }

            // Only the id is kept; the resend token is discarded, so a resend cannot be forced.
            @Override
            public void onCodeSent(String vId, PhoneAuthProvider.ForceResendingToken token){
                // The SMS verification code has been sent to the provided phone number, we
                // now need to ask the user to enter the code and then construct a credential
                // by combining the code with a verification ID.
                Log.d("AuthUtils", "Verification ID:" + vId);
                // Save verification ID so we can use it later
                verificationId = vId;
            }
        };

        // The request must come before the dialog, because mCallbacks is already set and
        // onCodeSent must be able to fill verificationId while the dialog is open.
        phoneNumberVerification();

        // Window for adding the verification code.
        promptSMSCode();
    }
    /*
     *  End - Method that starts the SMS validation.
     */

    /*
     * Sign in with phone auth credential method with Firebase.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        // Signs in with the SMS credential; the listener is scoped to the app.contexto activity.
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener((Activity) app.contexto, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d("AuthUtils", "signInWithCredential:success");
                            // Success calls the success rule with successParams without brackets,
                            // not with user data.
                            app.executeJsOnWebView(
                                    "javascript:getWindow(\"" + formCaller + "\")." + successRule +
                                    "("+successParams.substring(1,successParams.length()-1)+")"
                            );
                            FirebaseUser user = task.getResult().getUser();
                        } else {
                        // Sign in failed, display a message and update the UI
                        Log.w("AuthUtils", "signInWithCredential:failure", task.getException());
                        // Failure calls the error rule with errorParams without brackets; the
                        // exception is only logged.
                        app.executeJsOnWebView(
                                "javascript:getWindow(\"" + formCaller + "\")."+ errorRule +
                                        "("+errorParams.substring(1,errorParams.length()-1)+")"
                        );
                        }
                    }
                });
    }
    /*
     *  End - Sign in with phone auth credential method with Firebase.
     */


    /*
     * Method that signs in with email and password, creating the user when not found.
     */
    private void startEmailValidate(String email, String senha){
        // mAuth is re-fetched on each call, which also sets it for later flows that expect it.
        mAuth = FirebaseAuth.getInstance();
        mAuth.signInWithEmailAndPassword(email, senha)
                .addOnCompleteListener((Activity) app.contexto, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // On success the reply at index 0 is {status: OK, UID, mensagem}; if no
                        // current user is found, no reply is sent at all.
                        if (task.isSuccessful()) {
                            // Sign in logado
                            mAuth = FirebaseAuth.getInstance();
                            final FirebaseUser user = mAuth.getCurrentUser();
                            if (user != null) {
                                JSONObject jObject = new JSONObject();
                                try {
                                    jObject.put("status","OK");
                                    jObject.put("UID",user.getUid());
                                    jObject.put("mensagem","Logado!");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Log.d("AuthUtils", "startEmailValidate:success");

                                try {
                                    paramsSucess.put(0, jObject);
                                    app.aSyncReturn(app.getJSONTargetReturn(formCaller, successRule, paramsSucess));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                        // If sign in fails, cadastra-se.
                        if (task.getException() instanceof FirebaseAuthInvalidUserException) {
                            String errorCode =
                                    ((FirebaseAuthInvalidUserException) task.getException()).getErrorCode();

                            // Only ERROR_USER_NOT_FOUND leads to creating an account with the same
                            // email and password, so an unknown email signs up instead of failing;
                            // other invalid-user codes get the exception message as the error.
                            if (errorCode.equals("ERROR_USER_NOT_FOUND")) {
                                mAuth.createUserWithEmailAndPassword(email, senha)
                                        .addOnCompleteListener((Activity) app.contexto, new OnCompleteListener<AuthResult>() {
                                            @Override
                                            public void onComplete(@NonNull Task<AuthResult> task) {
                                                if (task.isSuccessful()) {
                                                    // Sign in logado
                                                    mAuth = FirebaseAuth.getInstance();
                                                    final FirebaseUser user = mAuth.getCurrentUser();
                                                    if (user != null) {
                                                        JSONObject jObject = new JSONObject();
                                                        try {
                                                            jObject.put("status","OK");
                                                            jObject.put("UID",user.getUid());
                                                            // primeiroCadastro marks the account-creation path;
                                                            // the plain sign-in reply has no such key.
                                                            jObject.put("primeiroCadastro",true);
                                                            jObject.put("mensagem","startEmailValidate:success");
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        Log.d("AuthUtils", "startEmailValidate:success");
                                                        try {
                                                            paramsSucess.put(0, jObject);
                                                            app.aSyncReturn(app.getJSONTargetReturn(formCaller, successRule, paramsSucess));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                } else {
                                                    // Se o cadastro não foi concluído
                                                    JSONObject jObject = new JSONObject();
                                                    // A failed account creation sends status ERROR, an
                                                    // empty UID and the exception's localized message.
                                                    try {
                                                        jObject.put("status","ERROR");
                                                        jObject.put("UID","");
                                                        jObject.put("mensagem",task.getException().getLocalizedMessage());
                                                        Log.w("AuthUtils", task.getException().getLocalizedMessage(), task.getException());
                                                        paramsError.put(0, jObject);
                                                        app.aSyncReturn(app.getJSONTargetReturn(formCaller, errorRule,paramsError));
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        });
                            } else {
                                // Invalid-user codes other than not-found send the exception
                                // message with status ERROR.
                                JSONObject jObject = new JSONObject();
                                try {
                                    jObject.put("status","ERROR");
                                    jObject.put("UID","");
                                    jObject.put("mensagem",task.getException().getLocalizedMessage());
                                    Log.w("AuthUtils", task.getException().getLocalizedMessage(), task.getException());
                                    paramsError.put(0, jObject);
                                    app.aSyncReturn(app.getJSONTargetReturn(formCaller, errorRule,paramsError));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if(task.getException() instanceof FirebaseAuthUserCollisionException) {
                            // A collision sends a fixed "email already registered" message.
                            JSONObject jObject = new JSONObject();
                            try {
                                jObject.put("status","ERROR");
                                jObject.put("UID","");
                                jObject.put("mensagem","Este email já cadastrado.");
                                Log.w("AuthUtils", "Este email já cadastrado.", task.getException());
                                paramsError.put(0, jObject);
                                app.aSyncReturn(app.getJSONTargetReturn(formCaller, errorRule,paramsError));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if(task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                            // Invalid credentials, such as a wrong password, send a fixed "invalid
                            // email and/or password" message.
                            JSONObject jObject = new JSONObject();
                            try {
                                jObject.put("status","ERROR");
                                jObject.put("UID","");
                                jObject.put("mensagem","E-mail e/ou senha inválidos.");
                                Log.w("AuthUtils", "E-mail e/ou senha inválidos.", task.getException());
                                paramsError.put(0, jObject);
                                app.aSyncReturn(app.getJSONTargetReturn(formCaller, errorRule,paramsError));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Every other failure sends a fixed message about Google Play
                            // Services, whatever the actual exception.
                            JSONObject jObject = new JSONObject();
                            try {
                                jObject.put("status","ERROR");
                                jObject.put("UID","");
                                jObject.put("mensagem","Recurso indisponível no momento. Verifique se o Google Play Services está instalado e atualizado.");
                                Log.w("AuthUtils", "Funcionalidade indisponível. Verifique se o Google Play Services está instalado e atualizado.", task.getException());
                                paramsError.put(0, jObject);
                                app.aSyncReturn(app.getJSONTargetReturn(formCaller, errorRule,paramsError));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
    }
    /*
     *  End - Method that signs in with email and password.
     */


    /*
     * Method that sends the password reset email.
     */
    private void sendPasswordReset(String emailAddress){
        // On success the reply is {status: OK, mensagem}; on failure it is {status: ERROR} with
        // the exception's localized message.
        mAuth = FirebaseAuth.getInstance();
        mAuth.sendPasswordResetEmail(emailAddress)
                .addOnCompleteListener((Activity) app.contexto, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.d("AuthUtils", "sendPasswordReset:success");
                            JSONObject jObject = new JSONObject();
                            try {
                                jObject.put("status","OK");
                                jObject.put("mensagem","Um link foi enviado ao seu email para redefinir a sua senha.");
                                paramsSucess.put(0, jObject);
                                app.aSyncReturn(app.getJSONTargetReturn(formCaller, successRule, paramsSucess));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                        JSONObject jObject = new JSONObject();
                        try {
                            jObject.put("status","ERROR");
                            jObject.put("mensagem",task.getException().getLocalizedMessage());
                            Log.w("AuthUtils", task.getException().getLocalizedMessage(), task.getException());
                            paramsError.put(0, jObject);
                            app.aSyncReturn(app.getJSONTargetReturn(formCaller, errorRule,paramsError));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        }
                    }
                });
    }
    /*
     *  End - Method that sends the password reset email.
     */

    /*
     * Method that send a mail to verify the current user has been authenticated.
     */
    private void sendEmailVerification(){
        // Acts only on the current user: none gives an error message, an already verified email
        // gives another error, and only an unverified user gets a mail.
        mAuth = FirebaseAuth.getInstance();
        final FirebaseUser user = mAuth.getCurrentUser();

        if(user == null){
            try {
                paramsError.put(0, "Usuário não conectado ou não encontrado. Verifique e tente novamente.");
                app.aSyncReturn(app.getJSONTargetReturn(formCaller, errorRule, paramsError));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            if((user != null) && (!user.isEmailVerified())){
                user.sendEmailVerification()
                        .addOnCompleteListener((Activity) app.contexto, new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    Log.d("AuthUtils", "sendEmailVerification:success");
                                    try {
                                        // The success text at index 0 includes the user's email
                                        // address.
                                        paramsSucess.put(0, "Um link para verificar o seu email foi enviado para " + user.getEmail());
                                        app.aSyncReturn(app.getJSONTargetReturn(formCaller, successRule, paramsSucess));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        // A sending failure puts the exception's localized message
                                        // at index 0.
                                        paramsError.put(0, task.getException().getLocalizedMessage());
                                        app.aSyncReturn(app.getJSONTargetReturn(formCaller, errorRule, paramsError));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
            }else{
                try {
                    // An already verified email is reported through the error rule, not the
                    // success rule.
                    paramsError.put(0, "Este usuário já possui o email verificado.");
                    app.aSyncReturn(app.getJSONTargetReturn(formCaller, errorRule, paramsError));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /*
     *  End - Method that send a mail to verify the current user has been authenticated.
     */



    // Logout User Firebase
    private void userLogout(){
        // Signs out only when a user is present; no reply is sent in either case.
        mAuth = FirebaseAuth.getInstance();
        // Verifica se há um usuário logado.
        if (mAuth.getCurrentUser() != null) {
            mAuth.signOut();
        }
    }


    /*
     * Method tokenLogin.
     */
    private void tokenLogin(String token){
        // On success index 0 of the success array is set to true; on failure the exception object
        // goes to index 0 of the error array. Both replies target formCaller.
        mAuth = FirebaseAuth.getInstance();
        mAuth.signInWithCustomToken(token)
                .addOnCompleteListener((Activity) app.contexto, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            FirebaseUser user = mAuth.getCurrentUser();
                            try {
                                paramsSucess.put(0, true);
                                app.aSyncReturn(app.getJSONTargetReturn(formCaller, successRule, paramsSucess));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // If sign in fails, display a message to the user.
                            try {
                                paramsError.put(0, task.getException());
                                app.aSyncReturn(app.getJSONTargetReturn(formCaller, errorRule,paramsError));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }
    /*
     *  End - Method tokenLogin.
     */
}
