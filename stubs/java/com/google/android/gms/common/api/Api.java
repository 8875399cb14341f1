// Stand-in for Play services Api (Play services absent here): a token naming an API added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
}
