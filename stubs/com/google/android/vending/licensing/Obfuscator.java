// Stand-in for the Play licensing library's obfuscator type (the licence server is not here).
package com.google.android.vending.licensing;

public interface Obfuscator {
}
