// Stand-in for the security SDK's entry (com.alibaba.wireless.security, not on Maven Central): the
// dynamic encryption is plain AES (javax.crypto) with a random key made on first use and kept in the
// app's private preferences "security_guard_standin".
package com.alibaba.wireless.security.open;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.alibaba.wireless.security.open.dynamicdataencrypt.IDynamicDataEncryptComponent;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecurityGuardManager {

    private static SecurityGuardManager sInstance;
    private final IDynamicDataEncryptComponent mDynamic;

    private SecurityGuardManager(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("security_guard_standin", Context.MODE_PRIVATE);
        String k = prefs.getString("key", null);
        if (k == null) {
            byte[] raw = new byte[16];
            new SecureRandom().nextBytes(raw);
            k = Base64.encodeToString(raw, Base64.NO_WRAP);
            prefs.edit().putString("key", k).commit();
        }
        final SecretKeySpec key = new SecretKeySpec(Base64.decode(k, Base64.NO_WRAP), "AES");
        final Charset utf8 = Charset.forName("UTF-8");
        mDynamic = new IDynamicDataEncryptComponent() {
            @Override
            public String dynamicEncrypt(String plain) {
                return Base64.encodeToString(run(Cipher.ENCRYPT_MODE, plain.getBytes(utf8)), Base64.NO_WRAP);
            }

            @Override
            public String dynamicDecrypt(String cipher) {
                return new String(run(Cipher.DECRYPT_MODE, Base64.decode(cipher, Base64.NO_WRAP)), utf8);
            }

            private byte[] run(int mode, byte[] data) {
                try {
                    Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    c.init(mode, key);
                    return c.doFinal(data);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    public static synchronized SecurityGuardManager getInstance(Context context) {
        if (sInstance == null && context != null) {
            sInstance = new SecurityGuardManager(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    public IDynamicDataEncryptComponent getDynamicDataEncryptComp() {
        return mDynamic;
    }
}
