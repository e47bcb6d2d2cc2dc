/*
 * Declares the sync server's HTTP endpoints as a Retrofit interface, which RetrofitHelper turns
 * into a proxy whose interceptor supplies the authorization and device headers, so none are
 * declared here. Each method returns a Call that sends nothing until execute or enqueue runs. Gson
 * turns @Body arguments into JSON and response bodies into the declared type, and Call<Void> marks
 * endpoints whose response body is not read.
 */
package com.server.auditor.ssh.client.synchronization.retrofit;

import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.CheckUserName;
import com.server.auditor.ssh.client.synchronization.api.models.CryptoSpec;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDevice;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModelFullData;
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.ChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryBulkRequest;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryBulkResponse;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryPageResponse;
import com.server.auditor.ssh.client.synchronization.api.models.user.AuthResponseModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.AuthyToken;
import com.server.auditor.ssh.client.synchronization.api.models.user.CellPhoneModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.ChangeUsernameModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.IsTeamMemberResponse;
import com.server.auditor.ssh.client.synchronization.api.models.user.MigrationDeviceModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.RestoreSubscription;
import com.server.auditor.ssh.client.synchronization.api.models.user.TeamInfo;
import com.server.auditor.ssh.client.synchronization.api.models.user.TrialFeedback;
import com.server.auditor.ssh.client.synchronization.api.models.user.TrialStatus;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserLoginModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserProfile;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserSubscription;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserTrial;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface SyncRestInterface {

    @POST("/api/v3/login/")
    Call<ApiKey> login(@Body UserLoginModel user);

    @GET("api/v3/username/check/")
    Call<CheckUserName> checkUserName(@Query("username") String username);

    @POST("api/v3/user/")
    Call<Void> postUser(@Body User user);

    @POST("api/v3/trial/signup/")
    Call<Void> postTrialUser(@Body UserTrial userTrial);

    @GET("api/v3/trial/")
    Call<TrialStatus> getTrialStatus();

    @POST("api/v3/trial/feedback/")
    Call<Void> postTrialFeedback(@Body TrialFeedback trialFeedback);

    @POST("/api/v3/subscription/")
    Call<Void> postSubscription(@Body RestoreSubscription verificationInfo);

    @GET("api/v3/subscription/")
    Call<UserSubscription> getUserSubscription();

    @PUT("api/v3/user/device/current/")
    Call<Void> putDeviceActivationStatus(@Body MobileDevice mobileDevice);

    @POST("/api/v3/auth/device/register/")
    Call<AuthResponseModel> registerDevice(@Body MigrationDeviceModel device);

    @GET("api/v3/terminal/bulk/")
    Call<BulkModelFullData> fullDataLastSynced(@Query("last_synced__gte") String formatted);

    @GET("api/v3/account/profile/")
    Call<UserProfile> getUserProfile();


    @DELETE("/api/v3/terminal/history/bulk/clear/")
    Call<Void> deleteAllHistory();

    @DELETE("/api/v3/auth/device/logout/current/")
    Call<Void> logout();

    @POST("/api/v3.1/auth/device/login/")
    Call<AuthResponseModel> deviceAuth(@Body UserAuthModel request);

    @GET("/api/v3/terminal/history/")
    Call<HistoryPageResponse> getHistoryPaginated(@Query("limit") Integer limit, @Query("offset") Integer offset);

    @POST("/api/v3/terminal/history/bulk/")
    Call<HistoryBulkResponse> postMultipleHistoryBulk(@Body HistoryBulkRequest bulk);

    @POST("api/v3/terminal/bulk/")
    Call<BulkModelFullData> postFullBulk(@Body BulkModel bulkModel);

    @GET("api/v2/account/email/confirm/")
    Call<Void> getEmailConfirmation();

    @GET("api/v3/setting/mobile/")
    Call<SASettings> getMobileSettings();

    @PUT("api/v3/setting/mobile/")
    Call<Void> putSettings(@Body SASettings settings);

    @POST("api/v3/password/reset/")
    Call<Void> postPasswordReset(@Body User user);

    @POST("/api/v3/2fa/register/")
    Call<Void> register2fa(@Body CellPhoneModel model);

    @POST("/api/v3/2fa/enable/")
    Call<Void> enable2fa(@Body AuthyToken token);

    @POST("/api/v3/2fa/disable/")
    Call<Void> disable2fa(@Body AuthyToken token);

    @POST("api/v3/username/change/")
    Call<Void> postChangeUsername(@Body ChangeUsernameModel request);

    @POST("api/v3/auth/device/password/")
    Call<ApiKey> postUserChangePassword(@Body ChangePasswordModel request);

    @GET("api/v3/crypto/regenerate/")
    Call<CryptoSpec> getCryptoRegenerate();


    @POST("/api/v3/team/auth/is_member/")
    Call<IsTeamMemberResponse> isTeamMember(@Body UserAuthModel request);

    @GET("api/v3/team/")
    Call<TeamInfo> getTeamInfo();

    @GET("/api/v3/marketing/mailing/team/creation_instructions/")
    Call<Void> requestTeamCreationInstructions(@Query("email") String email);

}
