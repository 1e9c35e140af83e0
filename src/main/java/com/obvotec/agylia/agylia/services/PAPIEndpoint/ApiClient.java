package com.obvotec.agylia.agylia.services.PAPIEndpoint;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.obvotec.agylia.agylia.AgyliaApplication;
import com.obvotec.agylia.agylia.Data.Application.ApplicationScope;
import com.obvotec.agylia.agylia.Data.Application.ApplicationService;
import com.obvotec.agylia.agylia.Data.Attachment;
import com.obvotec.agylia.agylia.Data.Catalogue.TaskItem;
import com.obvotec.agylia.agylia.Data.Catalogue.UserCatalogue;
import com.obvotec.agylia.agylia.Data.Certification.CertificationResult;
import com.obvotec.agylia.agylia.Data.User.UserProfile;
import com.obvotec.agylia.agylia.LoginFlow.Register.Field;
import com.obvotec.agylia.agylia.LoginFlow.Register.RegisterUserBody;
import com.obvotec.agylia.agylia.LoginFlow.Register.UpdateUserBody;
import com.obvotec.agylia.agylia.services.PAPIEndpoint.APIBody.Task.GetTaskBody;

import app.approvals.Approval;
import app.approvals.ApprovalComment;

import bodies.EnrolmentBody;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import requests.ApprovalRequest;
import requests.ApprovalsRequest;
import requests.AttachmentRemovalRequest;
import requests.CommentSubmitRequest;
import requests.CommentsRequest;
import requests.PostCommentRequest;
import requests.TaskActionRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's client of the "papi" service: the service's address and port come from the stored
 * configuration and every call carries the scope's API key. Written in Java so that callers may
 * pass a Callback of the answer's type or of its nullable form.
 */
public final class ApiClient {
    /**
     * Media type of the prebuilt JSON bodies. Its charset makes OkHttp encode the string as UTF-8.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Sent only with enrolLearner.
     */
    private static final String PLATFORM = "Android";

    private final PapiApi api;
    private final String token;

    public ApiClient(AgyliaApplication application) {
        this.api = retrofit(papiUrl(application)).create(PapiApi.class);
        // The key is read once, so a later change of scope needs a new ApiClient.
        this.token = authorization(application.loadScope());
    }

    /** The Authorization header of every call: the scope's API key. */
    public static String authorization(ApplicationScope scope) {
        // Example: key "k1" gives "Bearer k1". A null key gives "Bearer null", because Java string
        // concatenation writes null as text.
        return "Bearer " + scope.getApiKey();
    }

    /** The base URL of the configuration's "papi" service. */
    public static String papiUrl(AgyliaApplication application) {
        // The configuration must hold a "papi" service; if this lookup returns null, the next line
        // throws NullPointerException.
        ApplicationService papi = application.findServiceByName("papi");
        return baseUrl(papi.getServiceAddress(), papi.getServicePort());
    }

    public static String baseUrl(String address, String port) {
        return "http://" + address + ":" + port + "/";
    }

