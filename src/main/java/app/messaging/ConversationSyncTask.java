package app.messaging;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.ApiUtils;
import text.StringUtils;

/**
 * Background work for the service: kind 0 stores the current user's id, and any other kind
 * refreshes the cached conversation names. key is passed to each API call.
 */
public final class ConversationSyncTask implements Runnable {
    public final int kind;
    public final String key;
    public final Context service;

    public ConversationSyncTask(Context keepAliveService, String str, int i) {
        this.kind = i;
        this.service = keepAliveService;
        this.key = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                Context keepAliveService = this.service;
                String str = this.key;
                int iFetchUserId = ApiUtils.fetchUserId(keepAliveService, str);
                // A failed or non-positive lookup keeps the previously stored id.
                if (iFetchUserId > 0) {
                    WebPrefs.provider.getWebPrefs(keepAliveService).prefs.edit().putInt("my_user_id", iFetchUserId).apply();
                }
                break;
            default:
                Context keepAliveService2 = this.service;
                String str2 = this.key;
                JSONObject json = ApiUtils.getJson(keepAliveService2, str2, "/api/conversations");
                String strJsonString = null;
                if (json != null) {
                    JSONArray jSONArrayOptJSONArray = json.optJSONArray("conversations");
                    if (jSONArrayOptJSONArray != null) {
                        // conversation id -> display name
                        JSONObject jSONObject = new JSONObject();
                        int length = jSONArrayOptJSONArray.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject jSONObjectOptJSONObject = jSONArrayOptJSONArray.optJSONObject(i);
                            if (jSONObjectOptJSONObject != null) {
                                // Entries that are not objects or lack a positive id are skipped.
                                int iOptInt = jSONObjectOptJSONObject.optInt("id", 0);
                                if (iOptInt > 0) {
                                    JSONObject jSONObjectOptJSONObject2 = jSONObjectOptJSONObject.optJSONObject("peer");
                                    // Name order is peer username, then the conversation name,
                                    // then a fixed placeholder. For example,
                                    // {"id":3,"peer":{"username":"u1"}} gives "3":"u1", and
                                    // {"id":4,"name":"Team"} gives "4":"Team". A repeated id keeps
                                    // the last name.
                                    String strOptString = jSONObjectOptJSONObject2 != null ? jSONObjectOptJSONObject2.optString("username") : null;
                                    if (strOptString == null) {
                                        strOptString = "";
                                    }
                                    if (StringUtils.isBlank(strOptString)) {
                                        strOptString = jSONObjectOptJSONObject.optString("name");
                                    }
                                    if (StringUtils.isBlank(strOptString)) {
                                        strOptString = "Чат";
                                    }
                                    try {
                                        jSONObject.put(String.valueOf(iOptInt), strOptString);
                                    } catch (JSONException jsonException) {
                                        // run() cannot throw checked exceptions, so the failure is
                                        // rethrown unchecked.
                                        throw new RuntimeException(jsonException);
                                    }
                                }
                            }
                        }
                        // An empty list or a failed request leaves the stored names untouched
                        // rather than clearing them.
                        if (jSONObject.length() > 0) {
                            strJsonString = jSONObject.toString();
                        }
                    }
                }
                if (strJsonString != null && !StringUtils.isBlank(strJsonString)) {
                    WebPrefs.provider.getWebPrefs(keepAliveService2).prefs.edit().putString("conversation_names", strJsonString).apply();
                }
                break;
        }
    }
}
