/*
 * Gathers the app's fixed codes, resource-id tables and format patterns in one interface, as
 * nested enums and companion-object constants that Kotlin and Java callers can both read. Most
 * enums pair a numeric or string code with string, colour, drawable or marker resource ids. A
 * companion lookup turns a code back into a constant by scanning values() with first{}, catching
 * the NoSuchElementException thrown when nothing matches and returning a fallback constant or
 * null. Text is resolved through Restring.getString with the caller's Context, so ids stay plain
 * integers until display. Several enums carry var properties or a mutable field, and each constant
 * is one process-wide instance, so a change made by one caller is seen by all.
 */
package com.obvalin.appdata

import android.app.Activity
import android.content.Context

import com.obvalin.R

/**
 * Declares nothing to implement and serves only as a namespace, so everything is reached through
 * qualified names such as Constants.TaskStatus.
 */
interface Constants {

    /**
     * positionInList equals the ordinal for every constant, 0 through 8, so it matches an index
     * into values() in declaration order; code is a separate numbering, and it is the field
     * getTransportTypeByCode matches. navigationMode reuses the letters of
     * GoogleMapsNavigationModes: FOOT gets "w", BICYCLE gets "b" and every other constant, SELECT
     * included, gets "d".
     */
    enum class TransportType(val positionInList: Int, val textResourceId: Int, val smallIconResourceId: Int, val code: Int, val navigationMode: String) {

        /**
         * SELECT has code 0 and a zero icon id, and it is also the lookup fallback, so code 0 and
         * any unknown code both come back as SELECT.
         */
        SELECT(0, R.string.choose_vehicle_type, 0, 0, "d"),
        FOOT(1, R.string.foot_text, R.drawable.walk_large, 5, "w"),
        BICYCLE(2, R.string.bicycle, R.drawable.cycle_large, 3, "b"),
        SCOOTER(3, R.string.scooter_text, R.drawable.scooter_large, 4, "d"),
        BIKE(4, R.string.bike, R.drawable.bike_large, 2, "d"),
        CAR(5, R.string.car_text, R.drawable.car_large, 1, "d"),
        VAN(6, R.string.van_text, R.drawable.ic_mini_van_black, 8, "d"),
        TRUCK(7, R.string.truck, R.drawable.truck_large, 6, "d"),
        JETSKY(8, R.string.jetsky_text, R.drawable.ic_jetsky_black, 9, "d");

        /**
         * The context, which may be null, is passed straight to Restring.getString along with
         * textResourceId.
         */
        fun getMessage(context: Context?) = Restring.getString(context, textResourceId)

        companion object {
            // Matches on code, not on positionInList: code 4 gives SCOOTER, although BIKE sits at
            // position 4, and code 7, which no constant has, gives SELECT.
            @JvmStatic
            fun getTransportTypeByCode(code: Int) = try {
                values().first { transportType -> transportType.code == code }
            } catch (exception: Exception) {
                SELECT
            }

            fun list() {}
        }
    }

    /**
     * value is the numeric status code; the three text ids give an action label
     * (activeResourceId), a taxi label and a state label (passiveResourceId), e.g. STARTED shows
     * start_text, start_ride and started_text. The colour id tints the status, and the two marker
     * ids give the normal and selected map pin; FAILED, PARTIAL, DECLINED, CANCELED, IGNORED, OK
     * and NONE all share the failed pins.
     */
    enum class TaskStatus(@JvmField val value: Int, @JvmField val activeResourceId: Int, @JvmField val taxiResourceId: Int, @JvmField val passiveResourceId: Int, @JvmField val colorResourceId: Int, @JvmField val markerResourceId: Int, @JvmField val selectedMarkerResourceId: Int) {

        UNASSIGNED(6, R.string.unassigned_text, R.string.unassigned_text, R.string.unassigned_text, R.color.status_unassigned, R.mipmap.marker_assigned, R.mipmap.marker_selected_assigned),
        /**
         * NONE carries value -1 and is also the lookup fallback, so -1 and any unknown value both
         * resolve to it.
         */
        NONE(-1, R.string.empty, R.string.empty, R.string.empty, R.color.transparent, R.mipmap.marker_failed, R.mipmap.marker_selected_failed),
        ASSIGNED(0, R.string.assigned_text, R.string.assigned_text, R.string.assigned_text, R.color.status_assigned, R.mipmap.marker_assigned, R.mipmap.marker_selected_assigned),
        STARTED(1, R.string.start_text, R.string.start_ride, R.string.started_text, R.color.status_started, R.mipmap.marker_intransit, R.mipmap.marker_selected_intransit),
        SUCCESSFUL(2, R.string.successful_text, R.string.end_ride, R.string.successful_text, R.color.status_successful, R.mipmap.marker_completed, R.mipmap.marker_selected_completed),
        FAILED(3, R.string.fail_text, R.string.failed_text, R.string.failed_text, R.color.status_failed, R.mipmap.marker_failed, R.mipmap.marker_selected_failed),
        ARRIVED(4, R.string.arrive_text, R.string.arrived_text, R.string.arrived_text, R.color.status_arrived, R.mipmap.marker_arrived, R.mipmap.marker_selected_arrived),
        PARTIAL(5, R.string.partial_text, R.string.partial_text, R.string.partial_text, R.color.status_failed, R.mipmap.marker_failed, R.mipmap.marker_selected_failed),
        ACCEPTED(7, R.string.accept_text, R.string.accept_text, R.string.accepted_text, R.color.status_accepted, R.mipmap.marker_accepted, R.mipmap.marker_selected_accepted),
        /**
         * ACKNOWLEDGED has value 7 like ACCEPTED; because first{} returns the earliest match in
         * declaration order, getTaskStatusByValue(7) yields ACCEPTED, and ACKNOWLEDGED is reached
         * only by naming it directly.
         */
        ACKNOWLEDGED(7, R.string.acknowledge_text, R.string.acknowledge_text, R.string.acknowledged_text, R.color.status_accepted, R.mipmap.marker_accepted, R.mipmap.marker_selected_accepted),
        DECLINED(8, R.string.decline_text, R.string.decline_text, R.string.declined_text, R.color.status_declined, R.mipmap.marker_failed, R.mipmap.marker_selected_failed),
        CANCELED(9, R.string.cancel_text, R.string.cancel_ride, R.string.canceled_text, R.color.status_canceled, R.mipmap.marker_failed, R.mipmap.marker_selected_failed),
        IGNORED(11, R.string.ignored_text, R.string.ignored_text, R.string.ignored_text, R.color.status_declined, R.mipmap.marker_failed, R.mipmap.marker_selected_failed),
        OK(12, R.string.ok_text, R.string.ignored_text, R.string.ignored_text, R.color.status_declined, R.mipmap.marker_failed, R.mipmap.marker_selected_failed);

