package com.galraro.android.model;

import android.content.Context;

import com.galraro.android.util.GlobalCache;
import com.galraro.android.util.SystemInformation;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's profile, filled by Gson and stored through Sugar ORM as the single current user. The
 * lists are ignored by the ORM: logins, devices and subscriptions are kept in their own tables
 * with a back reference, and the id lists are stored as comma-separated strings.
 */
public class UserProfileModel extends SugarRecord {

    /**
     * The server's user id. SugarRecord.getId() is the local row id that the logins, devices and
     * subscriptions point at.
     */
    @SerializedName("UserId")
    @Expose
    private Integer userId;

    @SerializedName("FirstName")
    @Expose
    private String firstName;

    @SerializedName("LastName")
    @Expose
    private String lastName;

    @SerializedName("PrimaryEmail")
    @Expose
    private String primaryEmail;

    @SerializedName("Gender")
    @Expose
    private String gender;

    @SerializedName("BirthYear")
    @Expose
    private Integer birthYear;

    @SerializedName("IsPublic")
    @Expose
    private Boolean isPublic;

    @SerializedName("OptedIn")
    @Expose
    private Boolean optedIn;

    /**
     * Route URL to open after registration, when the server sends one.
     */
    @SerializedName("Action")
    @Expose
    private String action;

    /**
     * Persist with setLogins(list, owner) and read back with getLogins(owner).
     */
    @SerializedName("Logins")
    @Expose
    @Ignore
    private List<Login> logins = new ArrayList<Login>();

    /**
     * Persist with setDevices(list, owner) and read back with getDevices(owner).
     */
    @SerializedName("Devices")
    @Expose
    @Ignore
    private List<Device> devices = new ArrayList<Device>();

    /**
     * Persist with setSubscriptions(list, owner).
     */
    @SerializedName("Subscriptions")
    @Expose
    @Ignore
    private List<Subscription> subscriptions = new ArrayList<Subscription>();

    /**
     * User ids; stored through followersList.
     */
    @SerializedName("Followers")
    @Expose
    @Ignore
    private List<Integer> followers = new ArrayList<Integer>();

    @SerializedName("Following")
    @Expose
    @Ignore
    private List<Integer> following = new ArrayList<Integer>();

    @SerializedName("Blocked")
    @Expose
    @Ignore
    private List<Integer> blocked = new ArrayList<Integer>();

    /**
     * Stored forms of the id lists above, for example "12,34". Not exposed to Gson.
     */
    private String followersList;
    private String followingList;
    private String blockedList;

    /**
     * Local flags, 1 when the user signed in with that network. The profile response does not
     * carry them, so callers copy them over from the cached user.
     */
    private int facebookUser;
    /**
     * Plain ints, so a freshly built or parsed profile has both at 0 until the cached values are
     * copied in.
     */
    private int twitterUser;

    /**
     * Null or 0 until the social flags have been set, which TunedUtils.checkDbUpgrade uses to fill
     * them once for users stored before the flags existed.
     */
    private Integer isUserUpdated;

    /**
     * Sugar ORM builds rows read from the database through this no-argument constructor.
     */
    public UserProfileModel() {
    }

    /**
     * The user DbModel.saveCurrentUser stored, with its logins, devices, subscriptions and id
     * lists read back from the database; null when no user is stored.
     */
    public static UserProfileModel currentUser() {
        // Takes the first stored row. With more than one row stored, the others are never read
        // here.
        UserProfileModel user = UserProfileModel.first(UserProfileModel.class);
        if (user != null) {
            // The @Ignore lists are not stored with the row, so each is rebuilt from its own table
            // or id string, keyed on the row id first() just set.
            user.logins = user.getLogins(user);
            user.devices = user.getDevices(user);
            // Same column as getLogins and getDevices. SQLite matches column names regardless of
            // case.
            user.subscriptions = Subscription.find(Subscription.class, "user_Profile_Model = ?", String.valueOf(user.getId()));
            // toIdList never returns null: a null or empty string gives an empty list.
            user.followers = toIdList(user.followersList);
            user.following = toIdList(user.followingList);
            user.blocked = toIdList(user.blockedList);
        }
        return user;
    }

