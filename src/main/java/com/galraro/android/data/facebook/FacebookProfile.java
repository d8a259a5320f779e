/*
 * Extends FacebookFriend with account details (username, password, email, gender, birth year), a
 * session token with its expiration, and lists of friends and likes, and lets the whole profile
 * pass through an Android Parcel. writeToParcel writes the fields in a fixed order and CREATOR
 * reads them back in exactly that order. Each list is preceded by its element count. A null or
 * empty list is written as zero and comes back as null, because the add methods create a list only
 * when an element actually arrives.
 */
package com.galraro.android.data.facebook;

import android.os.Parcel;
import android.os.Parcelable;

import com.galraro.android.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FacebookProfile extends FacebookFriend implements Parcelable {

	private String username;
	private String password;
	private String email;
	private String gender;

	private int birthYear;

	public int getBirthYear() {
		return birthYear;
	}

	public void setBirthYear(int birthYear) {
		this.birthYear = birthYear;
	}

	/**
	 * Both lists start null and are created lazily by addFriend or addLike, so getFriends and
	 * getLikes can return null.
	 */
	private List<FacebookFriend> friends;
	private List<FacebookLike> likes;

	/**
	 * Used by CREATOR, which then fills every field through the setters.
	 */
	public FacebookProfile() {
		super();
	}

	/**
	 * Sets the split first and last names and the birth year, but leaves username null.
	 */
	public FacebookProfile(String id, String name, String firstName, String lastName, String email, String gender,
			int birthYear) {
		super(id, name, firstName, lastName);

		setEmail(email);
		setGender(gender);
		setBirthYear(birthYear);
	}

	/**
	 * Sets username but not birthYear, which keeps the int default of 0.
	 */
	public FacebookProfile(String id, String name, String username, String email, String gender) {
		super(id, name);

		setUsername(username);
		setEmail(email);
		setGender(gender);
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public List<FacebookFriend> getFriends() {
		return friends;
	}

	/**
	 * Stores the caller's list reference as is, so later addFriend calls append to that same list
	 * object.
	 */
	public void setFriends(List<FacebookFriend> friends) {
		this.friends = friends;
	}

	public void addFriend(FacebookFriend friend) {
		if (this.friends == null) {
			this.friends = new ArrayList<FacebookFriend>();
		}

		this.friends.add(friend);
	}

	public List<FacebookLike> getLikes() {
		return likes;
	}

	public void setLikes(List<FacebookLike> likes) {
		this.likes = likes;
	}

	/**
	 * Wraps the parts in a new FacebookLike and hands it to the overload below, which appends it.
	 */
	public void addLike(String id, Date createdTime, String category, String name) {
		if (this.likes == null) {
			this.likes = new ArrayList<FacebookLike>();
		}

		addLike(new FacebookLike(id, createdTime, category, name));
	}

	public void addLike(FacebookLike like) {
		if (this.likes == null) {
			this.likes = new ArrayList<FacebookLike>();
		}

		this.likes.add(like);
	}

	private String token;
	private Date expiration;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Date getExpiration() {
		return expiration;
	}

	public void setExpiration(Date expiration) {
		this.expiration = expiration;
	}

	/**
	 * Zero declares that the flattened form holds no special objects such as file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The sequence of writes is the wire format: createFromParcel must read the same types in the
	 * same order, including last name before first name.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.getId());
		dest.writeString(this.getName());
		dest.writeString(this.getLastName());
		dest.writeString(this.getFirstName());
		dest.writeString(this.getEmail());
		dest.writeString(this.getGender());
		dest.writeString(this.getUsername());
		dest.writeString(this.getPassword());
		dest.writeString(this.getToken());
		dest.writeInt(this.getBirthYear());
		// The expiration travels as text, so Utils.formatDatetime and Utils.parseDatetime must
		// round-trip each other's output.
		dest.writeString(Utils.formatDatetime(this.getExpiration()));

		// A count of 0 stands for both null and empty, and the reader cannot tell them apart.
		if (this.getLikes() != null && this.getLikes().size() > 0) {
			dest.writeInt(this.getLikes().size());

			for (int i = 0; i < this.getLikes().size(); i++) {
				// Each like is written as a Parcelable with flags 0, so FacebookLike must
				// implement Parcelable for this to work.
				dest.writeParcelable(this.getLikes().get(i), 0);
			}
		} else {
			dest.writeInt(0);
		}

		if (this.getFriends() != null && this.getFriends().size() > 0) {
			dest.writeInt(this.getFriends().size());

			for (int i = 0; i < this.getFriends().size(); i++) {
				dest.writeParcelable(this.getFriends().get(i), 0);
			}
		} else {
			dest.writeInt(0);
		}
	}

	public static final Parcelable.Creator<FacebookProfile> CREATOR = new Parcelable.Creator<FacebookProfile>() {
		public FacebookProfile createFromParcel(Parcel in) {
			FacebookProfile profile = new FacebookProfile();

			profile.setId(in.readString());
			profile.setName(in.readString());
			profile.setLastName(in.readString());
			profile.setFirstName(in.readString());
			profile.setEmail(in.readString());
			profile.setGender(in.readString());
			profile.setUsername(in.readString());
			profile.setPassword(in.readString());
			profile.setToken(in.readString());
			profile.setBirthYear(in.readInt());
			// Reads the string written through Utils.formatDatetime and converts it back to a
			// Date.
			profile.setExpiration(Utils.parseDatetime(in.readString()));
			
			int numLikes = in.readInt();

			// With a count of 0 the loop is skipped, no list is created, and getLikes returns
			// null.
			if (numLikes > 0) {
				for (int i = 0; i < numLikes; i++) {
					profile.addLike((FacebookLike) in.readParcelable(FacebookLike.class.getClassLoader()));
				}
			}

			int numFriends = in.readInt();

			if (numFriends > 0) {
				for (int i = 0; i < numFriends; i++) {
					// The FacebookFriend class loader lets readParcelable find the stored object's
					// Creator.
					profile.addFriend((FacebookFriend) in.readParcelable(FacebookFriend.class.getClassLoader()));
				}
			}

			return profile;
		}

		// Required by Parcelable.Creator so that arrays of profiles can be unparceled.
		public FacebookProfile[] newArray(int size) {
			return new FacebookProfile[size];
		}

	};
	
	/**
	 * Lists the account, token and inherited name fields, but leaves out gender and birth year.
	 */
	@Override
	public String toString() {
		return "FacebookProfile [username=" + username + ", password=" + password + ", email=" + email
				+ ", friends=" + friends + ", likes=" + likes + ", token=" + token + ", expiration=" + expiration + ", getId()=" + getId()
				+ ", getName()=" + getName() + ", getFirstName()=" + getFirstName() + ", getLastName()=" + getLastName() + "]";
	}
}
