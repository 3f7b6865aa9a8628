package com.obvalin.utility.placeapi.model;

import com.obvalin.retrofit2.model.BaseResponse;

import java.util.List;

/**
 * Reply of the place details call.
 */
public class PlaceDetails extends BaseResponse {

    private ResultData resultData;

    public ResultData getResultData() {
        return resultData;
    }

    public static class ResultData {
        private List<Result> results;

        public List<Result> getResults() {
            return results;
        }
    }
}