        /**
         * getActive and getPassive both require a non-null Context and differ only in which id
         * they hand to getMessage; no method in this enum reads taxiResourceId.
         */
        fun getActive(context: Context) = getMessage(context, activeResourceId)

        fun getPassive(context: Context) = getMessage(context, passiveResourceId)

        private fun getMessage(context: Context, resourceId: Int) = Restring.getString(context, resourceId)

        companion object {
            // Linear scan over values(); e.g. 10, which no constant carries, falls to NONE, while
            // 12 gives OK.
            @JvmStatic
            fun getTaskStatusByValue(value: Int) = try {
                values().first { taskStatus -> taskStatus.value == value }
            } catch (exception: Exception) {
                NONE
            }
        }
    }

    /**
     * value and resourceId are JVM fields, while colorResourceId is read through its getter;
     * MOBILE_WORKFORCE and APPOINTMENT use the same transparent colour as NONE.
     */
    enum class TaskType(@JvmField val value: Int, @JvmField val resourceId: Int, val colorResourceId: Int) {

        NONE(-1, R.string.empty, R.color.transparent),
        PICK_UP(0, R.string.pickup, R.color.task_pickup),
        DELIVERY(1, R.string.delivery_text, R.color.task_delivery),
        MOBILE_WORKFORCE(2, R.string.mobile_workforce_text, R.color.transparent),
        APPOINTMENT(3, R.string.appointment_text, R.color.transparent);

        companion object {
            /**
             * Unknown values fall back to NONE, e.g. 4 gives NONE and 1 gives DELIVERY.
             */
            @JvmStatic
            fun getTaskByValue(value: Int) = try {
                values().first { taskType -> taskType.value == value  }
            }catch (exception: Exception){
                NONE
            }
        }
    }

    /**
     * value repeats across pairs (1 for WALLET_WALLET and TRANSACTION_DEBIT, 2 for WALLET_CREDIT
     * and TRANSACTION_CREDIT), so only key names a single constant, and the lookup below matches
     * on key.
     */
    enum class WalletFilterType(val value: Int, val key: String) {
        WALLET_WALLET(1, "wallet_wallet"),
        WALLET_CREDIT(2, "wallet_credit"),
        TRANSACTION_DEBIT(1, "transaction_debit"),
        TRANSACTION_CREDIT(2, "transaction_credit");

        companion object {
            /**
             * Compares case-insensitively, so "WALLET_CREDIT" gives WALLET_CREDIT; a null argument
             * makes the nullable equals return false for every key, so null, like an unknown key,
             * gives a null result.
             */
            fun getFilterByKey(value: String?) = try {
                values().first { walletFilterType -> value.equals(walletFilterType.key, ignoreCase = true)  }
            }catch (exception: Exception){
                null
            }
        }
    }

    /**
     * Both properties are var, so reassigning value on a constant changes what getRelatedTaskType
     * and getTextByValue find for every caller.
     */
    enum class RelatedTaskType(var value: Int, @JvmField var resourceId: Int) {

        SINGLE(0, R.string.empty),
        GOTO_PICKUP(1, R.string.go_to_pickup_text),
        GOTO_DELIVERY(2, R.string.go_to_delivery_text),
        GOTO_RELATED(3, R.string.goto_related_task);

        companion object {

            /**
             * Unknown values fall back to SINGLE, e.g. 5 gives SINGLE.
             */
            @JvmStatic
            fun getRelatedTaskType(value: Int) = try {
                values().first { relatedTaskType -> relatedTaskType.value == value }
            } catch (exception: Exception) {
                SINGLE
            }

            /**
             * Returns the resource id itself rather than the constant: 2 gives
             * R.string.go_to_delivery_text and 0 gives SINGLE's R.string.empty, so the bare 0
             * comes back only when no constant matches.
             */
            fun getTextByValue(value: Int) = try {
                values().first { relatedTaskType -> relatedTaskType.value == value }.resourceId
            } catch (exception: Exception) {
                0
            }
        }
    }

    /**
     * Status codes run 0, 1, 2, 4, 5 with no 3. centreImageBackground mixes drawable ids with the
     * transparent colour id, so whatever reads it gets either kind of resource.
     */
    enum class AvailableStatus(val status: Int, val background: Int, val centreImageBackground: Int) {

        AVAILABLE(0, R.drawable.available_background, R.drawable.ic_tick),
        UNAVAILABLE(1, R.drawable.unavailable_background, R.color.transparent),
        BUSY(2, R.drawable.busy_background, R.drawable.ic_big_lock),
        AVAILABLE_SELECTED(4, R.drawable.available_selected_background, R.color.transparent),
        UNAVAILABLE_SELECTED(5, R.drawable.unavailable_selected_background, R.drawable.ic_tick);

        companion object {

            /**
             * Unknown codes fall back to AVAILABLE, e.g. 3 gives AVAILABLE.
             */
            fun getStatusByCode(status: Int) = try {
                values().first { availableStatus -> availableStatus.status == status }
            } catch (exception: Exception) {
                AVAILABLE
            }

            /**
             * Reverse of getStatusByCode; it returns the same value as reading
             * availableStatus.status directly.
             */
            fun getStatus(availableStatus: AvailableStatus) = availableStatus.status
        }
    }

    /**
     * All six properties are var on a single shared constant, so assigning any of them changes the
     * theme seen by every caller.
     */
    enum class FestivalTheme(var value: Int, var splash_logo: Int, var action_bar_color: Int, var action_bar_dull_color: Int, var status_bar_color: Int, var overlay: Int) {

