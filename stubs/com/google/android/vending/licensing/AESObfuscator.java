// Stand-in for the Play licensing library's AES obfuscator (the licence server is not here): it
// only keeps what it is built with.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
