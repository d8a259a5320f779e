package com.galraro.android.data.facebook;

import android.os.Parcel;
import android.os.Parcelable;

import com.galraro.android.util.Utils;

import java.util.Date;

/**
 * A page the Facebook user likes: its id, when the like was made, the page category and name. It
 * can be passed through a Parcel inside a FacebookProfile.
 */
public class FacebookLike implements Parcelable {

	private String id;
	private Date createdTime;
	private String category;
	private String name;

	public FacebookLike() {
	}

	public FacebookLike(String id, Date createdTime, String category, String name) {
		this.id = id;
		this.createdTime = createdTime;
		this.category = category;
		this.name = name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Read back in the same order by CREATOR; the time goes as a formatted string, as in
		// FacebookProfile.
		dest.writeString(id);
		dest.writeString(Utils.formatDatetime(createdTime));
		dest.writeString(category);
		dest.writeString(name);
	}

	public static final Parcelable.Creator<FacebookLike> CREATOR = new Parcelable.Creator<FacebookLike>() {
		public FacebookLike createFromParcel(Parcel in) {
			// Arguments are read left to right, so the second string read is the formatted time,
			// which goes back through Utils.parseDatetime. It must stay second to match
			// writeToParcel.
			return new FacebookLike(in.readString(), Utils.parseDatetime(in.readString()), in.readString(), in.readString());
		}

		public FacebookLike[] newArray(int size) {
			return new FacebookLike[size];
		}
	};

	@Override
	public String toString() {
		// This prints createdTime with Date.toString, not the Utils format used in the parcel.
		return "FacebookLike [id=" + id + ", createdTime=" + createdTime + ", category=" + category + ", name=" + name + "]";
	}
}
