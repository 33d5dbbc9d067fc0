// Stand-in for the QuickBlox SDK's QBCustomObject: a record of a custom class with free-form fields.
package com.quickblox.customobjects.model;

import java.io.Serializable;
import java.util.HashMap;

public class QBCustomObject implements Serializable {
    private String className;
    private HashMap<String, Object> fields = new HashMap<>();
    private String customObjectId;

    public QBCustomObject(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public HashMap<String, Object> getFields() {
        return fields;
    }

    public void setFields(HashMap<String, Object> fields) {
        this.fields = fields == null ? new HashMap<String, Object>() : fields;
    }

    public String getCustomObjectId() {
        return customObjectId;
    }

    public void setCustomObjectId(String customObjectId) {
        this.customObjectId = customObjectId;
    }

    @Override
    public String toString() {
        return "QBCustomObject{className='" + className + "', customObjectId='" + customObjectId
                + "', fields=" + fields + "}";
    }
}
