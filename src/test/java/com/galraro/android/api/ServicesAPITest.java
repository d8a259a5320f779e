/*
 * Checks how ServicesAPI handles access tokens, using the server that AppProcess starts. Setup
 * registers a device user with the password "secret-1", stores it as the current user, and gets a
 * password-grant token for its first login. Each test then asks for the profile through an Answer,
 * whose await polls with AppProcess.runUntil. One test expires the server's tokens and checks the
 * exact request order. The other clears the stored token so the device login is used, then shows
 * that a wrong device password makes the call fail.
 */
package com.galraro.android.api;

import android.app.Application;

import com.galraro.android.model.AccessTokenModel;
import com.galraro.android.model.RegisterDeviceRequestModel;
import com.galraro.android.model.UserProfileModel;
import com.galraro.android.nada.AppProcess;
import com.galraro.android.util.GlobalCache;
import com.galraro.android.util.OAuthUtil;
import com.galraro.android.util.PreferenceUtils;
import com.galraro.android.util.SystemInformation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The token rules every authenticated call rests on: a 401 refreshes the token once and retries. */
@RunWith(RobolectricTestRunner.class)
public class ServicesAPITest {

    private Application app;
    private UserProfileModel user;

    /** Keeps what a call answers, so that the test can wait for it. */
    private static class Answer<T> implements Callback<T> {
        /**
         * The callback thread writes this value and the test thread reads it, so it is held in an
         * AtomicReference; it ends up holding either a Response or a Throwable.
         */
        final AtomicReference<Object> result = new AtomicReference<>();

        public void onResponse(Call<T> call, Response<T> response) {
            result.set(response);
        }

        public void onFailure(Call<T> call, Throwable t) {
            // A null Throwable is replaced so that await's non-null check still ends the wait.
            result.set(t == null ? new Throwable() : t);
        }

        Object await() throws InterruptedException {
            AppProcess.runUntil(() -> result.get() != null);
            // getAndSet(null) clears the answer, so the same Answer could be awaited again.
            return result.getAndSet(null);
        }
    }

    @Before
    public void signedInDeviceUser() throws Exception {
        app = AppProcess.start();
        // Both values are stored in preferences before registering; the token call below reads the
        // grant URL back from them.
        PreferenceUtils.setGrantURL(app, "https://services.example/oauth/token");
        PreferenceUtils.setDevicePwd(app, "secret-1");
        RegisterDeviceRequestModel request = new RegisterDeviceRequestModel();
        request.setUniqueId(SystemInformation.getDeviceUniqueId(app));
        request.setDisplayName("phone");
        request.setPassword("secret-1");
        Answer<UserProfileModel> registered = new Answer<>();
        ServicesAPI.getInstance().putRegisterByDevice(app, request, registered);
        // If registration failed, await returns a Throwable and this cast throws, so setup fails
        // at once.
        user = ((Response<UserProfileModel>) registered.await()).body();
        GlobalCache.setCurrentUser(user);

        Answer<AccessTokenModel> token = new Answer<>();
        ServicesAPI.getInstance().getOAuthToken(app, PreferenceUtils.getGrantURL(app), "password",
                user.getLogins().get(0).getValue(), "secret-1", null, true, token);
        token.await();
    }

    private Object profile() throws InterruptedException {
        Answer<UserProfileModel> profile = new Answer<>();
        ServicesAPI.getInstance().getUserProfile(app, user.getUserId(), profile);
        return profile.await();
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheCallRetried() throws Exception {
        AppProcess.server.expireAccessTokens();
        // The log is cleared after expiring the tokens, so it holds only the traffic of the
        // profile call.
        AppProcess.server.requests.clear();

        Response<?> answer = (Response<?>) profile();
        assertEquals(user.getUserId(), ((UserProfileModel) answer.body()).getUserId());
        String profile = "GET /api/v2/users/" + user.getUserId() + "/profile";
        // There must be exactly three entries, in this order; a second refresh or a second retry
        // would fail the check.
        assertEquals(Arrays.asList(profile, "POST /oauth/token", profile), AppProcess.server.requests);
    }

    @Test
    public void withoutARefreshTokenTheDeviceLoginIsUsedAndAWrongPasswordFails() throws Exception {
        // With no token model in memory there is no refresh token, so the call has to log in again
        // with the device credentials.
        OAuthUtil.setAccessTokenModel(null);
        Response<?> answer = (Response<?>) profile();
        assertEquals(user.getUserId(), ((UserProfileModel) answer.body()).getUserId());

        // The model is cleared again, so the second call cannot reuse the token the first one just
        // got.
        OAuthUtil.setAccessTokenModel(null);
        PreferenceUtils.setDevicePwd(app, "wrong");
        // The failure reaches onFailure, and Answer stores it as a Throwable.
        assertTrue(profile() instanceof Throwable);
    }
}
