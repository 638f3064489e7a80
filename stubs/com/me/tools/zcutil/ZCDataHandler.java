// Stand-in for the usage tracker's handler interface, which the tracker calls to collect data.
package com.me.tools.zcutil;

import com.me.tools.upload.Response;

import java.util.Properties;

public interface ZCDataHandler {
    ApplicationData uploadData();

    Response getRecentResponse();

    void setResponse(Response response);

    void uploadODData(long value);

    Properties getInstallationDetails();
}
