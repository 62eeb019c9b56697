package com.galvofen.data;

import org.json.JSONObject;

/**
 * Result of one server call: an error code, its message, the raw reply text and the parsed reply
 * and actions objects. Success is derived from the code alone, so ok is true exactly when errno is
 * ERR_CODE_NONE.
 */
public class PartnerResponse {

    /**
     * Codes 100 and 1000 sit outside the numbered error range below and are not matched against
     * ok; any value other than zero still makes ok false.
     */
    public static final int CONNECTION_GONE = 100;

    public static final int WORKS_ON_SERVER = 1000;

    public static final int UNKNOWN_ERROR = -1;
    public static final int ERR_CODE_NONE = 0;
    public static final int ERR_CODE_ACCESS_DENIED = 7;
    public static final int ERR_CODE_NOT_FOUND = 3;
    public static final int ERR_CODE_DELETED = 15;
    public static final int ERR_CODE_BLOCKED = 11;
    public static final int ERR_CODE_INVALID_PARAM = 9;
    public static final int ERR_CODE_INVALID_REQUEST = 8;
    public static final int ERR_CODE_OPERATION_NOT_PERMITTED = 10;
    public static final int ERR_CODE_VIP_REQUIRED = 12;
    public static final int ERR_CODE_INTERNAL_SERVER_ERROR = 500;
    public static final int ERR_CODE_TARGET_BLOCKED = 16;
    public static final int ERR_CODE_TARGET_DELETED = 17;
    public static final int ERR_CODE_PAYMENT_REQUIRED = 18;
    public static final int ERR_CODE_ALREADY_EXISTS = 19;
    public static final int ERR_CODE_PARTYMEET_REQUIRED = 20;
    public static final int ERR_CODE_IMAGE_TOO_SMALL = 21;
    public static final int ERR_CODE_RATELIMIT = 22;
    public static final int ERR_CODE_GEO_NOT_FOUND = 23;
    public static final int ERR_CODE_INVALID_PAYMENT = 24;
    public static final int ERR_CODE_PAYMENT_FOR_SPOTLIGHT_REQUIRED = 25;
    public static final int ERR_CODE_PROFILE_PHOTO_IS_ABSENT = 26;


    public final boolean ok;
    public final int errno;
    public final CharSequence strErr;
    public final String strServerResponse;
    public final JSONObject jsResponse;
    public final JSONObject jsActions;

    /**
     * The JSON objects are stored as given, so a null here stays null in jsResponse or jsActions.
     */
    public PartnerResponse(final int errno, final CharSequence strErr, final String strServerResponse,
                           final JSONObject jsResponse, final JSONObject jsActions) {
        this.errno = errno;
        this.strErr = strErr;
        this.ok = errno == ERR_CODE_NONE;
        this.strServerResponse = strServerResponse;
        this.jsResponse = jsResponse;
        this.jsActions = jsActions;
    }

    /**
     * For replies without a parsed body, both JSON fields get fresh empty objects, so readers need
     * no null check.
     */
    public PartnerResponse(final int errno, final CharSequence strErr, final String strServerResponse) {
        this.errno = errno;
        this.strErr = strErr;
        this.ok = errno == ERR_CODE_NONE;
        this.strServerResponse = strServerResponse;
        this.jsResponse = new JSONObject();
        this.jsActions = new JSONObject();
    }

    /**
     * An empty success: code zero, empty strings and empty JSON objects.
     */
    public PartnerResponse() {
        this.ok = true;
        this.errno = ERR_CODE_NONE;
        this.strErr = "";
        this.strServerResponse = "";
        this.jsResponse = new JSONObject();
        this.jsActions = new JSONObject();
    }

    /**
     * Built only from errno, ok and strErr, matching equals; the reply text and JSON objects never
     * affect hashing or equality.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + errno;
        result = prime * result + (ok ? 1231 : 1237);
        result = prime * result + ((strErr == null) ? 0 : strErr.hashCode());
        return result;
    }

    /**
     * Two responses with the same code and message are equal even when their server text or JSON
     * bodies differ.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final PartnerResponse other = (PartnerResponse) obj;
        if (errno != other.errno)
            return false;
        if (ok != other.ok)
            return false;
        if (strErr == null) {
            if (other.strErr != null)
                return false;
        } else if (!strErr.equals(other.strErr))
            return false;
        return true;
    }
}