        NONE(0, R.mipmap.splash_logo, R.color.action_bar_color, R.color.action_bar_dull_color, R.color.status_bar_color, R.color.transparent);

        companion object {

            /**
             * values()[0] is the first declared constant; with NONE as the only entry it is always
             * NONE, and declaring another constant ahead of NONE would change the result.
             */
            fun getTheme(): FestivalTheme {
                return values()[0]
            }
        }
    }

    /**
     * Registration states are numbered 1 to 7 with no 0.
     */
    interface RegistrationStatus {

        companion object {
            const val VERIFIED = 1
            const val OTP_PENDING = 2
            const val OTP_VERIFIED = 3
            const val VERIFICATION_PENDING = 4
            const val REJECTED = 5
            const val RESUBMIT_VERIFICATION = 6
            const val ACKNOWLEDGMENT_PENDING = 7
        }
    }

    /**
     * Declaration order differs from numeric order: LOW is 0, BALANCED 1 and BEST 2, so
     * comparisons should use the numbers.
     */
    interface LocationPriority {
        companion object {
            const val BALANCED = 1
            const val BEST = 2
            const val LOW = 0
        }
    }

    /**
     * The patterns use SimpleDateFormat letters: hh is the 12-hour hour and is paired with the aa
     * marker, HH is the 24-hour hour, and quoted 'T' and 'Z' print as literal text, so
     * STANDARD_DATE_FORMAT_TZ always ends in Z and is only accurate when the formatter's time zone
     * is set to UTC. END_USER_DATE_TIME_FORMAT_WITHOUT_YEAR_WITH_MMM and
     * END_USER_DATE_TIME_FORMAT_WITHOUT_YEAR hold the same pattern as separate constants, so
     * editing one leaves the other unchanged, and the wallet pattern contains a newline that
     * splits the date and the time onto two lines.
     */
    interface DateFormat {
        companion object {
            /**
             * This pattern is used to display the date and time in user friendly manner
             */
            const val END_USER_DATE_TIME_FORMAT = "dd MMM, yyyy, hh:mm aa"

            /**
             * This pattern is used to display the date and time in user friendly manner
             */
            const val END_USER_DATE_FORMAT = "dd MMM, yyyy'T'hh:mm aa"

            /**
             * This pattern is used to store the date in the format
             */
            const val STANDARD_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"

            /**
             * This pattern is used to display the date and time in user friendly manner
             */
            const val END_USER_DATE_TIME_FORMAT_WITHOUT_YEAR_WITH_MMM = "dd MMM, hh:mm aa"

            /**
             * This pattern(24 hour format) is used to display the date and time in user friendly manner
             */

            const val TIME_FORMAT_24 = "HH:mm"

            /**
             * This pattern(12 hour format) is used to display the date and time in user friendly manner
             */

            const val TIME_FORMAT_12 = "hh:mm aa"

            /**
             * This pattern is used to store the date in the format
             */
            const val CUSTOM_FIELD_DATE = "yyyy/MM/dd"

            /**
             * This pattern is used to store the date time in the format
             */
            const val CUSTOM_FIELD_DATE_TIME = "yyyy/MM/dd hh:mm aa"

            /**
             * This pattern is used to store the date in the format
             */
            const val ONLY_DATE = "dd-MMM-yy"

            /**
             * This pattern is used to store the date in the format
             */
            const val STANDARD_DATE_FORMAT_12 = "yyyy-MM-dd hh:mm aa"

            /**
             * This pattern is used to display the date and time without year in user friendly manner
             */
            const val END_USER_DATE_TIME_FORMAT_WITHOUT_YEAR = "dd MMM, hh:mm aa"

            /**
             * This pattern is used to display the date and time on two lines
             */
            const val END_USER_DATE_TIME_FORMAT_FOR_WALLET = "dd MMM yyyy\n hh:mm aa"

            /**
             * Date only pattern
             */
            const val HISTORY_DATE_FORMAT = "yyyy-MM-dd"

            /**
             * Date pattern with the day of week
             */
            const val HISTORY_FORMAT = "dd MMMM yyyy (EEE)"

            /**
             * ISO 8601 date pattern in UTC
             */
            const val STANDARD_DATE_FORMAT_TZ = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        }
    }

    interface TimeRange {
        companion object {
            const val LOCATION_FETCH_INTERVAL = 1000L

            const val LOCATION_FASTEST_INTERVAL = 3000L

            const val LOCATION_REFRESH_INTERVAL = 5000L
        }
    }

    /**
     * Flag numbers are not contiguous: 11 to 13 and 17 to 24 are not defined, so an incoming flag
     * with one of those numbers matches none of these constants.
     */
    interface NotificationFlags {
        companion object {
            // notification flags
            const val JOB_ASSIGN = 1
            const val REASSIGN = 2
            const val TASK_REMINDER = 3
            const val JOB_DELETED = 4
            const val BUILD_UPDATE = 5
            const val TASK_UPDATE = 6
            const val FLEET_STATUS_CHANGED = 7
            const val SILENT_REFRESH = 8
            const val WAKEFUL_NOTIFICATION = 9
            const val RESTART_LOCATION_SERVICES = 10
            const val UPDATE_TEAM_SETTINGS = 14
            const val UPDATE_SIGNUP_STATUS = 15
            const val ALERT_MESSAGE = 16

            /**
             * The freelance flags form a separate pair at 25 and 26.
             */
            const val FLAG_SHOW_FREELANCE = 25
            const val FLAG_DELETE_FREELANCE = 26
        }
    }

    /**
     * Google Maps navigation mode codes
     *
     */
    interface GoogleMapsNavigationModes {
        /**
         * These single letters are the same values TransportType.navigationMode holds.
         */
        companion object {
            const val DRIVING = "d"
            const val BICYCLING = "b"
            const val WALKING = "w"
        }
    }


