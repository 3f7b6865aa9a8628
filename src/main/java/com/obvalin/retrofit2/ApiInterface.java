/*
 * Retrofit builds the implementation of this interface, and each method returns a Call that is
 * sent only when the caller runs execute or enqueue. @FormUrlEncoded with @FieldMap sends one form
 * field per map entry. @Multipart with @PartMap sends one part per entry, named by its key. @Body
 * hands the whole object to the converter. The declared return type picks the model the reply is
 * parsed into. Most calls use CommonResponse, and the caller reads the data part itself.
 */
package com.obvalin.retrofit2;

import com.google.gson.JsonObject;
import com.obvalin.model.CapacityResponse;
import com.obvalin.model.DateTasks;
import com.obvalin.model.WalletData;
import com.obvalin.model.aws.UploadLinkResponse;
import com.obvalin.model.incentive.AgentTagBasedResponse;
import com.obvalin.model.incentive.IncentiveResponse;
import com.obvalin.model.incentive.TagBasedIncentiveHistoryRequest;
import com.obvalin.model.incentive.TagBasedTodayIncentiveResponse;
import com.obvalin.utility.apis.BaseModel;
import com.obvalin.utility.placeapi.AutoComplete;
import com.obvalin.utility.placeapi.model.PlaceDetails;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;

/**
 * The server's calls: each is a POST to a path named after the method. Form fields come from
 * CommonParams, multipart parts from MultipartParams, JSON bodies from maps or Gson objects.
 * The maps calls at the end are made through RestClient.getJungleMapsApi(), whose base URL adds
 * the maps prefix.
 */
public interface ApiInterface {

    @FormUrlEncoded
    @POST("acknowledge_signup_verification")
    Call<CommonResponse> acknowledgeSignupVerification(@FieldMap Map<String, String> params);

    /**
     * Each RequestBody carries its own media type, so files and text fields can travel as separate
     * parts of one request.
     */
    @Multipart
    @POST("add_task_details")
    Call<CommonResponse> addTaskDetails(@PartMap Map<String, RequestBody> params);