    /**
     * Id of this device among the current user's devices, matched on
     * SystemInformation.getDeviceUniqueId. Returns 0 when there is no user or no device matches.
     */
    public static Integer getCurrentDeviceId(Context context) {
        UserProfileModel user = GlobalCache.getCurrentUser();
        if (user == null) {
            // Returns 0, not null, so callers can unbox the result without a check.
            return 0;
        }

        List<Device> userDevices = user.getDevices();
        // A user loaded from the database may not have its devices in memory.
        if ((userDevices == null || userDevices.isEmpty()) && user.getId() != null) {
            userDevices = user.getDevices(user);
        }

        if (userDevices != null) {
            String uniqueId = SystemInformation.getDeviceUniqueId(context);
            for (Device device : userDevices) {
                // Devices without a DeviceId are skipped, so a match never returns null.
                if (device.getDeviceId() != null && uniqueId.equals(device.getUniqueId())) {
                    return device.getDeviceId();
                }
            }
        }
        return 0;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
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

    public String getPrimaryEmail() {
        return primaryEmail;
    }

    public void setPrimaryEmail(String primaryEmail) {
        this.primaryEmail = primaryEmail;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * Null when unknown; callers that compare it to an int unbox it.
     */
    public Integer getBirthYear() {
        return birthYear;
    }

    public void setBirthYear(Integer birthYear) {
        this.birthYear = birthYear;
    }

    public Boolean getIsPublic() {
        return isPublic;
    }

    public Boolean getOptedIn() {
        return optedIn;
    }

    public String getAction() {
        return action;
    }

    public List<Login> getLogins() {
        return logins;
    }

    /**
     * Reads the login rows stored for the given user's row id. The list held in memory is left as
     * it is.
     */
    public List<Login> getLogins(UserProfileModel userProfileModel) {
        // The user must have been saved; an unsaved user has a null row id and finds no logins.
        return Login.find(Login.class, "user_Profile_Model = ?", String.valueOf(userProfileModel.getId()));
    }

    public void setLogins(List<Login> logins) {
        this.logins = logins;
    }

    /**
     * Stamps every login with the user and saves it, then holds the list. The user must already
     * be saved so its id is stored. A null list saves nothing.
     */
    public void setLogins(List<Login> logins, UserProfileModel userProfileModel) {
        if (logins != null) {
            for (Login login : logins) {
                // The owner is set before save so each row stores the owner's row id.
                login.setUserProfileModel(userProfileModel);
                Login.save(login);
            }
        }
        // Assigned even when null, so getLogins() then returns null.
        this.logins = logins;
    }

    public List<Device> getDevices() {
        return devices;
    }

    /**
     * Reads the device rows stored for the given user's row id. The list held in memory is left
     * as it is.
     */
    public List<Device> getDevices(UserProfileModel userProfileModel) {
        return Device.find(Device.class, "user_Profile_Model = ?", String.valueOf(userProfileModel.getId()));
    }

    /**
     * Same pattern as setLogins(list, owner).
     */
    public void setDevices(List<Device> devices, UserProfileModel userProfileModel) {
        if (devices != null) {
            for (Device device : devices) {
                device.setUserProfileModel(userProfileModel);
                Device.save(device);
            }
        }
        this.devices = devices;
    }

    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }

    /**
     * Same pattern as setLogins(list, owner).
     */
    public void setSubscriptions(List<Subscription> subscriptions, UserProfileModel userProfileModel) {
        if (subscriptions != null) {
            for (Subscription subscription : subscriptions) {
                subscription.setUserProfileModel(userProfileModel);
                Subscription.save(subscription);
            }
        }
        this.subscriptions = subscriptions;
    }

    public List<Integer> getFollowers() {
        return followers;
    }

    /**
     * Stores the ids as the comma-separated column; call before save().
     */
    public void setFollowersList(List<Integer> followers) {
        // Only the stored string changes. getFollowers() keeps returning the old list until
        // currentUser() reads the profile again.
        this.followersList = toIdString(followers);
    }

    public List<Integer> getFollowing() {
        return following;
    }

    public void setFollowingList(List<Integer> following) {
        this.followingList = toIdString(following);
    }

    public List<Integer> getBlocked() {
        return blocked;
    }

    public void setBlockedList(List<Integer> blocked) {
        this.blockedList = toIdString(blocked);
    }

    public int isFacebookUser() {
        return facebookUser;
    }

    public void setFacebookUser(int facebookUser) {
        this.facebookUser = facebookUser;
        // Any call marks the profile as updated, even when the flag is set to 0.
        this.isUserUpdated = 1;
    }

    public int isTwitterUser() {
        return twitterUser;
    }

    public void setTwitterUser(int twitterUser) {
        this.twitterUser = twitterUser;
        this.isUserUpdated = 1;
    }

    public Integer getIsUserUpdated() {
        return isUserUpdated;
    }

    /**
     * Null for a null list; null entries are skipped.
     */
    private static String toIdString(List<Integer> ids) {
        if (ids == null) {
            return null;
        }
        // For example [12, null, 34] gives "12,34", and an empty list gives "".
        StringBuilder builder = new StringBuilder();
        for (Integer id : ids) {
            if (id != null) {
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(id);
            }
        }
        return builder.toString();
    }

    private static List<Integer> toIdList(String ids) {
        List<Integer> list = new ArrayList<Integer>();
        // A null or empty string gives an empty list. For example "12,34" gives [12, 34].
        if (ids != null && ids.length() > 0) {
            for (String id : ids.split(",")) {
                // Integer.valueOf throws NumberFormatException on a piece that is not a number,
                // such as the empty piece between two commas.
                list.add(Integer.valueOf(id));
            }
        }
        return list;
    }
}
