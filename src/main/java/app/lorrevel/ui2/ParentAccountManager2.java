/*
 * Manages parent logins to a web API under /api, tied to the family account bound to this device.
 * A login sends phone and password through a family account flow, then issues a random cookie
 * token; only its SHA-256 digest is stored in SharedPreferences, with the owner id and an expiry.
 * Later requests look up that record by digest. Proof challenges live in memory for two minutes
 * and are used once. Challenge map and preference updates run under the instance lock.
 */
package app.lorrevel.ui2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class ParentAccountManager2 {
   public final ParentAccountManager family;
   public final AiClient verifier;
   public final SecureRandom random;
   /**
    * Maps pending challenge strings to expiry times on the elapsedRealtime clock; insertion order
    * is kept.
    */
   public final LinkedHashMap challenges;
   /**
    * Keys are digests of cookie tokens; values are the owner id, a colon, and an expiry in
    * wall-clock milliseconds.
    */
   public final SharedPreferences accounts;

   public ParentAccountManager2(Context context, ParentAccountManager manager) {
      Intrinsics.checkNotNullParameter(manager, "family");
      this.family = manager;
      this.verifier = new AiClient();
      this.random = new SecureRandom();
      this.challenges = new LinkedHashMap();
      this.accounts = context.getSharedPreferences("lan-browser-account", 0);
   }

   /**
    * Hashes the UTF-8 bytes with SHA-256 and encodes the 32-byte digest as unpadded base64url. Any
    * exception, checked ones included, is rethrown as it is.
    */
   public static String digestBase64(String str) {
      try {
         Base64.Encoder encoder = java.util.Base64.getUrlEncoder().withoutPadding();
         MessageDigest digest = MessageDigest.getInstance("SHA-256");
         byte[] bytes = str.getBytes(Charsets.UTF_8);
         Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
         byte[] digest2 = digest.digest(bytes);
         return encoder.encodeToString(digest2);
      } catch (Throwable th) {
         throw rethrowUnchecked(th);
      }
   }

    /**
     * Returns the lorrevel_lan_parent token from a Cookie header, or null. Candidates come from
     * y1.i_2.v0 with ';' as the delimiter, and a null header is treated as an empty string.
     */
    public static String cookieToken(String str) {
        Iterator it = y1.i_2.v0(str == null ? "" : str, new char[]{';'}, 6).iterator();
        while (it.hasNext()) {
            String part = y1.i_2.E0((String) it.next()).toString();
            if (!y1.p_2.e0(part, "lorrevel_lan_parent=")) {
                continue;
            }
            String value = y1.i_2.x0(part, '=', part);
            // 32 random bytes in unpadded base64url are 43 characters
            if (value.length() == 43) {
                // A value is returned only if it is exactly 43 characters from the base64url
                // alphabet; the first candidate that passes wins.
                Pattern patternCompile = Pattern.compile("[A-Za-z0-9_-]{43}");
                Intrinsics.checkNotNullExpressionValue(patternCompile, "compile(...)");
                if (patternCompile.matcher(value).matches()) {
                    return value;
                }
            }
        }
        return null;
    }

   public final JSONObject requestWithAccount(String cookieHeader, JSONObject jsonObject) {
      // Without a valid, unexpired session for the bound owner, an IllegalStateException is thrown
      // before any account call.
      String owner = validSessionFamily(cookieHeader);
      if (owner == null) {
         throw new IllegalStateException("\u8bf7\u91cd\u65b0\u767b\u5f55\u5bb6\u957f\u8d26\u53f7");
      }
      ParentAccountManager family = this.family;
      family.getClass();
      // The request runs inside withFreshSession, with a MultiModeCallback carrying the owner and
      // the caller's JSON.
      return (JSONObject) family.withFreshSession(new MultiModeCallback(owner, family, jsonObject));
   }

   public final synchronized String validSessionFamily(String cookieHeader) {
      String token = cookieToken(cookieHeader);
      if (token == null) return null;
      String digest = digestBase64(token);
      if (digest == null) return null;
      // Lookup is by digest, so the stored record holds no copy of the cookie token itself.
      String accountRecord = accounts.getString(digest, null);

      if (accountRecord == null) {
         return null;
      }
      List parts = y1.i_2.v0(accountRecord, new char[]{':'}, 2);

      String owner = (String) parts.get(0);
      String expiresAtText = (String) d1.k_2.l0(parts, 1);
      if (expiresAtText != null) {
         Long expiresAt = y1.p_2.g0(expiresAtText);
         // Example: expiry 5000 is accepted at currentTimeMillis 4999 but not at 5000, and only if
         // the owner matches the family's current owner; a missing or non-numeric expiry gives
         // null.
         if (expiresAt != null) {
            // only an unexpired session of the family bound to this device counts
            if (expiresAt > System.currentTimeMillis() && Intrinsics.areEqual(owner, this.family.getOwner())) {
               return owner;
            }
            return null;
         }
      }
      return null;
   }

   public final synchronized JSONObject createChallenge(String cookieHeader) throws JSONException {
      // Expired challenges are purged first, so the size cap below counts only live ones.
      long now = SystemClock.elapsedRealtime();
      Iterator it = challenges.entrySet().iterator();
      while (it.hasNext()) {
         Map.Entry entry = (Map.Entry) it.next();
         if (((Number) entry.getValue()).longValue() <= now) {
            it.remove();
         }
      }
      Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
      byte[] random = new byte[32];
      this.random.nextBytes(random);
      String text = encoder.encodeToString(random);
      if (challenges.size() >= 64) {
         // drop the oldest pending challenge
         Set challengeKeys = challenges.keySet();
         challenges.remove(d1.k_2.i0(challengeKeys));
      }

      // A challenge lasts 120000 ms (two minutes) on the elapsedRealtime clock; one made at 1000
      // is refused from 121000 on.
      long ttl = 120000;
      challenges.put(text, now + ttl);
      // The reply tells the client whether its cookie already holds a valid session, gives the
      // challenge, and adds the verifier's lazily created key.
      JSONObject jpart = new JSONObject().put("remembered", validSessionFamily(cookieHeader) != null).put("challenge", text);
      Object key = ((kotlin.Lazy) this.verifier.second).getValue();
      Intrinsics.checkNotNullExpressionValue(key, "getValue(...)");
      jpart = jpart.put("key", (String) key);
      Intrinsics.checkNotNullExpressionValue(jpart, "put(...)");
      return jpart;
   }

   public final String verifyProof(String cookieHeader, JSONObject jsonObject) throws JSONException {
      String challenge = jsonObject.getString("challenge");
      Long expiresAt;
      synchronized (this) {
         // Removing under the lock makes each challenge single-use: a second proof for the same
         // challenge finds null and fails, even if the first one failed.
         expiresAt = (Long) this.challenges.remove(challenge);
      }

      if (expiresAt == null || expiresAt <= SystemClock.elapsedRealtime()) {
         throw new IllegalArgumentException("\u9a8c\u8bc1\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u8bd5");
      }
      Object result;
      try {
         AiClient sessionStore = this.verifier;
         String b64Proof = jsonObject.getString("proof");
         Intrinsics.checkNotNullExpressionValue(b64Proof, "getString(...)");
         // The proof goes to the verifier's decrypt together with the challenge and the raw cookie
         // header joined by ':'; what decrypt returns becomes this method's result.
         result = sessionStore.decrypt(b64Proof, challenge + ":" + cookieHeader);
      } catch (Throwable throwable) {
         result = a.a_2.k(throwable);
      }
      // Any exception from reading the proof or from decrypt ends as an IllegalArgumentException
      // with a fixed message.
      if (c1.e_2.a(result) != null) {
         throw new IllegalArgumentException("\u9a8c\u8bc1\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
      }
      return (String) result;
   }

   public final String loginAndIssueCookie(String accountToken, String accountKey) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, JSONException {
      ParentAccountManager family = this.family;
      family.getClass();
      String uid = family.getOwner();
      // With an empty owner id, login stops before any flow is started or request sent.
      if (uid.length() <= 0) {
         throw new IllegalStateException("\u8bf7\u5148\u5728\u5b69\u5b50\u8bbe\u5907\u767b\u5f55\u5e76\u786e\u8ba4\u5bb6\u957f\u8d26\u53f7");
      }
      AccountFlow flow = family.startFlow(ManagementAction.LOGIN, false);
      JSONObject postResponse3 = new JSONObject().put("flow", flow.id).put("mode", "login").put("phone", accountToken).put("password", accountKey);
      Intrinsics.checkNotNullExpressionValue(postResponse3, "put(...)");
      // The credentials go to the API's submit call for a login flow; only an 'approved' value of
      // true lets the login go on, and a missing field counts as false.
      if (!ParentAccountManager.postToApi(12, "submit", null, postResponse3, family).optBoolean("approved")) {
         throw new IllegalStateException("\u624b\u673a\u53f7\u6216\u5bc6\u7801\u4e0d\u6b63\u786e");
      }
      AccountIdentity identity = family.claimFlow(flow, null);
      // The identity claimed from the flow must match the owner read before the call, and the
      // family's owner must still be the same afterwards; otherwise the login is rejected.
      if (!Intrinsics.areEqual(identity != null ? identity.uid : null, uid) || !uid.equals(family.getOwner())) {
         throw new IllegalStateException("\u8bf7\u4f7f\u7528\u4e0e\u8fd9\u53f0\u8bbe\u5907\u7ed1\u5b9a\u7684\u5bb6\u957f\u8d26\u53f7");
      }
      synchronized (this) {
         long now = System.currentTimeMillis();
         Map accounts = this.accounts.getAll();
         Intrinsics.checkNotNullExpressionValue(accounts, "getAll(...)");
         // expiry of every stored session; unreadable records count as expired
         LinkedHashMap expiries = new LinkedHashMap(d1.y.b0(accounts.size()));
         for (Object accountEntry : accounts.entrySet()) {
            Map.Entry entry = (Map.Entry) accountEntry;
            Object accountValue = entry.getValue();
            String record = accountValue instanceof String ? (String) accountValue : null;
            long expiresAt;
            Long parsed;
            if (record != null && (parsed = y1.p_2.g0(y1.i_2.x0(record, ':', record))) != null) {
               expiresAt = parsed;
            } else {
               expiresAt = 0L;
            }
            expiries.put(entry.getKey(), expiresAt);
         }
         LinkedHashMap valid = new LinkedHashMap();
         for (Map.Entry entry : (Set<Map.Entry>) expiries.entrySet()) {
            if (((Number) entry.getValue()).longValue() > now) {
               valid.put(entry.getKey(), entry.getValue());
            }
         }
         Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
         byte[] bytes = new byte[32];
         this.random.nextBytes(bytes);
         String token = encoder.encodeToString(bytes);
         SharedPreferences.Editor editor = this.accounts.edit();
         Iterator stale = d1.b0_2.a0(expiries.keySet(), valid.keySet()).iterator();
         while (stale.hasNext()) {
            editor.remove((String) stale.next());
         }

         // With 20 or more valid sessions, the one with the earliest expiry is removed in the same
         // edit before the new one is written; on a tie, the first one found is removed.
         if (valid.size() >= 20) {
            // make room by dropping the session that expires first
            Map.Entry oldest = null;
            for (Map.Entry entry : (Set<Map.Entry>) valid.entrySet()) {
               if (oldest == null || ((Number) oldest.getValue()).longValue() > ((Number) entry.getValue()).longValue()) {
                  oldest = entry;
               }
            }
            if (oldest != null) {
               editor.remove((String) oldest.getKey());
            }
         }

         // 2592000000 ms is 30 days, matching the cookie's Max-Age of 2592000 seconds.
         editor.putString(digestBase64(token), uid + ":" + (now + 2592000000L));
         // commit writes synchronously, so the new session is stored before the cookie is
         // returned.
         editor.commit();
         // The raw token appears only in this Set-Cookie value; Path=/api limits the cookie to API
         // requests.
         return "lorrevel_lan_parent=" + token + "; Path=/api; HttpOnly; SameSite=Strict; Max-Age=2592000";
      }
   }

   /**
    * Deletes the stored digest for the cookie's token when one is found, and always returns a
    * Set-Cookie value that clears the cookie with Max-Age=0.
    */
   public final synchronized String logout(String str) {
      String token = cookieToken(str);
      if (token != null) {
         SharedPreferences.Editor putStr = this.accounts.edit();
         putStr.remove(digestBase64(token));
         putStr.commit();
      }
      return "lorrevel_lan_parent=; Path=/api; HttpOnly; SameSite=Strict; Max-Age=0";
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // Erasure of T lets this cast compile, so the original throwable is thrown unchanged and the
      // declared return is never reached.
      throw (T) thrown;
   }
}
