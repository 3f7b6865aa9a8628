/*
 * Collects the app's numeric codes in one place. A StatusCode enum maps integer status values to
 * named outcomes and offers a reverse lookup from a raw Int. Nested interfaces expose plain Int
 * constants through companion objects, grouped as permission, image selection, activity request,
 * dialog purpose, internal error, snackbar style and notification codes. The groups are only
 * namespaces, so callers compare raw integers against whichever group fits the context.
 */
package com.obvalin.appdata

interface Codes {

    /**
     * Two entries share the value 101: INVALID_ACCESS_TOKEN and SESSION_EXPIRE. Because get
     * returns the first match in declaration order, get(101) always yields INVALID_ACCESS_TOKEN,
     * and SESSION_EXPIRE is reachable only by referring to it directly.
     */
    enum class StatusCode(val statusCode: Int) {
        NONE(0),
        ACTION_COMPLETE(200),
        SHOW_ERROR_MESSAGE(201),
        STRIPE_ERROR_MESSAGE(202),
        INVALID_ACCESS_TOKEN(101),
        PICK_UP_INCOMPLETE(410),
        BILLING_PLAN_EXPIRED(401),
        PARAMETER_MISSING(100),
        TASK_DELETED(501),
        AVAIBALITY_STATUS_CHANGED(210),
        REQUEST_ERROR(400),
        EXECUTION_ERROR(404),
        NETWORK_ERROR(411),
        PARSING_ERROR(413),
        SESSION_EXPIRE(101);

        companion object {
            @JvmStatic
            operator fun get(statusCode: Int): StatusCode {
                for (code in StatusCode.values()) {
                    if (code.statusCode == statusCode) {
                        return code
                    }
                }
                return NONE
            }
        }
    }

    /**
     * These are plain Ints, declared out of numeric order (for example 10, 13, 12, 72), so a new
     * code has to be checked against every existing value by hand to stay distinct.
     */
    interface Permission {
        companion object {

            const val LOCATION = 1
            const val CAMERA = 2
            const val READ_FILE = 3
            const val OPEN_GALLERY = 4
            const val SAVE_BITMAP = 5
            const val STRIPE_PERMISSION = 11
            const val REQUEST_PERMISSION_DOWNLOAD_FILE = 10
            const val REQUEST_PERMISSION_DOWNLOAD_BARCODE_FILE = 13
            const val BACKGROUND_LOCATION = 12
            const val REQUEST_PERMISSION_CODE_VIDEO_CALL = 72
            const val READ_PHONE_STATE = 6
            const val READ_AUDIO_FILE = 7
            const val READ_WRITE_STORAGE = 9
        }
    }

    /**
     * These two values keep a camera result apart from a gallery result. They sit in the 300s,
     * away from the 500-range Request codes.
     */
    interface ImageSelection {
        companion object {
            const val CAPTURE_FROM_CAMERA = 301
            const val PICK_FROM_GALLERY = 302
        }

    }

    /**
     * Most values fall in the 500s but are not sequential, and a few sit outside that range (16061
     * and 900). A new constant must avoid every value already here, not just the neighbouring
     * ones.
     */
    interface Request {
        companion object {
            const val REQ_CODE_PLAY_SERVICES_RESOLUTION = 16061
            const val PLACE_AUTOCOMPLETE_REQUEST_CODE = 550//AutoComplete
            const val ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 527


            const val OPEN_DEVELOPER_SETTINGS = 503

            const val LOCATION_ACCESS_REQUEST = 502

            const val OPEN_EDIT_TASK_ACTIVITY = 551

            const val OPEN_SETTINGS_ACTIVITY = 508
            const val OPEN_SUBTASK_ACTIVITY = 521
            const val OPEN_NOTIFICATION_ACTIVITY = 510
            const val OPEN_GET_ADDRESS_ACTIVITY = 520
            const val OPEN_ADD_TASK_ACTIVITY = 519
            const val OPEN_TASK_ACTIVITY = 507
            const val OPEN_CHECKLIST_ACTIVITY = 517
            const val OPEN_SCANNER_ADD_BARCODE = 523
            const val OPEN_SCANNER_CUSTOMFIELD_BARCODE = 525
            const val OPEN_CAMERA_CUSTOM_FIELD_IMAGE = 512
            const val OPEN_CAMERA_ADD_IMAGE = 514
            const val OPEN_GALLERY_CUSTOM_FIELD_IMAGE = 513
            const val OPEN_GALLERY_ADD_IMAGE = 515
            const val OPEN_AVAILABILITY_ACTIVITY = 529
            const val OPEN_EDIT_AVAILABILITY_ACTIVITY = 528
            const val OPEN_PROFILE_ACTIVITY = 530
            const val OPEN_RELATED_TASK_ACTIVITY = 531
            const val OPEN_INVOICE_ACTIVITY = 533
            const val OPEN_EARNINGS_DETAILS_ACTIVITY = 535
            const val OPEN_PRICING_DETAILS_ACTIVITY = 536
            const val OPEN_EARNING_ACTIVITY = 534
            const val OPEN_NEW_TASK_ACTIVITY = 540
            const val OPEN_SEARCH_TEMPLATE_ACTIVITY = 537
            const val OPEN_EDIT_IMAGE_ACTIVITY = 538
            const val OPEN_EDIT_IMAGE_ACTIVITY_CUSTOM_FIELD = 541
            const val OPEN_WEBVIEW_ACTIVITY = 539

            const val OPEN_FREELANCER_ACTIVITY = 553

            const val OPEN_TAXI_ACTIVITY = 552
            const val VERIFY_BARCODE_REQUEST = 554


            const val OPENED_HISTORY_ACTIVITY = 549

            const val VERIFY_BARCODE_AT_DELIVERY_AUTOMATICALLY = 555
            const val VERIFY_BARCODE_AT_DELIVERY_MANUALLY = 556
            const val OPEN_ADDITIONAL_DOCUMENT_PICKER = 557
            const val OPEN_CAPACITY_MANAGEMENT = 558
            const val OPEN_PAYOUT_ACTIVITY = 559
            const val OPEN_PAYTM_DETAILS = 560
            const val OPEN_HEATMAP_ACTIVITY = 561
            const val OPEN_CUSTOM_SIGNATURE_ACTIVITY = 562
            const val OPEN_GALLERY_SIGNUP_FIELD_IMAGE = 563

            const val OPEN_KYC_ACTIVITY = 548

            const val OPEN_DOCUMENT_PICKER = 546
            const val OPEN_DOCUMENT_CAMERA_PICKER = 547
            const val UNEXPECTED_END_OF_STREAM = 900
        }
    }

    /**
     * The 600-range values separate these purposes from the Request and Error groups.
     */
    interface Purpose {
        companion object {
            const val ASK_UPDATE = 603
            const val FORCE_UPDATE = 604
            const val CHECK_PASSWORD = 605
            const val ASK_USER_CHECK_EMAIL = 606
        }
    }

    /**
     * These 800-range values describe failures on the app's side and do not overlap any StatusCode
     * value, so the two kinds of failure stay distinguishable.
     */
    interface Error {
        companion object {
            const val NO_FLEET_INFO = 801
            const val JSON_PARSING = 802
            const val NO_ACCESS_TOKEN = 803
        }
    }

    /**
     * ERROR is 0, which matches StatusCode.NONE numerically, so a raw Int alone does not show
     * which group it came from.
     */
    interface SnackBarType {
        companion object {
            const val ERROR = 0
            const val SUCCESS = 1
            const val MESSAGE = 2
        }
    }

    interface NotificationType {
        companion object {
            const val METERING_NOTIFICATION = 1450
        }

    }
}
