package com.evvario.iam.client;

import org.json.JSONArray;

/**
 * (내부용) JSON 배열. org.json 의 {@link JSONArray} 를 사용한다.
 */
class GwOidcJsonArray extends JSONArray {

    GwOidcJsonArray(JSONArray source) {
        super(source);
    }

    @Override
    public GwOidcJsonObject getJSONObject(int index) {
        return new GwOidcJsonObject(super.getJSONObject(index));
    }
}
