// Stand-in for the platform's Bundle declaration, which Debian's aidl does not ship.
package android.os;

parcelable Bundle;
