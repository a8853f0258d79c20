// Stand-in for the update app's AIDL interface (its library is not published): only the
// methods this app calls or implements.
package com.brimevia.wbcotalibrary.aidl;

import android.os.Bundle;

interface IResponseAppConfigs {
    void onError(String title, int code);
    void onAppConfigurationsResult(in Bundle bundle);
}