    /**
     * A Retrofit reading and writing JSON with Gson (the server's ISO dates parse as UTC), whose
     * callbacks run on the main thread, as the screens they update need.
     */
    public static Retrofit retrofit(String baseUrl) {
        // Every call builds a new Retrofit, and with it a new OkHttp client. All callbacks post to
        // the same main looper, so they run in the order they are posted.
        return new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command)).build();
    }

    /** The endpoints that take a prebuilt body get the body's JSON. */
    private static RequestBody json(Object body) {
        // Gson writes a body's fields by name, private ones included, so renaming a field in a
        // body class changes the JSON the server gets.
        return RequestBody.create(new Gson().toJson(body), JSON);
    }

    // Profile, registration, password

    public void getUserProfile(String username, Callback<UserProfile> callback) {
        api.getUser(token, new GetUserInfoBody(username)).enqueue(callback);
    }

    public void requestProfileFields(Callback<Field> callback) {
        api.getProfileFields(token).enqueue(callback);
    }

    public void updateUser(UpdateUserBody body, Callback<Void> callback) {
        // Gson keeps the LinkedHashMap's insertion order. With Gson's defaults, an entry whose
        // value is null is left out of the JSON entirely.
        api.setUser(token, json(body)).enqueue(callback);
    }

    /** A 2xx answer's Location header holds the path of the registration's status. */
    public void registerUser(RegisterUserBody body, Callback<Void> callback) {
        api.registerUser(token, body).enqueue(callback);
    }

    public void getStatus(String status, Callback<GetStatusResponse> callback) {
        api.getServiceStatus(token, status).enqueue(callback);
    }

    public void requestPasswordReset(String uid, Callback<Void> callback) {
        api.resetPassword(token, json(new ResetUserPasswordBody(uid))).enqueue(callback);
    }

    // Catalogue, certificates, enrolment, events, attachments

    public void getCatalogue(String uid, Callback<UserCatalogue> callback) {
        api.getCatalogue(token, new GetCatalogueBody(uid)).enqueue(callback);
    }

    public void getLearnerCertificates(String uid, Callback<CertificationResult> callback) {
        // Uses the same body as getCatalogue, so only the user id is sent.
        api.getLearnerCertificates(token, new GetCatalogueBody(uid)).enqueue(callback);
    }

    /** The certificate's PDF, for the caller to run and read. */
    public Call<ResponseBody> getCertificate(String userid, String certid) {
        // Unlike the other methods, this returns the Call unstarted. The caller must execute or
        // enqueue it and close the ResponseBody, which frees the connection.
        return api.getLearnerCertificate(token, new GetCertBody(userid, certid));
    }

    /** The enrolment ref is "host:itemId:userRef". */
    public void enrolUser(String username, String enrolmentRef, Callback<Void> callback) {
        // Example: host "h", item "42" and user "u7" give the ref "h:42:u7".
        api.enrolLearner(token, PLATFORM, new EnrolmentBody(username, enrolmentRef)).enqueue(callback);
    }

    public void unenrolUser(String username, String enrolmentRef, Callback<Void> callback) {
        api.unenrolLearner(token, new EnrolmentBody(username, enrolmentRef)).enqueue(callback);
    }

    public void registerInterest(String uid, String eventId, Callback<Void> callback) {
        api.setUserEventInterest(token, json(new RegisterEventInterestBody(new RegisterEventInterestBodyParams(uid, eventId)))).enqueue(callback);
    }

    /** The status is "Enrolled" or "NotEnrolled". */
    public void submitAction(String uid, String sessionId, String status, Callback<Void> callback) {
        // The status is sent as given; nothing here checks it against the two allowed values.
        api.setUserSessionEnrollment(token, json(new UpdateSessionEnrolmentBody(new UpdateSessionEnrolmentParams(uid, sessionId, status)))).enqueue(callback);
    }

    public void getAttachments(String itemId, Callback<List<Attachment>> callback) {
        api.getAttachments(token, new GetAttachmentsBody(itemId)).enqueue(callback);
    }

    // Tasks

    public void getTask(GetTaskBody body, Callback<TaskItem> callback) {
        api.getTask(token, body).enqueue(callback);
    }

    /** Saves, submits or cancels the submission of the answer, as the request's action says. */
    public void postTaskAction(TaskActionRequest request, Callback<Void> callback) {
        api.setTaskAction(token, request).enqueue(callback);
    }

    public void submitComment(PostCommentRequest request, Callback<Void> callback) {
        // An overload: PostCommentRequest goes to task comments, and CommentSubmitRequest goes to
        // approval comments.
        api.addTaskComment(token, request).enqueue(callback);
    }

    public void removeAttachment(AttachmentRemovalRequest request, Callback<Void> callback) {
        api.removeTaskAttachment(token, request).enqueue(callback);
    }

    // Approvals

    public void fetchApprovals(ApprovalsRequest request, Callback<ArrayList<Approval>> callback) {
        api.readApprovals(token, request).enqueue(callback);
    }

    public void getComments(CommentsRequest request, Callback<ArrayList<ApprovalComment>> callback) {
        api.readApprovalComments(token, request).enqueue(callback);
    }

    public void submitComment(CommentSubmitRequest request, Callback<Void> callback) {
        api.addApprovalComment(token, request).enqueue(callback);
    }

    public void approve(ApprovalRequest request, Callback<Void> callback) {
        // approve and reject take the same request type; only the endpoint differs.
        api.acceptApproval(token, request).enqueue(callback);
    }

    public void reject(ApprovalRequest request, Callback<Void> callback) {
        api.rejectApproval(token, request).enqueue(callback);
    }
}
