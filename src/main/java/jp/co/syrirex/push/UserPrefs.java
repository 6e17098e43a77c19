/*
 * Keeps the push registration ID, a generated user ID, a version string, an envelope string and an
 * enabled flag in one SharedPreferences file. Each method opens that file by name on every call
 * with MODE_MULTI_PROCESS and writes with commit, so writes finish before the method returns and
 * no values are cached in this object. The only state the object holds is the Context passed to
 * the constructor, which every method needs.
 */
package jp.co.syrirex.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UserPrefs {
    // プリファレンスファイル名
    private final String prefName = "jp_co_syrirex_push";
    // プリファレンスキー
    private final String registrationIdKey = "registrationId";
    private final String userIdKey = "userId";
    private final String versionKey = "version";
    private final String envelopKey = "envelop";
    private final String enabledKey = "enabled";
    // コンテキスト
    private Context context = null;

    public UserPrefs(Context _context) {
        context = _context;
    }

    // ユーザーIDの取得
    public String getUserId() {
        // On the first call a random UUID is generated and stored, and the same ID is returned
        // afterwards until the preferences are cleared.
        SharedPreferences pref = context.getSharedPreferences(prefName, android.content.Context.MODE_MULTI_PROCESS);
        boolean isExists = pref.contains(userIdKey);
        if (!isExists) {
            String userId = UUID.randomUUID().toString();
            SharedPreferences.Editor edit = pref.edit();
            edit.putString(userIdKey, userId);
            // commit writes synchronously, so the getString below sees the new ID.
            edit.commit();
        }
        return pref.getString(userIdKey, null);
    }

    // 登録IDのセット
    public void setRegId(String registrationId) {
        SharedPreferences pref = context.getSharedPreferences(prefName, android.content.Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(registrationIdKey, registrationId);
        edit.commit();
    }

    // 登録IDの取得
    public String getRegId() {
        SharedPreferences pref = context.getSharedPreferences(prefName, android.content.Context.MODE_MULTI_PROCESS);
        // Returns an empty string rather than null when no ID has been stored, so callers should
        // test for emptiness.
        return pref.getString(registrationIdKey, "");
    }

    // 現在のバージョンの取得
    public String getVersion() {
        SharedPreferences pref = context.getSharedPreferences(prefName, android.content.Context.MODE_MULTI_PROCESS);
        // Also defaults to an empty string, so an unset version reads as "".
        return pref.getString(versionKey, "");
    }
    
    // 現在のバージョンのセット
    public void setVersion(String version) {
        SharedPreferences pref = context.getSharedPreferences(prefName, android.content.Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(versionKey, version);
        edit.commit();
    }
    
    // エンベロップのセット
    public void setEnvelop(String envelop) {
        SharedPreferences pref = context.getSharedPreferences(prefName, android.content.Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(envelopKey, envelop);
        edit.commit();
    }

    // エンベロップの取得
    public String getEnvelop() {
        SharedPreferences pref = context.getSharedPreferences(prefName, android.content.Context.MODE_MULTI_PROCESS);
        return pref.getString(envelopKey, "");
    }
    
    // 通知可能フラグのセット
    public void setEnabled(int enabledFlg) {
    	SharedPreferences pref = context.getSharedPreferences(prefName, android.content.Context.MODE_MULTI_PROCESS);
    	SharedPreferences.Editor edit = pref.edit();
    	edit.putInt(enabledKey, enabledFlg);
    	edit.commit();
    }
    
    // 通知可能フラグの取得
    public int getEnabled() {
    	SharedPreferences pref = context.getSharedPreferences(prefName, android.content.Context.MODE_MULTI_PROCESS);
    	// Returns 0 when the flag has never been set.
    	return pref.getInt(enabledKey, 0);
    }
    
}
