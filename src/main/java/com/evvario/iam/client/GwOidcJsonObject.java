package com.evvario.iam.client;

import org.json.JSONObject;

/**
 * (내부용) JSON 객체. org.json 의 {@link JSONObject} 를 사용한다.
 */
class GwOidcJsonObject extends JSONObject {

    GwOidcJsonObject(String source) {
        super(source);
    }

    GwOidcJsonObject(JSONObject source) {
        super(source, source.keySet().toArray(new String[0]));
    }

    @Override
    public GwOidcJsonArray getJSONArray(String key) {
        return new GwOidcJsonArray(super.getJSONArray(key));
    }
}