    /**
     * Google Maps direction modes
     *
     */
    interface GoogleMapDirectionModes {
        /**
         * Full-word forms of the same three modes; nothing in this file converts between the
         * letter codes above and these words.
         */
        companion object {
            const val DRIVING = "driving"
            const val BICYCLING = "bicycling"
            const val WALKING = "walking"
        }
    }

    /**
     * Layout Type for add new task page
     *
     */

    interface AddNewTaskLayoutType {
        companion object {
            const val PICKUP_DELIVERY = 0
            const val APPOINTMENT = 1
            const val FOS = 2
            const val PICKUP = 3
            const val DELIVERY = 4
        }
    }

    /**
     * Add symbol to mandatory field in add new task layout
     *
     */
    interface Symbol {
        companion object {
            /**
             * Starts with a space and carries an HTML font tag, so appending it to a label shows a
             * red asterisk only when the combined text is rendered as HTML; otherwise the raw
             * markup appears.
             */
            const val MANDATORY_SYMBOL = " <font color=\"red\">*</font>"
        }
    }

    /**
     * vertical type
     */

    interface Vertical {
        companion object {
            const val TAXI = 1
        }
    }

    interface Number {
        companion object {
            /**
             * Length of notification ringtone
             */
            const val NOTIFICATION_RINGTONE = 2000

            /**
             * vibration time
             */
            const val VIBRATION_TIME = 1000
        }
    }

    interface AdditionalKeysType {
        companion object {
            const val TRUE = 0

            /**Status*/
            const val STATUS = 1

            /**Fare*/
            const val FARE = 2
        }
    }

    /**
     * value holds the code as a string, "0" to "11", and statusType repeats the constant's own
     * name. Its numbering is not the same as TaskStatus: 7 is ASSIGNING here but ACCEPTED there,
     * 11 is START_END here but IGNORED there, and 10 exists only here.
     */
    enum class StatusType(val value: String, val statusType: String) {

        ASSIGNED(value = "0", statusType = "ASSIGNED"),
        STARTED(value = "1", statusType = "STARTED"),
        ENDED(value = "2", statusType = "ENDED"),
        UNFULFILLED(value = "3", statusType = "UNFULFILLED"),
        ARRIVED(value = "4", statusType = "ARRIVED"),
        PARTIAL(value = "5", statusType = "PARTIAL"),
        UNASSIGNED(value = "6", statusType = "UNASSIGNED"),
        ASSIGNING(value = "7", statusType = "ASSIGNING"),
        DECLINE(value = "8", statusType = "DECLINE"),
        CANCEL(value = "9", statusType = "CANCEL"),
        DELETED(value = "10", statusType = "DELETED"),
        START_END(value = "11", statusType = "START_END");

        companion object {

            /**
             * Matches the whole string, so " 1" with a space or "12" finds nothing and, like null,
             * returns ASSIGNED, which is also what "0" returns.
             */
            fun getStatusByValue(value: String?) = try {
                values().first { statusType -> value.equals(statusType.value, ignoreCase = true) }
            } catch (exception: Exception) {
                ASSIGNED
            }
        }
    }

    /**
     * Constants for wallet related values
     */

    interface WalletType {
        companion object {
            const val NONE = 0
            const val WALLET = 1
            const val CREDITS = 2
            const val INCENTIVE = 3
            const val HOURLY_EARNING = 4
            const val MEAL_EARNING = 5
        }
    }

    /**
     * DEBIT 1 and CREDIT 2 carry the same numbers as the value of
     * WalletFilterType.TRANSACTION_DEBIT and TRANSACTION_CREDIT.
     */
    interface TransactionType {
        companion object {
            const val NONE = 0
            const val DEBIT = 1
            const val CREDIT = 2
        }
    }

    /**
     * stripe contants
     */
    interface StripeConstants {
        /**
         * Each key is one segment of the dotted paths in StripeField, e.g. legal_entity plus
         * address make up the prefix of ADDRESS_CITY's id.
         */
        companion object {
            const val LEGAL_ENTITY = "legal_entity"
            const val FIRST_NAME = "first_name"
            const val LAST_NAME = "last_name"
            const val ADDRESS = "address"
            const val PERSONAL_ADDRESS = "personal_address"
            const val VERIFICATION = "verification"
            const val SSN_LAST_4 = "ssn_last_4"
            const val BANK_DETAILS = "bank_details"
            const val ACCOUNT_NUMBER = "account_number"
            const val FIELDS_NEEDED = "fields_needed"
            const val PERSONAL_ID_NUMBER = "personal_id_number"
        }
    }

    /**
     * stripe fields
     */

    enum class StripeField(val id: String, val label: Int) {
        /**
         * Each id is a full dotted path and label is the string resource shown for it. The city,
         * line, postal code and state labels are shared between the address and personal_address
         * groups, so only id tells those pairs apart.
         */
        ADDRESS_CITY("legal_entity.address.city", R.string.city),
        ADDRESS_LINE_1("legal_entity.address.line1", R.string.line_1),
        ADDRESS_LINE_2("legal_entity.address.line2", R.string.line_2),
        ADDRESS_POSTAL_CODE("legal_entity.address.postal_code", R.string.postal_code),
        ADDRESS_STATE("legal_entity.address.state", R.string.state),

        PERSONAL_ADDRESS_CITY("legal_entity.personal_address.city", R.string.city),
        PERSONAL_ADDRESS_LINE_1("legal_entity.personal_address.line1", R.string.line_1),
        PERSONAL_ADDRESS_LINE_2("legal_entity.personal_address.line2", R.string.line_2),
        PERSONAL_ADDRESS_POSTAL_CODE("legal_entity.personal_address.postal_code", R.string.postal_code),
        PERSONAL_ADDRESS_STATE("legal_entity.personal_address.state", R.string.state),

        BUSINESS_NAME("legal_entity.business_name", R.string.business_name),
        BUSSINESS_TAX_ID("legal_entity.business_tax_id", R.string.business_tax_id),

        SSN_LAST_4("legal_entity.ssn_last_4", R.string.enter_last_4_digit_of_ssn),
        PERSONAL_ID_NUMBER("legal_entity.personal_id_number", R.string.personal_id_number),

