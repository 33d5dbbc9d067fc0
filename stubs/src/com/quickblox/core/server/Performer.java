// Stand-in for the QuickBlox SDK's Performer: a request that runs now, either blocking or with a callback.
package com.quickblox.core.server;

import com.quickblox.core.QBEntityCallback;

public interface Performer<T> {
    void performAsync(QBEntityCallback<T> callback);
}
