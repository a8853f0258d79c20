// Stand-in for the update app's AIDL interface (its library is not published): only the
// methods this app calls or implements.
package com.brimevia.wbcotalibrary.aidl;

import com.brimevia.wbcotalibrary.aidl.IResponseAppConfigs;

interface IWBCAppConfigsService {
    void getAppConfigurations(IResponseAppConfigs callback);
}