        DOCUMENT("legal_entity.verification.document", R.string.document),
        EMAIL("legal_entity.email", R.string.email),
        PHONE_NUMBER("legal_entity.phone", R.string.phone),

        ADDITIONAL_DOCUMENT("legal_entity.verification.additional_document", R.string.additional_document),
        COMPANY_PHONE_NUMBER("legal_entity.company_phone", R.string.company_phone_number)

        /**
         * The lone semicolon ends the constant list so the companion object can follow.
         */
        ;

        companion object {
            /**
             * Requires an exact, case-sensitive match of the whole path, so a prefix such as
             * "legal_entity.address" returns null.
             */
            fun getStripeFieldByValue(id: String): StripeField? {
                return try {
                    values().first { field -> field.id == id }
                } catch (exception: Exception) {
                    null
                }
            }
        }

    }


    interface BankAccountType {
        companion object {
            const val COMPANY = "company"
            const val INDIVIDUAL = "individual"
        }
    }

    /**
     * stripe document types
     */
    enum class StripeDocumentType(val id: String, val label: Int, val fileFormats: String) {
        /**
         * fileFormats is a human-readable, comma-separated list for display; no code in this enum
         * parses or enforces it.
         */
        BUSINESS_LOGO("business_logo", R.string.business_logo, "GIF, JPEG, PNG"),
        CUSTOMER_SIGNATURE("customer_signature", R.string.customer_signature, "JPG, PNG"),
        DISPUTE_EVIDENCE("dispute_evidence", R.string.dispute_evidence, "JPEG, PDF, PNG"),
        IDENTITY_DOCUMENT("identity_document", R.string.identity_document, "JPEG, PNG"),
        PCI_DOCUMENT("pci_document", R.string.pci_document, "PDF"),
        TAX_DOCUMENT_USER_UPLOAD("tax_document_user_upload", R.string.tax_document, "CSV, DOCX, JPG, PDF, PNG, XLS, XLSX")
    }

    /**
     * stripe account status
     */
    enum class StripeAccountStatus(val id: Int, val label: Int, val colorCode: Int) {
        /**
         * ids run PENDING 0, VERIFIED 1, UNVERIFIED 2, REJECTED 3, which differs from
         * STRIPE_ACCOUNT_STATUS below.
         */
        PENDING(0, R.string.pending, R.color.pending_status),
        VERIFIED(1, R.string.verified, R.color.status_successful),
        UNVERIFIED(2, R.string.unverified, R.color.unverified_status),
        REJECTED(3, R.string.rejected, R.color.rejected_status);

        companion object {
            /**
             * Despite its name this returns a StripeAccountStatus, or null for an unknown id such
             * as 4.
             */
            fun getStripeFieldByValue(id: Int): StripeAccountStatus? {
                return try {
                    values().first { status -> status.id == id }
                } catch (exception: Exception) {
                    null
                }
            }
        }
    }

    /**
     * Shares only VERIFIED = 1 with the StripeAccountStatus enum; REJECTED, PENDING and UNVERIFIED
     * map to other numbers there, so a number from one table must not be fed to the other.
     */
    interface STRIPE_ACCOUNT_STATUS {
        companion object {
            const val REJECTED = 0
            const val VERIFIED = 1
            const val PENDING = 2
            const val UNVERIFIED = 3
        }
    }

    /**
     * ids start at 1, so 0 matches no method.
     */
    enum class PayoutMethods(val id: Int, @JvmField val label: Int) {
        UPI(1, R.string.upi),
        BANK_DETAILS(2, R.string.bank_details),
        PAYTM(3, R.string.paytm);

        companion object {
            @JvmStatic
            fun getPayoutMethods(id: Int) = try {
                values().first { methods -> methods.id == id }
            } catch (exception: Exception) {
                null
            }
        }
    }

    /**
     * Distance type
     */

    interface DistanceType {
        companion object {
            const val KM = "KM"
            const val MILE = "MILE"
        }
    }

    /**
     * Map Plan type
     */

    interface MapPlanType {
        companion object {
            const val STANDARD = 1
            const val PREMIUM = 2
        }
    }

    /**
     * Google api result status
     */
    interface GoogleApiResultStatus {
        companion object {
            /**
             * Three of the status strings Google's web service responses report in their status
             * field; the comparison needs the exact upper-case text.
             */
            const val OK = "OK"
            const val ZERO_RESULTS = "ZERO_RESULTS"
            const val REQUEST_DENIED = "REQUEST_DENIED"
        }
    }

    /**
     * acknowledgement type
     */
    interface AcknowledgementType {
        companion object {
            const val ACKNOWLEDGE = 0     // Acknowledgement only
            const val ACCEPT_DECLINE = 1  // Accept and decline both
            const val NONE = 2            // None
        }
    }

    /**
     * AWS folder
     */
    interface AWSFolder {
        companion object {
            const val TASK_IMAGES = "task_images" // task images
            const val TASK_AUDIOS = "task_audios" // task audios
            const val TASK_DOCS = "task_docs" // task docs
            const val ACKNOWLEDGEMENT_IMAGES = "acknowledgement_images"
            const val FACE_COMPARE_ATTEMPTS = "face_compare_attempts"
        }
    }

    /**
     * Task Details Field Type // for app optional field & custom fields
     */
    interface TaskDetailsFieldType {
        companion object {
            // app optional field & custom fields
            const val APP_OPTIONAL_FIELD = 1
            const val CUSTOM_FIELD = 2
        }
    }

    /**
     * map types
     */
    interface MapType {
        companion object {
            const val JUNGLE_MAPS = 0
            const val HERE_MAPS = 1
            const val GOOGLE_MAPS = 2
            const val MAPBOX = 3
        }
    }

    /**
     * hippo types
     */
    interface HippoType {
        companion object {
            const val OBVALIN_CUSTOMER_APP = 4
            const val YELO_CUSTOMER_APP = 7
        }
    }

    /**
     * All logs file name
     */

