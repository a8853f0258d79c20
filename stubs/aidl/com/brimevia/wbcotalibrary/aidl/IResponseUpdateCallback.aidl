// Stand-in for the update app's AIDL interface (its library is not published): only the
// methods this app calls or implements.
package com.brimevia.wbcotalibrary.aidl;

interface IResponseUpdateCallback {
    void onUpdateResult(int count);
    void onError(String message, int code);
    void onProgress(int done);
}
