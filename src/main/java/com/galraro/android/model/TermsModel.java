/*
 * Plain Gson holder for terms text, kept in one LanguageValueModel, and an isLatest flag; it does
 * not extend SugarRecord, so Sugar does not save it.
 */
package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TermsModel {

    @SerializedName("Terms")
    @Expose
    private LanguageValueModel terms;

    @SerializedName("IsLatest")
    @Expose
    private Boolean isLatest;

    public Boolean getIsLatest() {
        return isLatest;
    }

    public void setIsLatest(Boolean isLatest) {
        this.isLatest = isLatest;
    }

    public LanguageValueModel getTerms() {
        return terms;
    }

    public void setTerms(LanguageValueModel terms) {
        this.terms = terms;
    }

}