    interface LogsFile {
        companion object {
            const val LOG_UNFILTERED_LOCATION = "log_unfiltered_loc_details"

            const val LOG_INSERT_LOCATION = "log_inserted_location"

            const val LOG_FILTERED_LOCATION = "log_filtered_location"

            const val LOG_LOCATION_SEND = "log_location_send"

            const val LOG_BATTERY = "log_battery"

            const val LOG_API_FAIL = "log_location_api_fail"
        }
    }

    /**
     * all constant related to face compare
     */

    interface FaceCompare {
        companion object {
            const val THRESHOLD = 90
        }
    }

    interface AutoAssignmentType {
        companion object {
            const val ONE_BY_ONE = 1
            const val SEND_TO_ALL = 2
            const val SEND_BATCH_WISE = 3
            const val ROBIN_ROUND = 4
            const val NEAREST_AVAILABLE = 5
            const val FIFO = 6
            const val TAG_BASED = 7
        }
    }

    /**
     * Extra keys
     */
    interface ExtraKeys {
        companion object {
            const val HOME_REFRESH = "home_refresh_data"
            const val TASK_TIMER_FINISH = "task_timer_finish"
        }
    }

    /**
     * Unlike most enums here, the string resource comes first and the numeric code second.
     */
    enum class MapStyleApps(val styleName: Int, val code: Int) {

        DAY_VIEW(R.string.day_view, 0),
        NIGHT_VIEW(R.string.night_view, 1);

        companion object {
            /**
             * Unknown codes fall back to DAY_VIEW, e.g. 2 gives DAY_VIEW.
             */
            fun getMapStyleApp(code: Int) = try {
                values().first { mapStyleApps -> mapStyleApps.code == code }
            }catch (exception: Exception){
                DAY_VIEW
            }
        }
    }

    /**
     * Numbers 20 and 21 are not defined, so the list jumps from STRIPE_HISTORY at 19 to EDIT_TASK
     * at 22.
     */
    interface ActionType {
        companion object {
            const val TASK = 1
            const val AGENT = 2
            const val CUSTOMER = 3
            const val MANAGER = 4
            const val MERCHANT = 5
            const val TEAM = 6
            const val FLEET_SCHEDULE = 7
            const val AUTO_ALLOCATION = 8
            const val FLEET_WALLET = 9
            const val ADVANCED_PREFERENCES = 10
            const val TEMPLATE = 11
            const val GEO_FENCE = 12
            const val AGENT_APP = 13
            const val NOTIFICATION = 14
            const val FORM_EDITOR = 15
            const val CUSTOMER_APPS = 16
            const val VIDEO_CALL = 17
            const val DEVELOPERS = 18
            const val STRIPE_HISTORY = 19
            const val EDIT_TASK = 22
            const val CUSTOM_FIELD = 23
        }
    }

    interface Actions {
        companion object {
            const val CREATE = 1
            const val READ = 2
            const val UPDATE = 3
            const val DELETE = 4
            const val UPDATE_ALL = 5
            const val DELETE_ALL = 6
            const val READ_UNASSIGNED_TASK = 7
            const val READ_ALL = 8
            const val CHANGE_JOB_STATUS = 9
            const val UPDATE_PROFILE_PIC = 10
        }
    }

    /**
     * resourceId is private, so the text is reachable only through getMessage; there is no lookup
     * by code here.
     */
    enum class VibrationLevel(val code: Int, private val resourceId: Int) {

        LONG(0, R.string.long_text),
        SYSTEM(1, R.string.system_text);

        fun getMessage(context: Context?) = Restring.getString(context, resourceId)
    }

    enum class TaskSortingFilter(@JvmField val code: Int, private val resourceId: Int) {

        DEFAULT(0, R.string.default_text),
        TIME(1, R.string.time_text),
        DISTANCE(2, R.string.distance_text),
        POOL(3, R.string.pool_sorting);


        fun getMessage(context: Context?) = Restring.getString(context, resourceId)

        companion object {

            @JvmStatic
            fun getTaskFilterByCode(code: Int): TaskSortingFilter {
                return try {
                    values().first { filter -> filter.code == code }
                } catch (exception: Exception) {
                    TIME
                }
            }
        }
    }

    /**
     * directory is the folder name and extension includes its leading dot where one is set, as in
     * ".log"; folder names keep their case, e.g. "Document".
     */
    enum class FileType(@JvmField val directory: String, val extension: String) {

        LOG_FILE("logs", ".log"),
        IMAGE_FILE("snapshots", ""),
        GENERAL_FILE("public", ".txt"),
        PRIVATE_FILE("system", ".sys"),
        AUDIO_FILE("recordings", ""),
        DOCUMENTS("Document", "");
    }

    /**
     * langName is the language's own display name and code is the short language tag matched by
     * getLanguageByCode.
     */
    enum class AppLanguage(val langName: String, val code: String) {
        ARABIC("العربية", "ar"),
        CHINESE("中国（北京话）", "zh"),
        CZECH("čeština", "cs"),
        DANISH("dansk", "da"),
        DUTCH("Nederlands", "nl"),
        ENGLISH("English", "en"),
        FILIPINO("Pilipino", "fil"),
        FRENCH("français", "fr"),
        GEORGIAN("ქართული", "ka"),
        GERMAN("Deutsche", "de"),
        GREEK("ελληνικά", "el"),
        HINDI("हिंदी", "hi"),
        HUNGARAIAN("Magyar", "hu"),
        INDONESIAN("bahasa Indonesia", "in"),
        ITALIAN("italiano", "it"),
        JAPANESE("日本語", "ja"),
        MALAY("Malay", "ms"),
        PERSIAN("فارسی", "fa"),
        POLISH("POLSKIE", "pl"),
        PORTUGUESE("português", "pt"),
        RUSSIAN("русский", "ru"),
        SPANISH("Español", "es"),
        SWAHILI("Kiswahili", "sw"),
        THAI("ไทย", "th"),
        TURKISH("Türk", "tr"),
        VIETNAMESE("Tiếng Việt", "vi"),
        KOREAN("한국어", "ko");

        companion object {
            /**
             * Exact, case-sensitive match with ENGLISH as fallback: "EN", "en-US" and "id" all
             * give ENGLISH, because INDONESIAN is stored as "in".
             */
            fun getLanguageByCode(code: String): AppLanguage {
                for (appLanguage in values()) {
                    if (appLanguage.code == code) {
                        return appLanguage
                    }
                }

                return ENGLISH
            }
        }
    }


