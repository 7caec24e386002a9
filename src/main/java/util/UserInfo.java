package util;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user as kept on the device: id, e-mail, display name and the provider
 * ("google" or "facebook") it came from.
 */
public class UserInfo {
    private final String id;
    private final String email;
    private final String displayName;
    private final String provider;

    public UserInfo(String id, String email, String displayName, String provider) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.provider = provider;
    }

    /**
     * From a Facebook Graph "me" object (id, email, name), or from toJson's form, which also
     * names the provider.
     */
    public static UserInfo fromJson(JSONObject object) {
        // optString gives "" for a missing key, so a missing id makes isValid false. The provider
        // defaults to "facebook" because a Graph object has none.
        return new UserInfo(object.optString("id"), object.optString("email"),
                object.optString("name"), object.optString("provider", "facebook"));
    }

    /**
     * Null when sign-in gave no account.
     */
    public static UserInfo fromGoogleAccount(GoogleSignInAccount account) {
        if (account == null) return null;
        return new UserInfo(account.getId(), account.getEmail(), account.getDisplayName(), "google");
    }

    public JSONObject toJson() throws JSONException {
        // put with a null value leaves the key out. A Google account without e-mail or name
        // therefore comes back from fromJson with "" there.
        return new JSONObject().put("id", id).put("email", email)
                .put("name", displayName).put("provider", provider);
    }

    /**
     * A user without an id cannot be signed in.
     */
    public boolean isValid() {
        // The "" that fromJson gives for a missing id counts as no id.
        return id != null && id.length() > 0;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getProvider() {
        return provider;
    }
}
