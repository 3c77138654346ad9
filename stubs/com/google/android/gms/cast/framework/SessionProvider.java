// Stand-in for Cast's SessionProvider.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