    enum class NavigationApps(val res: Int, val code: Int){
                                    GOOGLEMAP(R.string.google_map, 0)
                                    ,WAZE(R.string.waze, 1);

        companion object{

            /**
             * Loops over values() and returns the first match, with GOOGLEMAP for unknown codes,
             * e.g. 5 gives GOOGLEMAP.
             */
            fun getNavigationApp(code:Int): NavigationApps {
                for(demo : NavigationApps in values()){
                    if(demo.code == code){
                        return demo
                    }
                }
                return GOOGLEMAP
            }
        }
    }

    /**
     * CUSTOM uses -1 in place of a resource id to mark that its text comes from the message field;
     * SSL_HANDSHAKE_FAILED and SOCKET_TIMED_OUT show the same slow_internet text.
     */
    enum class StatusDescription(private val resourceId: Int) {

        CUSTOM(-1),
        NONE(R.string.empty),
        HTTP_ERROR(R.string.http_error),
        CONNECTION_REFUSED(R.string.connection_refused_error),
        SSL_HANDSHAKE_FAILED(R.string.slow_internet),
        NO_INTERNET(R.string.not_connected_to_internet_text),
        SOCKET_TIMED_OUT(R.string.slow_internet),
        CONNECTION_TIMED_OUT(R.string.connection_timed_out_error),
        NO_HTTP_RESPONSE(R.string.remote_server_could_not_respond),
        PARSING_ERROR(R.string.an_error_was_procured_while_parsing),
        RUNTIME_ERROR(R.string.an_unexpected_error_occurred),
        UNKNOWN_ERROR_OCCURRED(R.string.an_unexpected_error_occurred),
        CONNECTION_RESET_BY_PEER(R.string.connection_reset_error),
        UNEXPECTED_END_OF_STREAM(R.string.unexpected_end_stream);

        /**
         * One field per constant, shared by every holder of that constant, so setMessage on CUSTOM
         * replaces the text every later getMessage call sees; on the other constants the field is
         * stored but never read.
         */
        private var message: String? = null

        fun setMessage(message: String?) {

            this.message = message
        }

        /**
         * For CUSTOM returns the stored message, which is null until setMessage is called; every
         * other constant resolves its resource id through Restring.
         */
        fun getMessage(context: Context?) = if (resourceId == -1) message else Restring.getString(context, resourceId)
    }

    /**
     * message holds a string resource id, not text; the four RETRYING_ constants share one string.
     */
    enum class ActionEvent(private val message: Int) {

        NONE(R.string.empty),
        FAILED(R.string.failed_text),
        SUCCESSFUL(R.string.successful_text),
        LOADING(R.string.loading_text),
        UPLOADING(R.string.uploading),
        UPDATING(R.string.changing),
        DELETING(R.string.deleting),
        FAILED_TO_LOAD(R.string.failed_to_load),
        FAILED_TO_UPLOAD(R.string.failed_to_upload),
        FAILED_TO_UPDATE(R.string.failed_to_update),
        FAILED_TO_DELETE(R.string.failed_to_delete),
        RETRYING_TO_LOAD(R.string.retrying),
        RETRYING_TO_UPLOAD(R.string.retrying),
        RETRYING_TO_UPDATE(R.string.retrying),
        RETRYING_TO_DELETE(R.string.retrying),
        SUCCESSFULLY_LOADED(R.string.loaded),
        SUCCESSFULLY_UPLOADED(R.string.uploaded),
        SUCCESSFULLY_UPDATED(R.string.updated),
        SUCCESSFULLY_DELETED(R.string.deleted);

        /**
         * Takes an Activity rather than a Context, unlike the other getMessage methods here.
         */
        fun getMessage(activity: Activity?) = Restring.getString(activity, message)

        val isIdle: Boolean
            get() = !isProcessing

        /**
         * True for seven constants only: UPLOADING, UPDATING, DELETING and the four RETRYING_
         * ones. LOADING is not among them, so LOADING reports isIdle true, as do NONE and every
         * FAILED and SUCCESSFUL constant.
         */
        val isProcessing: Boolean
            get() = this == UPLOADING || this == UPDATING || this == DELETING || this == RETRYING_TO_LOAD || this == RETRYING_TO_UPLOAD || this == RETRYING_TO_UPDATE || this == RETRYING_TO_DELETE
    }

    enum class LaunchScreen {
        SPLASH,
        LOGIN,
        FORGOT_PASSWORD
    }

    enum class StateChange {
        GPS_STATE_CHANGED,
        NETWORK_STATE_CHANGED
    }

    enum class AppStatus {
        IN_FOREGROUND,
        IN_BACKGROUND
    }

    /**
     * Every login state, SUCCESS and IN_PROGRESS included, carries a message resource that
     * getMessage resolves.
     */
    enum class LoginStatus(private val resourceId: Int) {

        NO_INTERNET(R.string.not_connected_to_internet_text),
        NO_ACCESS_TOKEN(R.string.please_login_via_email_password_text),
        NO_DEVICE_TOKEN(R.string.registering_device_text),
        WAITING_FOR_LOCATIONS(R.string.waiting_for_locations_text),
        GPS_DISABLED(R.string.gps_disabled_text),
        MOCK_LOCATIONS_ENABLED(R.string.fake_locations_text),
        PLAY_SERVICES_UNAVAILABLE(R.string.please_install_google_play_services_text),
        MOBILE_DATA_DISABLED(R.string.mobile_data_disabled_text),
        SUCCESS(R.string.clear_to_login_text),
        FAILED(R.string.failed_to_login_please_retry_text),
        IN_PROGRESS(R.string.logging_in_text);

        fun getMessage(context: Context?) = Restring.getString(context, resourceId)
    }

    enum class LoginMode {
        ACCESS_TOKEN,
        CREDENTIALS,
        NONE
    }

