// Stand-in for the QuickBlox SDK's QBRequestGetBuilder: filter conditions for a records query.
// The conditions are kept by StandInServer, which evaluates them.
package com.quickblox.core.request;

import com.quickblox.StandInServer;

public class QBRequestGetBuilder {
    public QBRequestGetBuilder() {
    }

    public QBRequestGetBuilder or(String field, Object... values) {
        StandInServer.addCondition(this, field, values);
        return this;
    }
}
