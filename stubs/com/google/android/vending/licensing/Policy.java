// Stand-in for the Play licensing library's policy type (the licence server is not here).
package com.google.android.vending.licensing;

public interface Policy {
	int NOT_LICENSED = 0x0231;
}
