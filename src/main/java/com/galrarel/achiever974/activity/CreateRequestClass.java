/*
 * Builds the common parameter map sent with each API request. It copies Config's static device,
 * location, school and registration values at call time, so Config.setInformation must run first.
 * Otherwise their initial values are sent. Callers then add their own service-specific keys to the
 * returned mutable map.
 */
package com.galrarel.achiever974.activity;

import java.util.HashMap;
import java.util.Map;

public class CreateRequestClass {

    public static Map<String, String> CreateRequest(String id, String studentId) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("serviceid", id);
        params.put("deviceid", Config.deviceId);
        params.put("mode", Config.mode);
        params.put("version", Config.version);
        params.put("ip", Config.ip);
        params.put("model", Config.model);
        params.put("deviceversion", Config.deviceVersion);
        params.put("manufacture", Config.manufacture);
        params.put("lat", Config.latitude);
        params.put("lon", Config.longitude);
        params.put("location", Config.location);
        params.put("schoolid", Config.schoolId);
        params.put("scid", Config.scid);
        // The student id comes from the caller rather than from Config, so one request can name a
        // different student.
        params.put("studentid", studentId);
        params.put("regid",Config.RId);
        params.put("appid", "com.galrarel.achiever974");
        return params;
    }
}
