/*
 * Runs one of two background syncs against the server and stores the result in the shared web
 * preferences. Kind 0 looks up the current user's id and saves it as my_user_id. Any other kind
 * fetches the conversation list and saves a JSON object mapping conversation id to display name as
 * conversation_names. Each branch writes only when it got a usable result, so a failed or empty
 * fetch keeps whatever was stored before.
 */
package app.messaging;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.ApiUtils;
import text.StringUtils;

public final class ConversationSyncTask implements Runnable {
    /**
     * Selects the sync: 0 fetches the user id, any other value fetches conversation names.
     */
    public final int kind;
    public final String key;
    public final Context service;

    public ConversationSyncTask(Context service, String key, int kind) {
        this.kind = kind;
        this.service = service;
        this.key = key;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                int userId = ApiUtils.fetchUserId(this.service, this.key);
                // A non-positive id counts as no answer and leaves the stored id untouched.
                if (userId > 0) {
                    WebPrefs.provider.getWebPrefs(this.service).prefs.edit().putInt("my_user_id", userId).apply();
                }
                break;
            default:
                JSONObject json = ApiUtils.getJson(this.service, this.key, "/api/conversations");
                String namesJson = null;
                if (json != null) {
                    JSONArray conversations = json.optJSONArray("conversations");
                    if (conversations != null) {
                        // conversation id -> display name
                        JSONObject names = new JSONObject();
                        int length = conversations.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject conversation = conversations.optJSONObject(i);
                            if (conversation != null) {
                                // Entries without a positive id are skipped, so they never appear
                                // in the map.
                                int id = conversation.optInt("id", 0);
                                if (id > 0) {
                                    JSONObject peer = conversation.optJSONObject("peer");
                                    // The name comes from the peer username, then the
                                    // conversation's own name, then a fixed fallback label. For
                                    // example, a conversation with no peer and name "Team" maps to
                                    // "Team".
                                    String name = peer != null ? peer.optString("username") : null;
                                    if (name == null) {
                                        name = "";
                                    }
                                    if (StringUtils.isBlank(name)) {
                                        name = conversation.optString("name");
                                    }
                                    if (StringUtils.isBlank(name)) {
                                        name = "Чат";
                                    }
                                    try {
                                        names.put(String.valueOf(id), name);
                                    } catch (JSONException jsonException) {
                                        throw new RuntimeException(jsonException);
                                    }
                                }
                            }
                        }
                        // An empty map is not stored, so an empty or unusable list never
                        // overwrites earlier names.
                        if (names.length() > 0) {
                            namesJson = names.toString();
                        }
                    }
                }
                if (namesJson != null && !StringUtils.isBlank(namesJson)) {
                    WebPrefs.provider.getWebPrefs(this.service).prefs.edit().putString("conversation_names", namesJson).apply();
                }
                break;
        }
    }
}