    /**
     * status is var, so changing it on a constant changes what getLinkingStatusByValue matches.
     */
    enum class TASK_LINKING_STATUS(@JvmField var status: Int) {

        NONE(0), ONLY_TASK(1), FIRST_TASK(2), LAST_TASK(3);

        companion object {

            @JvmStatic
            fun getLinkingStatusByValue(value: Int) = try {
                values().first { linkingStatus -> linkingStatus.status == value }
            } catch (exception: Exception) {
                NONE
            }
        }
    }

    /**
     * location mode
     */

    enum class LocationMode(val locationRefreshFrequency: Int, val minRefreshRate: Int, val locationUpdateFrequency: Int, private val requireGps: Boolean) {
        /**
         * All four constants set minRefreshRate to 1 and requireGps to true; they differ only in
         * the two frequency values.
         */
        FOREGROUND_MODE(60, 1, 60, true),
        LOW_ACCURACY(20, 1, 60, true),
        MEDIUM_ACCURACY(15, 1, 30, true),
        HIGH_ACCURACY(2, 1, 10, true);

        /**
         * The property is private, so this function is the only way to read it.
         */
        fun requireGps(): Boolean {
            return requireGps
        }


        companion object {
            /**
             * Maps 0, 1 and 2 to LOW_ACCURACY, MEDIUM_ACCURACY and HIGH_ACCURACY and everything
             * else, e.g. -1 or 3, to MEDIUM_ACCURACY; FOREGROUND_MODE is never returned here.
             */
            @JvmStatic
            fun getLocationMode(type: Int): LocationMode {
                return when (type) {
                    0 -> LOW_ACCURACY
                    1 -> MEDIUM_ACCURACY
                    2 -> HIGH_ACCURACY
                    else -> MEDIUM_ACCURACY
                }
            }
        }
    }

    /**
     * HTML_TAG_PATTERN matches a < followed by any run of double-quoted text, single-quoted text
     * or characters other than quotes and >, then a closing >, so in <a href="x>y"> the quoted >
     * is consumed and the whole tag matches. LANGUAGE_UPDATE_TIME is worked left to right as 60 *
     * 1000 = 60000, times 60 = 3600000, times 24L = 86400000, and the 24L makes the result a Long.
     */
    companion object {

        /**
         * PASSWORD_MIN and MINIMUM_PASSWORD_LENGTH are separate constants that both hold 6, so
         * changing one does not change the other.
         */
        const val PASSWORD_MIN = 6

        /**
         * html tags regex
         */
        const val HTML_TAG_PATTERN = "<(\"[^\"]*\"|'[^']*'|[^'\">])*>"

        /**
         * html pattern
         */
        const val HTML_BLOCK_CHARACTER_SET = "~<>"

        /**
         * Minimum password length
         */
        const val MINIMUM_PASSWORD_LENGTH = 6

        // Milliseconds per second
        const val NO_OF_MILLIS_IN_SECONDS = 1000

        /**
         * Number of seconds in minute
         */
        const val NO_OF_SECONDS_IN_MINUTE = 60

        /**
         * Number of minute in hour
         */
        const val NO_OF_MINUTES_IN_HOUR = 60

        /**
         * Number of Hours in a Day
         */
        const val NO_OF_HOURS_IN_DAY = 24

        /**
         * Update location to server every 30 sec
         */
        const val LOCATION_SYNC_ON_SERVER = 30L

        const val SEARCH_INTERVAL = 800

        // One day in milliseconds
        const val LANGUAGE_UPDATE_TIME = NO_OF_SECONDS_IN_MINUTE * NO_OF_MILLIS_IN_SECONDS * 60 * 24L

        /**
         * Tab indices 0 and 1 for the two Paytm screens.
         */
        const val PAYTM_METHODS_TAB = 0
        const val PAYTM_HISTORY_TAB = 1

        /**
         * Extra for location
         */

        const val INTENT_NEW_LOCATION = "com.obvalin.location_fused"

        /**
         * Broadcast Receivers Actions
         */
        const val OPEN_ACTION = "open"
        const val DECLINE_ACTION = "decline"
        const val ACCEPT_ACTION = "accept"
        const val ACKNOWLEDGE_ACTION = "acknowledge"
        const val OK_ACTION = "ok"

        /**
         * All Notifications Channels
         */

        const val NOTIFICATION_CHANNEL_ID = "notification_channel"
        /**
         * NOTIFICATION_CHANNEL_ID and METERING_NOTIFICATION are distinct channel ids, so the two
         * kinds of notification can be configured separately.
         */
        const val METERING_NOTIFICATION = "notification_metering"

        /**
         * CSV has two MIME strings, so a check for CSV has to accept either one.
         */
        const val MIME_TYPE_CSV_1 = "text/csv"
        const val MIME_TYPE_CSV_2 = "text/comma-separated-values"
        const val MIME_TYPE_DOC = "application/msword"
        const val MIME_TYPE_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        const val MIME_TYPE_GOOGLE_PDF = "application/vnd.google-apps.spreadsheet"
        const val MIME_TYPE_GOOGLE_PRESENTATION_PDF = "application/vnd.google-apps.presentation"
        const val MIME_TYPE_IMAGE_GIF = "image/gif"
        const val MIME_TYPE_IMAGE_JPEG = "image/jpeg"
        const val MIME_TYPE_IMAGE_JPG = "image/pjpeg"
        const val MIME_TYPE_IMAGE_PNG = "image/png"
        const val MIME_TYPE_PDF = "application/pdf"
        const val MIME_TYPE_PPT = "application/vnd.ms-powerpoint"
        const val MIME_TYPE_PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        const val MIME_TYPE_TXT = "text/plain"
        const val MIME_TYPE_XLS = "application/vnd.ms-excel"
        const val MIME_TYPE_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

        const val EMPTY_STRING = ""
        /**
         * Laid out like STANDARD_DATE_FORMAT with every field zero.
         */
        const val EMPTY_DATE = "0000-00-00 00:00:00"
        const val EMPTY_JSON = "{}"

        const val STRIPE_PRIVACY_POLICY = "https://stripe.com/us/privacy"
        const val REQUEST_BODY = "Request Body :: "

    }

}
