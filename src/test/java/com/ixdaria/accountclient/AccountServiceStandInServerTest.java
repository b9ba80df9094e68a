package com.ixdaria.accountclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.ixdaria.accountclient.authenticator.ServiceAccountProperties;
import com.ixdaria.accountclient.model.UserRating;
import com.ixdaria.accountclient.model.UserTokenData;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.stubs.servers.AccountStore;
import com.ixdaria.stubs.servers.StandInServerTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * An account API round trip against the stand-in: the local Google user logs in through
 * AccountService (a new user is made), then TokenService reads the user's tokens, which the
 * stand-in counts: a new user has ten, and a spent one starts coming back.
 */
public class AccountServiceStandInServerTest extends StandInServerTest {

    @Before
    public void setUp() throws Exception {
        // A device has an Android id (the account requests' deviceUniqueId); Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f0c3e8a2b7d4e19");

        // The account API's host and port come from the config.
        AppConfig appConfig = DependencyInjector.getObjectWithGlobalId("AppConfig");
        appConfig.refresh();
        runMainLooperUntil(appConfig::isInitialRefreshCompleted);
        assertTrue(appConfig.isInitialized());

        AccountObjectFactory.createObjects();
    }

    @Test
    public void logsInTheLocalGoogleUserAndReadsTheirTokens() throws Exception {
        // The Google sign-in stand-in's account, as GoogleController turns it into service properties.
        GoogleSignInAccount account = GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN)
                .silentSignIn().getResult();
        ServiceAccountProperties properties = new ServiceAccountProperties();
        properties.setServiceUserId(account.getId());
        properties.setServiceUserName(account.getDisplayName());
        properties.setDefaultDisplayName(account.getGivenName() + " " + account.getFamilyName().substring(0, 1));
        properties.setEmail(account.getEmail());

        AccountService accountService = DependencyInjector.getObjectWithGlobalId("AccountService");
        final List<Boolean> newUsers = new ArrayList<>();
        accountService.loginUser("google", properties, true, Collections.singletonMap("googleAuthToken", account.getIdToken()),
                new AccountService.LoginUserCompletionHandler() {
                    @Override
                    public void onSuccess(boolean newUser) {
                        newUsers.add(newUser);
                    }

                    @Override
                    public void onFailure(AccountLoginError errorType) {
                        throw new AssertionError("login failed: " + errorType);
                    }

                    @Override
                    public void onWarning() {
                    }
                });
        runMainLooperUntil(() -> !newUsers.isEmpty());

        assertEquals(Collections.singletonList(true), newUsers);
        int userId = accountService.getCurrentUserId();
        assertTrue(userId > 0);
        assertEquals("Local P", accountService.getCurrentUserDisplayName());
        assertTrue(accountService.currentUserHasAuthenticatorForServiceName("google"));
        assertTrue(servers.getAccounts().isAuthenticated(userId, accountService.getCurrentUserAuthenticationToken()));

        // The login's user update makes TokenService fetch the tokens once by itself: let it finish.
        TokenService tokenService = DependencyInjector.getObjectWithGlobalId("TokenService");
        runMainLooperUntil(() -> tokenService.tokensLoaded && !tokenService.tokenDataUpdatePending);

        UserTokenData tokenData = requestTokenData(tokenService);
        assertEquals(AccountStore.MaxRegeneratedTokens, tokenData.getAvailableTokens());
        assertFalse(tokenData.isUnlimitedTokens());
        assertEquals(-1, tokenData.getSecondsUntilNextToken());

        // A rated game takes a token (the room server stand-in does this); it starts coming back.
        assertTrue(servers.getAccounts().spendToken(userId));
        tokenData = requestTokenData(tokenService);
        assertEquals(AccountStore.MaxRegeneratedTokens - 1, tokenData.getAvailableTokens());
        assertTrue(tokenData.getSecondsUntilNextToken() > 0);
        assertTrue(tokenData.getSecondsUntilNextToken() <= AccountStore.TokenRegenMillis / 1000);

        // The user's rating goes with them at logout, so the next user does not see it.
        final List<UserRating> ratings = new ArrayList<>();
        accountService.requestCurrentUserRating(new AccountService.RequestCurrentUserRatingCompletionHandler() {
            @Override
            public void onSuccess(UserRating userRating) {
                ratings.add(userRating);
            }

            @Override
            public void onFailure() {
                throw new AssertionError("getUserRating failed");
            }
        });
        runMainLooperUntil(() -> !ratings.isEmpty());
        assertNotNull(accountService.getCurrentUserRating());
        accountService.resetDevice();
        assertNull(accountService.getCurrentUserRating());
    }

    private static UserTokenData requestTokenData(TokenService tokenService) throws InterruptedException {
        final List<UserTokenData> results = new ArrayList<>();
        tokenService.requestTokenData((success, tokenData) -> {
            assertTrue("getTokenData failed", success);
            results.add(tokenData);
        });
        runMainLooperUntil(() -> !results.isEmpty());
        return results.get(0);
    }
}
