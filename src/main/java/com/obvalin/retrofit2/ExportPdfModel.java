/*
 * Gson model of the barcode export reply; Gson fills the nested fields from the reply's JSON, so
 * they have no setters.
 */
package com.obvalin.retrofit2;

import com.obvalin.retrofit2.model.BaseResponse;

/**
 * Reply of the barcode export: data.pdf is the link of the PDF.
 */
public class ExportPdfModel extends BaseResponse {

    /**
     * Null when the reply has no data object.
     */
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String pdf;

        public String getPdf() {
            return pdf;
        }
    }
}
