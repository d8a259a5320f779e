package com.galraro.android.data.facebook;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Facebook user as the Graph API names them: id, display name, first and last name. It can be
 * passed through a Parcel; FacebookProfile extends it with the signed-in user's account fields.
 */
public class FacebookFriend implements Parcelable {

	private String id;
	private String name;
	private String firstName;
	private String lastName;

	public FacebookFriend() {
	}

	/**
	 * First and last name stay null with this constructor.
	 */
	public FacebookFriend(String id, String name) {
		setId(id);
		setName(name);
	}

	public FacebookFriend(String id, String name, String firstName, String lastName) {
		setId(id);
		setName(name);
		setFirstName(firstName);
		setLastName(lastName);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	@Override
	public int describeContents() {
		// Nothing written holds a file descriptor, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Read back in the same order by CREATOR.
		dest.writeString(getId());
		dest.writeString(getName());
		dest.writeString(getFirstName());
		dest.writeString(getLastName());
	}

	public static final Parcelable.Creator<FacebookFriend> CREATOR = new Parcelable.Creator<FacebookFriend>() {
		public FacebookFriend createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the four reads fill id, name, first name
			// and last name in the order writeToParcel wrote them.
			return new FacebookFriend(in.readString(), in.readString(), in.readString(), in.readString());
		}

		public FacebookFriend[] newArray(int size) {
			return new FacebookFriend[size];
		}
	};
}