    @FormUrlEncoded
    @POST("change_fleet_status")
    Call<CommonResponse> changeFleetStatus(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("change_job_status")
    Call<CommonResponse> changeJobStatus(@FieldMap Map<String, String> params);

    /**
     * The map keys become the part names the server reads the signature and its fields by.
     */
    @Multipart
    @POST("clients_signature_upload")
    Call<CommonResponse> clientsSignatureUpload(@PartMap Map<String, RequestBody> params);

    @FormUrlEncoded
    @POST("create_task")
    Call<CommonResponse> createTask(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("decline_freelancer_job")
    Call<CommonResponse> declineFreelancerJob(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("delete_payout_account")
    Call<CommonResponse> deletePayoutAccount(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("delete_task_detail")
    Call<CommonResponse> deleteTaskDetail(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("edit_profile")
    Call<CommonResponse> editProfile(@FieldMap Map<String, String> params);

    /**
     * A JSON body rather than form fields, so nested maps, lists and numbers in the map keep their
     * structure.
     */
    @POST("edit_task")
    Call<CommonResponse> editTask(@Body HashMap<String, Object> body);

    @FormUrlEncoded
    @POST("fetch_job_report")
    Call<CommonResponse> fetchJobReport(@FieldMap Map<String, String> params);

    /**
     * The login and logout calls are plain form posts; nothing here sets a header, so any token
     * travels as a field in the map.
     */
    @FormUrlEncoded
    @POST("fleet_access_token_login")
    Call<CommonResponse> fleetAccessTokenLogin(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("fleet_forgot_password")
    Call<CommonResponse> fleetForgotPassword(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("fleet_login")
    Call<CommonResponse> fleetLogin(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("fleet_logout")
    Call<CommonResponse> fleetLogout(@FieldMap Map<String, String> params);

    /**
     * The whole reply is parsed as WalletData rather than CommonResponse, so
     * CommonResponse.getData is not the way to read it.
     */
    @FormUrlEncoded
    @POST("get_agent_wallet_data")
    Call<WalletData> getAgentWalletData(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_all_languages")
    Call<CommonResponse> getAllLanguages(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_fleet_capacity")
    Call<CapacityResponse> getFleetCapacity(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_freelancer_job_for_date")
    Call<CommonResponse> getFreelancerJobForDate(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_incentive_fleet_report")
    Call<IncentiveResponse> getIncentiveFleetReport(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_jobs_lat_lng_for_heat_map")
    Call<CommonResponse> getJobsLatLngForHeatMap(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_new_tasks")
    Call<CommonResponse> getNewTasks(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_paytm_details")
    Call<CommonResponse> getPaytmDetails(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_paytm_transactions")
    Call<CommonResponse> getPaytmTransactions(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_related_task")
    Call<CommonResponse> getRelatedTask(@FieldMap Map<String, String> params);

    /**
     * The only call here that sends a typed request class; the converter writes that object's
     * fields as the JSON body.
     */
    @POST("get_tag_based_incentive_fleet_report")
    Call<AgentTagBasedResponse> getTagBasedIncentiveFleetReport(@Body TagBasedIncentiveHistoryRequest body);

    @FormUrlEncoded
    @POST("get_team_tags_on_signup")
    Call<CommonResponse> getTeamTagsOnSignup(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_templates")
    Call<CommonResponse> getTemplates(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_today_tag_based_incentive")
    Call<TagBasedTodayIncentiveResponse> getTodayTagBasedIncentive(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_translations")
    Call<CommonResponse> getTranslations(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_week_availability")
    Call<CommonResponse> getWeekAvailability(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_weekly_job_report")
    Call<CommonResponse> getWeeklyJobReport(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("insert_checker_fleet")
    Call<CommonResponse> insertCheckerFleet(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("read_transfer_history_fleet")
    Call<CommonResponse> readTransferHistoryFleet(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("register_paytm_account")
    Call<CommonResponse> registerPaytmAccount(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("set_day_availability")
    Call<CommonResponse> setDayAvailability(@FieldMap Map<String, String> params);

    @Multipart
    @POST("signature_upload")
    Call<CommonResponse> signatureUpload(@PartMap Map<String, RequestBody> params);

    @FormUrlEncoded
    @POST("submit_fleet_right")
    Call<CommonResponse> submitFleetRight(@FieldMap Map<String, String> params);

    /**
     * A prepared JsonObject is sent exactly as built, so the caller decides the whole JSON shape.
     */
    @POST("submit_sign_up_template")
    Call<CommonResponse> submitSignUpTemplate(@Body JsonObject body);

    /**
     * Multipart, unlike updateCustomFields, because a file value has to go as a part.
     */
    @Multipart
    @POST("update_custom_field_for_file")
    Call<CommonResponse> updateCustomFieldForFile(@PartMap Map<String, RequestBody> params);

    /**
     * Map<String, Object> lets one request carry values of different types.
     */
    @POST("update_custom_fields")
    Call<CommonResponse> updateCustomFields(@Body Map<String, Object> body);

    @FormUrlEncoded
    @POST("update_fleet_consent")
    Call<CommonResponse> updateFleetConsent(@FieldMap Map<String, String> params);

    /**
     * Offline changes go as a single JSON object that the caller builds.
     */
    @POST("update_offline_data")
    Call<CommonResponse> updateOfflineData(@Body JsonObject body);

    /**
     * Form fields, so table cell values must already be strings when they are put in the map.
     */
    @FormUrlEncoded
    @POST("update_table_fields")
    Call<CommonResponse> updateTableFields(@FieldMap Map<String, String> params);

    @Multipart
    @POST("update_task_detail")
    Call<CommonResponse> updateTaskDetail(@PartMap Map<String, RequestBody> params);

    @FormUrlEncoded
    @POST("upload_user_rating")
    Call<CommonResponse> uploadUserRating(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("view_task_for_date")
    Call<CommonResponse> viewTaskForDate(@FieldMap Map<String, String> params);

    /**
     * The month view is parsed straight into DateTasks, while viewTaskForDate above returns
     * CommonResponse.
     */
    @FormUrlEncoded
    @POST("view_tasks_for_month")
    Call<DateTasks> viewTasksForMonth(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("update_fleet_location")
    Call<CommonResponse> updateFleetLocation(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("export_job")
    Call<CommonResponse> exportJob(@FieldMap Map<String, String> params);

    /**
     * The only export call with its own reply model; exportJob above returns CommonResponse.
     */
    @FormUrlEncoded
    @POST("export_barcode_job")
    Call<ExportPdfModel> exportBarcodeJob(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("verify_task_otp")
    Call<CommonResponse> verifyTaskOtp(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("call_me")
    Call<CommonResponse> callMe(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_invoice")
    Call<CommonResponse> getInvoice(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_task_by_id")
    Call<CommonResponse> getTaskById(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("update_job_status")
    Call<CommonResponse> updateJobStatus(@FieldMap Map<String, String> params);

    // Maps provider calls (RestClient.getJungleMapsApi())

    @FormUrlEncoded
    @POST("get_address_from_jungle_place_api")
    Call<AutoComplete> getAddressFromJunglePlaceApi(@FieldMap Map<String, String> params);

    /**
     * A JSON body, while the other maps calls send form fields, so this map may hold values that
     * are not strings.
     */
    @POST("get_jungle_maps_direction_api")
    Call<BaseModel> getJungleMapsDirectionApi(@Body HashMap<String, Object> body);

    @FormUrlEncoded
    @POST("get_jungle_maps_search_reverse")
    Call<BaseModel> getJungleMapsSearchReverse(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_place_details_from_place_i_d")
    Call<PlaceDetails> getPlaceDetailsFromPlaceID(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_upload_link")
    Call<UploadLinkResponse> getUploadLink(@FieldMap Map<String, String> params);

    // Onboarding: the registration OTP and the Stripe address and documents

    @FormUrlEncoded
    @POST("verify_fleet_otp")
    Call<CommonResponse> verifyFleetOtp(@FieldMap Map<String, String> params);

    /**
     * Each document and each address field becomes its own part, keyed by name.
     */
    @Multipart
    @POST("update_stripe_account")
    Call<CommonResponse> updateStripeAccount(@PartMap Map<String, RequestBody> params);
}
