/*
 * Common response model that Gson fills from JSON: status, job id and removal flag, counts, token,
 * teams, languages, sign-up and fleet data and payout lists. Most setters are private, so fields
 * change only through Gson's reflection or this class.
 */
package com.obvalin.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obvalin.model.kycdetails.StripeCountry
import com.obvalin.model.kycdetails.Transfer
import com.obvalin.model.multilingual.Language

class UniversalPojo {

    /**
     * Stays 0 when the JSON has no "status" key.
     */
    @SerializedName("status")
    @Expose
    var status: Int = 0

    /**
     * Treats 0 as no job: a jobId of 42 gives "42", while 0, also the default when the key is
     * missing, gives null.
     */
    fun getJobId(): String? = if (jobId != 0L) "$jobId" else null

    /**
     * Only a remove_job value of 1 counts; 0, 2 or an absent key give false.
     */
    val isJobRemoved: Boolean
        get() = removeJob == 1

    @SerializedName("job_id")
    @Expose
    @JvmField
    var jobId: Long = 0

    /**
     * Being private and val, it is set only by Gson's reflection and read only through
     * isJobRemoved.
     */
    @SerializedName("remove_job")
    @Expose
    private val removeJob: Int = 0


    @SerializedName("total_count")
    @Expose
    var totalCount: Int = 0
        private set

    @SerializedName("email")
    @Expose
    var supportEmail: String? = null
        private set

    @SerializedName("tags")
    @Expose
    var tags: ArrayList<String>? = null

    @SerializedName("languages")
    @Expose
    var languages: ArrayList<Language>? = null
        private set

    @SerializedName("fleet_calendar__edit_status")
    @Expose
    var fleetCalendarEditStatus: Int = 0
        private set

    @SerializedName("fleet_calendar__view_status")
    @Expose
    var fleetCalendarViewStatus: Int = 0
        private set

    @SerializedName("access_token")
    @Expose
    var accessToken: String? = null
        private set

    @SerializedName("teams")
    @Expose
    var teams: ArrayList<String>? = null
        private set

    @SerializedName("insertedID")
    @Expose
    var insertedID: String? = null
        private set

    @SerializedName("signup_template_items")
    @Expose
    private var signupTemplateItems: ArrayList<CustomField>? = null

    @SerializedName("registration_status")
    @Expose
    var registrationStatus: Int = 0
        private set

    @SerializedName("ref_image")
    @Expose
    var imageUrl: String? = null
        private set

    @SerializedName("ref_doc")
    @Expose
    var refDoc: String? = null
        private set


    @SerializedName("transfer_history")
    @Expose
    val stripeTransfers: ArrayList<Transfer>? = null

    @SerializedName("fleet_info")
    @Expose
    var fleetInfo: FleetInfo? = null
        private set

    @SerializedName("fleetImage")
    @Expose
    var fleetImage: String? = null
        private set

    @SerializedName("countries")
    @Expose
    var stripeCountry: ArrayList<StripeCountry>? = null
        private set

}
