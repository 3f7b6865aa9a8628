package com.obvalin.utility.placeapi;

import com.obvalin.retrofit2.model.BaseResponse;
import com.obvalin.utility.placeapi.model.Predictions;

import java.util.ArrayList;

/**
 * Reply of the place search.
 */
public class AutoComplete extends BaseResponse {

    private ArrayList<Predictions> predictions;

    public ArrayList<Predictions> getPredictions() {
        return predictions;
    }
}
