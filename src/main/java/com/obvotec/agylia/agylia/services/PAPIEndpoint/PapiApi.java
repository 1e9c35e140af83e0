/*
 * Retrofit declaration of the platform API calls: enrolment, user profile, catalogue,
 * certificates, tasks, approvals, attachments, device and user registration, and service status.
 * Every call takes its Authorization header value from the caller. All paths resolve against the
 * base URL of the Retrofit instance that builds the interface. Calls typed Void report success
 * only through the HTTP status; the others are turned into the given type by the configured
 * converter.
 */
package com.obvotec.agylia.agylia.services.PAPIEndpoint;

import com.obvotec.agylia.agylia.Data.Attachment;
import com.obvotec.agylia.agylia.Data.Catalogue.TaskItem;
import com.obvotec.agylia.agylia.Data.Catalogue.UserCatalogue;
import com.obvotec.agylia.agylia.Data.Certification.CertificationResult;
import com.obvotec.agylia.agylia.Data.User.UserProfile;
import com.obvotec.agylia.agylia.LoginFlow.Register.Field;
import com.obvotec.agylia.agylia.LoginFlow.Register.RegisterUserBody;
import com.obvotec.agylia.agylia.services.PAPIEndpoint.APIBody.Task.GetTaskBody;

import app.approvals.Approval;
import app.approvals.ApprovalComment;

import bodies.EnrolmentBody;
import bodies.SetTaskDetailsBody;
import bodies.SetTaskProgressBody;
import bodies.SetTaskScoreBody;
import bodies.SetTaskStatusBody;

import java.util.ArrayList;
import java.util.List;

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
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PapiApi {
    /**
     * The platform goes in the query string, and the enrolment details go in the body.
     */
    @POST("EnrolLearner")
    Call<Void> enrolLearner(@Header("Authorization") String token, @Query("platform") String platform, @Body EnrolmentBody body);

    /**
     * Takes GetUserInfoBody, which has no "AppUser" default for an empty id.
     */
    @POST("GetUser")
    Call<UserProfile> getUser(
            @Header("Authorization") String token,
            @Body GetUserInfoBody body
    );

    /**
     * Shares EnrolmentBody with enrolLearner but sends no platform query.
     */
    @POST("UnenrolLearner")
    Call<Void> unenrolLearner(
            @Header("Authorization") String token,
            @Body EnrolmentBody body
    );

    /**
     * Reuses GetCatalogueBody, so an empty uid is sent as "AppUser".
     */
    @POST("LearnerCertificates")
    Call<CertificationResult> getLearnerCertificates(
            @Header("Authorization") String token, @Body GetCatalogueBody body);

    /**
     * Returns the raw ResponseBody, so the caller reads and closes the stream itself.
     */
    @POST("LearnerCertificate")
    Call<ResponseBody> getLearnerCertificate(
            @Header("Authorization") String token, @Body GetCertBody body);

    /**
     * Same body type as the certificate list, so both calls send the same uid for the same user.
     */
    @POST("GetCatalogue")
    Call<UserCatalogue> getCatalogue(
            @Header("Authorization") String token, @Body GetCatalogueBody body);

    /**
     * Five methods post to this path and differ only in body type. The URL does not set which task
     * fields change; the body class does.
     */
    @POST("tasks/SetTask")
    Call<Void> setTaskDetails(
            @Header("Authorization") String token,
            @Body SetTaskDetailsBody body
    );
    @POST("tasks/SetTask")
    Call<Void> setTaskStatus(
            @Header("Authorization") String token, @Body SetTaskStatusBody body);

    @POST("tasks/SetTask")
    Call<Void> setTaskScore(
            @Header("Authorization") String token, @Body SetTaskScoreBody body);

    @POST("tasks/SetTask")
    Call<Void> setTaskProgress(
            @Header("Authorization") String token, @Body SetTaskProgressBody body);

    /**
     * Save, Submit or CancelSubmission of the learner's answer, as the body's action says.
     */
    @POST("tasks/SetTask")
    Call<Void> setTaskAction(
            @Header("Authorization") String token, @Body TaskActionRequest body);

    /**
     * Task comments use this path, while approval comments go to a separate endpoint with a
     * different request type.
     */
    @POST("tasks/AddComment")
    Call<Void> addTaskComment(
            @Header("Authorization") String token, @Body PostCommentRequest body);

    @POST("tasks/RemoveAttachment")
    Call<Void> removeTaskAttachment(
            @Header("Authorization") String token, @Body AttachmentRemovalRequest body);

    /**
     * The reply is turned into a TaskItem by the converter.
     */
    @POST("tasks/GetTask")
    Call<TaskItem> getTask(
            @Header("Authorization") String token, @Body GetTaskBody body);

    /**
     * The reply must convert to a list; each element becomes one Approval.
     */
    @POST("approvals/ReadApprovals")
    Call<ArrayList<Approval>> readApprovals(
            @Header("Authorization") String token, @Body ApprovalsRequest body);

    @POST("approvals/ReadComments")
    Call<ArrayList<ApprovalComment>> readApprovalComments(
            @Header("Authorization") String token, @Body CommentsRequest body);

    @POST("approvals/AddComment")
    Call<Void> addApprovalComment(
            @Header("Authorization") String token, @Body CommentSubmitRequest body);

    /**
     * Accept and reject take the same ApprovalRequest; only the path decides the outcome.
     */
    @POST("approvals/AcceptApproval")
    Call<Void> acceptApproval(
            @Header("Authorization") String token, @Body ApprovalRequest body);
    @POST("approvals/RejectApproval")
    Call<Void> rejectApproval(
            @Header("Authorization") String token, @Body ApprovalRequest body);

    /**
     * Takes GetAttachmentsBody, whose ref is the only field sent.
     */
    @POST("GetAttachments")
    Call<List<Attachment>> getAttachments(
            @Header("Authorization") String token, @Body GetAttachmentsBody body);

    /**
     * Takes a prebuilt okhttp RequestBody, so the caller sets the content type and encoding, not
     * the converter. SetUser, ResetPassword and the two event calls below work the same way.
     */
    @POST("RegisterDevice")
    Call<Void> registerDevice(
            @Header("Authorization") String token, @Body RequestBody body);

    /**
     * One of the two GET calls; it sends no body.
     */
    @GET("ProfileFields")
    Call<Field> getProfileFields(
            @Header("Authorization") String token);

    @POST("SetUser")
    Call<Void> setUser(
            @Header("Authorization") String token, @Body RequestBody body);

    /**
     * A 2xx answer carries the registration's status path in its Location header.
     */
    @POST("RegisterUser")
    Call<Void> registerUser(
            @Header("Authorization") String token, @Body RegisterUserBody body);

    @POST("ResetPassword")
    Call<Void> resetPassword(
            @Header("Authorization") String token, @Body RequestBody body);

    @POST("SetUserEventInterest")
    Call<Void> setUserEventInterest(
            @Header("Authorization") String token,
            @Body RequestBody body
    );

    @POST("SetUserSessionEnrollment")
    Call<Void> setUserSessionEnrollment(
            @Header("Authorization") String token,
            @Body RequestBody body

    );

    /**
     * Retrofit puts the argument into the path and percent-encodes it by default, so a "/" in the
     * value does not add a path segment.
     */
    @GET("status/{status}")
    Call<GetStatusResponse> getServiceStatus(
            @Header("Authorization") String token,
            @Path("status") String status
    );
}
