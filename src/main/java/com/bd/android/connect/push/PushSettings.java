/*
 * Keeps push registration state in one private SharedPreferences file, as one JSON string per key,
 * usually a sender id. The inner JsonTuple class parses or builds that JSON and gives typed access
 * to its fields. Each getter reads the key's string, wraps it in a fresh JsonTuple and returns one
 * field. Each setter either writes a brand new tuple, replacing the whole entry, or reads, changes
 * and writes back the existing one. One shared instance is handed out, so all callers work on the
 * same preferences object.
 */
package com.bd.android.connect.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * This is a class to store settings for gcm.
 */
class PushSettings {

    /*
     * Preferences file & keys
     */
    private static final String PREF_CONNECT_FILE = "PREF_CONNECT_GCM_SETTINGS";

    /**
     * Created on the first getInstance call and reused afterwards; the context passed to later
     * calls is ignored.
     */
    private static PushSettings mInstance = null;
    private SharedPreferences mPrefs = null;

    private PushSettings(Context context) {
        this.mPrefs = context.getSharedPreferences(PREF_CONNECT_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads calling at once cannot build two instances over the same
     * file.
     */
    static synchronized PushSettings getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PushSettings(context);
        }

        return mInstance;
    }

    public String getPrefKeyValue(final String key) {
        return this.mPrefs.getString(key, null);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * read right after this call already sees the new value.
     */
    public void setPrefKeyValue(final String key, final String value) {
        SharedPreferences.Editor editor = this.mPrefs.edit();
        editor.putString(key, value).apply();
    }

    /*
     * Tuple for google info
     */
    class JsonTuple {
        /**
         * JSON field names; the two constructors that build tuples fill different subsets, and a
         * single stored entry mixes fields written through different setters.
         */
        private final String _token = "token";
        private final String _status = "status";
        private final String _version = "app_version";
        private final String _sender = "sender_id";
        private final String _app_id = "app_id";
        private final String _topic = "topic";
        private final String _push_id = "push_id";
        private final String _alarm_register = "alarm_register";
        private final String _alarm_send = "alarm_send";
        /**
         * Stays null when the stored string is not valid JSON; then every setter does nothing,
         * string getters return null, getStatus returns "unknown", boolean getters return false,
         * and makeString returns null.
         */
        private JSONObject jsonObj = null;

        /**
         * A null string, meaning no entry is stored, gives an empty object, so getters then return
         * empty strings or false rather than null.
         */
        JsonTuple(String json) {
            try {
                if (json == null) {
                    jsonObj = new JSONObject();
                } else {
                    jsonObj = new JSONObject(json);
                }
            } catch (JSONException ignore) {
                // ignore
            }
        }

        /**
         * In Android's JSONObject, putting a null value removes the field, so a null status, as
         * setPrefFcmData passes, leaves no status field at all.
         */
        JsonTuple(String token,
                  String version,
                  String status) {
            try {
                jsonObj = new JSONObject();
                jsonObj.put(_token, token);
                jsonObj.put(_version, version);
                jsonObj.put(_status, status);
            } catch (JSONException ignore) {
                // ignore
            }
        }

        JsonTuple(String sender,
                  String app_id,
                  String topic,
                  String status,
                  String push_id) {
            try {
                jsonObj = new JSONObject();
                jsonObj.put(_sender, sender);
                jsonObj.put(_app_id, app_id);
                jsonObj.put(_topic, topic);
                jsonObj.put(_status, status);
                jsonObj.put(_push_id, push_id);
            } catch (JSONException ignore) {
                // ignore
            }
        }

        void setToken(String token) {
            if (jsonObj != null) {
                try {
                    jsonObj.put(_token, token);
                } catch (JSONException ignore) {
                }
            }
        }

        /**
         * optString returns an empty string when the field is missing, so null comes back only for
         * a malformed entry.
         */
        String getToken() {
            return (jsonObj == null) ? null : jsonObj.optString(_token);
        }

        void setVersion(String version) {
            if (jsonObj != null) {
                try {
                    jsonObj.put(_version, version);
                } catch (JSONException ignore) {
                }
            }
        }

        String getVersion() {
            return (jsonObj == null) ? null : jsonObj.optString(_version);
        }

        void setStatus(String status) {
            if (jsonObj != null) {
                try {
                    jsonObj.put(_status, status);
                } catch (JSONException ignore) {
                }
            }
        }

        String getStatus() {
            return (jsonObj == null) ? "unknown" : jsonObj.optString(_status);
        }

        void setAlarmRegisterStatus(boolean status) {
            if (jsonObj != null) {
                try {
                    jsonObj.put(_alarm_register, status);
                } catch (JSONException ignore) {
                }
            }
        }

        /**
         * optBoolean gives false when the field is missing or cannot be read as a boolean.
         */
        boolean getAlarmRegisterStatus() {
            return jsonObj != null && jsonObj.optBoolean(_alarm_register);
        }

        void setAlarmSendStatus(boolean status) {
            if (jsonObj != null) {
                try {
                    jsonObj.put(_alarm_send, status);
                } catch (JSONException ignore) {
                }
            }
        }

        boolean getAlarmSendStatus() {
            return jsonObj != null && jsonObj.optBoolean(_alarm_send);
        }

        String getSender() {
            return (jsonObj == null) ? null : jsonObj.optString(_sender);
        }

        String getAppId() {
            return (jsonObj == null) ? null : jsonObj.optString(_app_id);
        }

        String getTopic() {
            return (jsonObj == null) ? null : jsonObj.optString(_topic);
        }

        String getPushId() {
            return (jsonObj == null) ? null : jsonObj.optString(_push_id);
        }

        String makeString() {
            return (jsonObj == null) ? null : jsonObj.toString();
        }
    }

    /*
     * Store cloud registration data under the given key
     */
    void setPrefCloudData(String key,
                          String senderId,
                          String app_id,
                          String topic,
                          String status,
                          String push_id) {

        JsonTuple obj = new JsonTuple(senderId, app_id, topic, status, push_id);
        mPrefs.edit().putString(key, obj.makeString()).apply();
    }

    /*
     * Setter for google info
     */
    public void setPrefFcmData(String senderId,
                               String encodedToken,
                               String appVersion) {

        // Overwrites the whole entry, so any alarm_register or alarm_send flag stored for this
        // sender is dropped; for example, a sender with alarm_register true that receives a token
        // ends with the flag cleared.
        JsonTuple obj = new JsonTuple(encodedToken, appVersion, null);
        mPrefs.edit().putString(senderId, obj.makeString()).apply();
    }

    void setPrefFcmRetrySendStatus(String senderId, boolean status) {
        // Nothing is written when the sender has no entry yet, so the flag cannot be set before
        // some other data for that sender is stored.
        String value = mPrefs.getString(senderId, null);
        if (value != null) {
            JsonTuple tuple = new JsonTuple(value);
            tuple.setAlarmSendStatus(status);
            mPrefs.edit().putString(senderId, tuple.makeString()).apply();
        }
    }

    void setPrefFcmRetryRegisterStatus(String senderId, boolean status) {
        String value = mPrefs.getString(senderId, null);
        if (value != null) {
            JsonTuple tuple = new JsonTuple(value);
            tuple.setAlarmRegisterStatus(status);
            // If the stored value was malformed, makeString returns null, and putString with null
            // removes the key, so the broken entry is deleted instead of flagged.
            mPrefs.edit().putString(senderId, tuple.makeString()).apply();
        }
    }

    /*
     * Getter for google info
     */
    String getPrefFcmToken(String senderId) {
        // Reads the whole entry and parses it on every call; callers that need both token and
        // version parse it twice.
        String value = mPrefs.getString(senderId, null);
        JsonTuple obj = new JsonTuple(value);
        return obj.getToken();
    }

    String getPrefFcmAppVersion(String senderId) {
        String value = mPrefs.getString(senderId, null);
        JsonTuple obj = new JsonTuple(value);
        return obj.getVersion();
    }

    /*
     * Getters for push server sent data
     */
    String getPrefFcmTokenStatus(String senderId) {
        String value = mPrefs.getString(senderId, null);
        JsonTuple obj = new JsonTuple(value);
        return obj.getStatus();
    }

    String getPrefFcmPushId(String senderId) {
        String value = mPrefs.getString(senderId, null);
        JsonTuple obj = new JsonTuple(value);
        return obj.getPushId();
    }

    boolean getPrefFcmRetrySendStatus(String senderId) {
        String value = mPrefs.getString(senderId, null);
        JsonTuple obj = new JsonTuple(value);
        return obj.getAlarmSendStatus();
    }

    boolean getPrefFcmRetryRegisterStatus(String senderId) {
        String value = mPrefs.getString(senderId, null);
        JsonTuple obj = new JsonTuple(value);
        return obj.getAlarmRegisterStatus();
    }

    /*
     * All stored keys
     */
    Set<String> getAllKeys() {
        // Returns every key in the file, including keys written through setPrefCloudData and not
        // only sender ids.
        return mPrefs.getAll().keySet();
    }

    /*
     * Remove all settings
     */
    public void clear() {
        // Removes every entry, so stored tokens and any pending retry flags are all lost.
        mPrefs.edit().clear().apply();
    }
}
