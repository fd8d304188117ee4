/*
 * Exercises AuthUtils sign-in actions through exec and checks the URL each one leaves in lastUrl.
 * That URL should call the form window's success rule "ok" or its error rule "err". The first
 * emailLogin in a test creates the user, and later calls sign it in or fail on a wrong password.
 * Flows that leave the page are driven by giving Robolectric's shadows the result the outside
 * screen would return, and the last URL is then read again. These flows are the Google account
 * picker, the Facebook activity and the SMS code dialog.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class AuthTest extends AppTest {
    /**
     * JUnit builds a new instance for each test, so each test signs in with an e-mail no earlier
     * test used, and its first emailLogin meets no existing account.
     */
    private final String email = "u" + System.nanoTime() + "@mail.com";

    /** Calls AuthUtils with the success rule "ok" and the error rule "err" (given the action's name) of window "form". */
    private String auth(String action, Object... more) throws Exception {
        // The fixed prefix is the window, the success rule, its empty argument list, the error
        // rule and an argument list holding the action name. The action's own arguments follow, so
        // auth("emailLogin", e, p) passes seven values.
        List<Object> args = new ArrayList<>(Arrays.asList("form", "ok", new JSONArray(), "err", new JSONArray().put(action)));
        args.addAll(Arrays.asList(more));
        exec("AuthUtils", action, args.toArray());
        // Callers read which rule ran, and with what arguments, from this returned URL.
        return lastUrl();
    }

    /**
     * The picker and Facebook results carry the chosen account only as this name extra.
     */
    private static Intent account(String name) {
        return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name);
    }

    @Test
    public void emailLoginCreatesANewUserThenSignsItIn() throws Exception {
        String url = auth("emailLogin", email, "segredo1");
        // The first login reports primeiroCadastro true, while the second with the same password
        // reports "Logado!" without that flag.
        assertTrue(url, url.contains("\"funName\":\"ok\"") && url.contains("\"primeiroCadastro\":true"));
        url = auth("emailLogin", email, "segredo1");
        assertTrue(url, url.contains("\"funName\":\"ok\"") && url.contains("Logado!") && !url.contains("primeiroCadastro"));
    }

    @Test
    public void emailLoginWithAWrongPasswordFails() throws Exception {
        auth("emailLogin", email, "segredo1");
        String url = auth("emailLogin", email, "outra");
        // The expected text holds \/ because the message's slash appears escaped in the URL.
        assertTrue(url, url.contains("\"funName\":\"err\"") && url.contains("E-mail e\\/ou senha inválidos."));
    }

    @Test
    public void passwordResetMailsKnownUsersOnly() throws Exception {
        auth("emailLogin", email, "segredo1");
        assertTrue(auth("passwordReset", email).contains("\"funName\":\"ok\""));
        // The same address with an extra leading x has no user behind it, so the reset runs the
        // error rule.
        assertTrue(auth("passwordReset", "x" + email).contains("\"funName\":\"err\""));
    }

    @Test
    public void emailVerificationNeedsASignedInUser() throws Exception {
        auth("emailLogin", email, "segredo1");
        String url = auth("emailVerification");
        assertTrue(url, url.contains("\"funName\":\"ok\"") && url.contains("enviado para " + email));
        // After onLogout there is no signed-in user, so the verification answers "Usuário não
        // conectado".
        exec("AuthUtils", "onLogout");
        assertTrue(auth("emailVerification").contains("Usuário não conectado"));
    }

    @Test
    public void isUserLoggedInUntilLogout() throws Exception {
        auth("emailLogin", email, "segredo1");
        assertEquals("true", exec("AuthUtils", "isUserLoggedIn"));
        exec("AuthUtils", "onLogout");
        assertEquals("false", exec("AuthUtils", "isUserLoggedIn"));
    }

    @Test
    public void tokenLoginTakesTheUidOfACustomToken() throws Exception {
        // Only the middle, claims part of the token is built, as unpadded base64url JSON naming
        // uid u42; tokenLogin then succeeds with funArgs [true].
        String claims = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"uid\":\"u42\"}".getBytes("UTF-8"));
        assertTrue(auth("tokenLogin", "e30." + claims + ".sig").contains("\"funArgs\":[true]"));
        // this user has no email address: the verification mail fails with the error rule
        assertTrue(auth("emailVerification").endsWith("\"err\",\"funArgs\":[\"This user has no email address.\"]})"));
        // A string with no dot-separated parts is not a token and runs the error rule.
        assertTrue(auth("tokenLogin", "no token").contains("\"funName\":\"err\""));
    }

    @Test
    public void authSmsSignsInWithTheCodeSent() throws Exception {
        auth("authSMS", "+5511999990000");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The six-digit code is taken from the last log line under the PhoneAuthProvider tag, as
        // six digits between ": " and a space.
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("PhoneAuthProvider");
        Matcher code = Pattern.compile(": (\\d{6}) ").matcher(sms.get(sms.size() - 1).msg);
        assertTrue(code.find());
        dialog.getInputEditText().setText(code.group(1));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The success rule is called directly on the window with no arguments, unlike the
        // JSON-argument URLs the other actions leave.
        assertEquals("javascript:getWindow(\"form\").ok()", lastUrl());
        assertEquals("true", exec("AuthUtils", "isUserLoggedIn"));
    }

    @Test
    public void authSmsWithANumberNotInE164RunsTheErrorRule() throws Exception {
        // A number without a leading + and country code is not E.164, so the error rule gets the
        // action name and no code dialog stays open.
        String url = auth("authSMS", "11 99999-0000");
        assertTrue(url, url.endsWith("\"funName\":\"err\",\"funArgs\":[\"authSMS\"]})"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * google starts googleLogin and takes the picker started with request code 9001. It then feeds
     * the picker the given result code and data and returns the URL that follows.
     */
    private String google(int result, Intent data) throws Exception {
        auth("googleLogin");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, result, data);
        return lastUrl();
    }

    @Test
    public void googleLoginSignsInTheChosenAccount() throws Exception {
        String url = google(Activity.RESULT_OK, account(email));
        assertTrue(url, url.contains("\"funName\":\"ok\"") && url.contains("\"Email\":\"" + email + "\""));
    }

    @Test
    public void googleLoginCancelled() throws Exception {
        // RESULT_CANCELED with no data ends in "Operação cancelada".
        assertTrue(google(Activity.RESULT_CANCELED, null).contains("Operação cancelada"));
    }

    /**
     * facebookLogin starts AuthUtils itself as a separate activity. This helper builds that
     * activity from the started intent and answers the activity it starts for a result. It returns
     * the activity so tests can check that it finishes.
     */
    private AuthUtils facebook(int result, Intent data) throws Exception {
        auth("facebookLogin", new JSONArray().put("public_profile"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthUtils.class.getName(), started.getComponent().getClassName());
        AuthUtils login = Robolectric.buildActivity(AuthUtils.class, started).setup().get();
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, result, data);
        return login;
    }

    @Test
    public void facebookLoginAnswersTheUsersFields() throws Exception {
        assertTrue(facebook(Activity.RESULT_OK, account(email)).isFinishing());
        String url = lastUrl();
        // only public_profile was asked for: no email
        assertTrue(url, url.startsWith("javascript:getWindow(\"form\").ok({\"id\":\"")
                && url.endsWith(",\"name\":\"" + email + "\"})"));
    }

    @Test
    public void facebookLoginCancelled() throws Exception {
        assertTrue(facebook(Activity.RESULT_CANCELED, null).isFinishing());
        // On cancel the error rule is called directly on the window with the action name.
        assertEquals("javascript:getWindow(\"form\").err(\"facebookLogin\")", lastUrl());
    }

    @Test
    public void twitterLoginSignsInTheDevicesAccount() throws Exception {
        // An account of this type named joao is added, and twitterLogin signs it in and reports
        // DisplayName joao.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("joao", "com.twitter.android.auth.login"));
        String url = auth("twitterLogin");
        assertTrue(url, url.contains("\"funName\":\"ok\"") && url.contains("\"DisplayName\":\"joao\""));
    }
}
