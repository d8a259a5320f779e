/*
 * Gson data object for one item: an object type and id, a size, a tile URL, and title, subtitle
 * and image held as lists of LanguageValueModel so each can vary by language. These lists have the
 * shape LanguageValueModel.getValueForSystemLanguage takes, which picks one value for the current
 * language and returns null for an empty list. There is no logic beyond getters and setters.
 */
package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PageItemModel {
    @SerializedName("ObjectType")
    @Expose
    private String objectType;
    @SerializedName("ObjectId")
    @Expose
    private Integer objectId;
    /**
     * Boxed, so it stays null when the key is absent.
     */
    @SerializedName("Size")
    @Expose
    private Integer size;
    /**
     * An absent JSON key leaves this empty list in place, because Gson builds the object with the
     * default constructor; an explicit JSON null or a setter call with null replaces it with null.
     */
    @SerializedName("Title")
    @Expose
    private List<LanguageValueModel> title = new ArrayList<>();
    @SerializedName("Subtitle")
    @Expose
    private List<LanguageValueModel> subtitle = new ArrayList<>();
    @SerializedName("Image")
    @Expose
    private List<LanguageValueModel> image = new ArrayList<>();
    @Expose
    @SerializedName("TileUrl")
    private String tileUrl;

    /**
     *
     * @return
     * The objectType
     */
    public String getObjectType() {
        return objectType;
    }

    /**
     *
     * @param objectType
     * The ObjectType
     */
    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    /**
     *
     * @return
     * The objectId
     */
    public Integer getObjectId() {
        return objectId;
    }

    /**
     *
     * @param objectId
     * The ObjectId
     */
    public void setObjectId(Integer objectId) {
        this.objectId = objectId;
    }

    /**
     *
     * @return
     * The size
     */
    public Integer getSize() {
        return size;
    }

    /**
     *
     * @param size
     * The Size
     */
    public void setSize(Integer size) {
        this.size = size;
    }

    /**
     *
     * @return
     * The title
     */
    public List<LanguageValueModel> getTitle() {
        // The list getters return the stored lists themselves, not copies, so a caller's changes
        // show up in this model.
        return title;
    }

    /**
     *
     * @param title
     * The Title
     */
    public void setTitle(List<LanguageValueModel> title) {
        this.title = title;
    }

    /**
     *
     * @return
     * The subtitle
     */
    public List<LanguageValueModel> getSubtitle() {
        return subtitle;
    }

    /**
     *
     * @param subtitle
     * The Subtitle
     */
    public void setSubtitle(List<LanguageValueModel> subtitle) {
        this.subtitle = subtitle;
    }

    /**
     *
     * @return
     * The image
     */
    public List<LanguageValueModel> getImage() {
        return image;
    }

    /**
     *
     * @param image
     * The Image
     */
    public void setImage(List<LanguageValueModel> image) {
        this.image = image;
    }

    /**
     * Plain string, unlike the localised lists above; no format is checked.
     */
    public String getTileUrl() {
        return tileUrl;
    }

    public void setTileUrl(String tileUrl) {
        this.tileUrl = tileUrl;
    }
}
