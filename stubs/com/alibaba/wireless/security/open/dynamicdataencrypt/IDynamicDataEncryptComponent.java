// Stand-in for the security SDK's dynamic data encryption component (com.alibaba.wireless.security,
// not on Maven Central).
package com.alibaba.wireless.security.open.dynamicdataencrypt;

public interface IDynamicDataEncryptComponent {

    /** Base64 of the encrypted UTF-8 text. */
    String dynamicEncrypt(String plain);

    String dynamicDecrypt(String cipher);
}
