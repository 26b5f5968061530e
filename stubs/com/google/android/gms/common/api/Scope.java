// Stand-in for Play services' OAuth Scope (Play services are not here).
package com.google.android.gms.common.api;

public final class Scope {
	public Scope(String uri) {
	}
}
