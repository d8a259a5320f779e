/*
 * Localised string entry: a language code and a value, filled by Gson from the Language and Value
 * keys, stored by Sugar ORM with a StationModel reference and an int type for which the STATION_*
 * constants are defined, and passable through an Android Parcel. getModelForSystemLanguage picks
 * one entry from a list in four passes, each ignoring null or empty values: the app language from
 * preferences, the full system locale, that locale's language part, then any entry.
 */
package com.galraro.android.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.galraro.android.util.PreferenceUtils;

import java.util.List;

public class LanguageValueModel extends SugarRecord implements Parcelable {

    public static final int STATION_NAME = 1;
    public static final int STATION_DESCRIPTION = 2;
    public static final int STATION_COVER_IMAGE = 3;
    public static final int STATION_BANNER_IMAGE = 4;
    public static final int STATION_THEME = 5;

    @SerializedName("Language")
    @Expose
    private String language;
    @SerializedName("Value")
    @Expose
    private String value;

    /**
     * stationModel and type have no Gson annotations and are not written to a Parcel.
     */
    private StationModel stationModel;
    private int type;

    public StationModel getStationModel() {
        return stationModel;
    }

    public void setStationModel(StationModel stationModel) {
        this.stationModel = stationModel;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * @return The language
     */
    public String getLanguage() {
        return language;
    }

    /**
     * @param language The Language
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * @return The value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value The Value
     */
    public void setValue(String value) {
        this.value = value;
    }

    public LanguageValueModel(String language, String value) {
        this.language = language;
        this.value = value;
    }

    /**
     * Returns the chosen entry's value, or null when no entry qualifies, including for an empty
     * list.
     */
    public static String getValueForSystemLanguage(List<LanguageValueModel> languageValueModels, Context context) {
        LanguageValueModel languageValueModel = getModelForSystemLanguage(languageValueModels, context);
        if(languageValueModel != null){
            return languageValueModel.getValue();
        } else {
            return null;
        }
    }

    public static LanguageValueModel getModelForSystemLanguage(List<LanguageValueModel> languageValueModels, Context context) {
        // An empty list skips every pass and returns null; a null list throws.
        if (languageValueModels.size() != 0) {

            String savedLocale = PreferenceUtils.getAppLanguage(context);

            // First pass: the saved app language matches either ignoring case or as a substring of
            // the lowercased code, e.g. saved "en" matches "EN" and "en_GB". The substring test
            // uses the saved text as stored, so an uppercase saved value matches only through
            // equalsIgnoreCase.
            for (LanguageValueModel languageValueModel : languageValueModels) {
                if ((languageValueModel.getLanguage().equalsIgnoreCase(savedLocale) || languageValueModel.getLanguage().toLowerCase().contains(savedLocale))
                        && languageValueModel.getValue() != null && !languageValueModel.getValue().equals("")) {
                    return languageValueModel;
                }
            }

            // Second pass: the system locale string, e.g. "fr_FR", must match the whole code
            // ignoring case.
            String currentLocale = Resources.getSystem().getConfiguration().locale.toString();

            for (LanguageValueModel languageValueModel : languageValueModels) {
                if (languageValueModel.getLanguage().equalsIgnoreCase(currentLocale)) {
                    if (languageValueModel.getValue() != null
                            && !languageValueModel.getValue().equals("")) {
                        return languageValueModel;
                    }
                }
            }

            // Third pass: only the part before the first underscore, e.g. "fr" from "fr_FR";
            // skipped when the locale has no underscore, since the second pass has already tried
            // it.
            String[] parts = currentLocale.split("_");
            if (parts.length > 1) {
                currentLocale = parts[0];
                for (LanguageValueModel languageValueModel : languageValueModels) {
                    if (languageValueModel.getLanguage().equalsIgnoreCase(currentLocale)) {
                        if (languageValueModel.getValue() != null
                                && !languageValueModel.getValue().equals("")) {
                            return languageValueModel;
                        }
                    }
                }
            }

            //if languageCode does not have corresponding translation, get first and language
            //doesn't matter
            for (LanguageValueModel languageValueModel : languageValueModels) {
                if (languageValueModel.getValue() != null && !languageValueModel.getValue().equals("")) {
                    return languageValueModel;
                }
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.language);
        dest.writeString(this.value);
    }

    /**
     * No-argument constructor, which Sugar ORM and Gson need in order to create instances when
     * reading.
     */
    public LanguageValueModel() {
    }

    /**
     * Reads language then value, the order writeToParcel writes them; changing one order without
     * the other would swap the two fields.
     */
    protected LanguageValueModel(Parcel in) {
        this.language = in.readString();
        this.value = in.readString();
    }

    /**
     * Lets Android rebuild single instances and arrays from a Parcel through the protected
     * constructor.
     */
    public static final Creator<LanguageValueModel> CREATOR = new Creator<LanguageValueModel>() {
        @Override
        public LanguageValueModel createFromParcel(Parcel source) {
            return new LanguageValueModel(source);
        }

        @Override
        public LanguageValueModel[] newArray(int size) {
            return new LanguageValueModel[size];
        }
    };
}
