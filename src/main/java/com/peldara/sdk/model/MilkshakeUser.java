/*
 * User record that the Firebase Realtime Database mapper serializes through its getters and that
 * Android components pass around as a Parcelable. The three-argument constructor stamps the
 * creation and last-seen times with the current clock, starts the chat map empty and seeds the
 * app-source map with one entry. Parcelling carries only the id, name, gender, profile and the two
 * times; notificationToken, chats and appSource are not written, so an unparcelled copy has them
 * null.
 */
package com.peldara.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.firebase.database.Exclude;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MilkshakeUser implements Parcelable {

    /**
     * Intended values for gender; setGender does not check its argument against them.
     */
    public final static String MALE = "m";
    public final static String FEMALE = "f";

    private String uid;
    private String username;
    private String gender;
    private String profile;
    private String notificationToken;
    private long createdAt;
    private long lastSeen;
    private Map<String, Boolean> chats;
    private Map<String, Boolean> appSource;

    /**
     * Firebase's mapper needs a no-argument constructor. Both maps stay null here unless the
     * mapper fills them.
     */
    public MilkshakeUser() {
    }

    public MilkshakeUser(String uid, String username, String appSource) {
        this.uid = uid;
        this.username = username;
        createdAt = Calendar.getInstance().getTimeInMillis();
        lastSeen = createdAt;
        chats = new HashMap<>();
        this.appSource = new HashMap<>();
        this.appSource.put(appSource, true);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other mixes up the fields.
     */
    private MilkshakeUser(Parcel parcel) {
        uid = parcel.readString();
        username = parcel.readString();
        gender = parcel.readString();
        profile = parcel.readString();
        createdAt = parcel.readLong();
        lastSeen = parcel.readLong();
    }

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getProfile() {
        return profile;
    }

    /**
     * Excluded so that the mapper does not store this derived flag. It is true for any non-null,
     * non-empty profile.
     */
    @Exclude
    public boolean hasProfile() {
        return !TextUtils.isEmpty(profile);
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public String getNotificationToken() {
        return notificationToken;
    }

    public void setNotificationToken(String notificationToken) {
        this.notificationToken = notificationToken;
    }

    public Map<String, Boolean> getAppSource() {
        return appSource;
    }

    public Map<String, Boolean> getChats() {
        return chats;
    }

    /**
     * Checks only that the key is present, not its Boolean value.
     */
    public boolean hasThisAppSource(String source) {
        return appSource.containsKey(source);
    }

    public void addAppSource(String source) {
        appSource.put(source, true);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(uid);
        parcel.writeString(username);
        parcel.writeString(gender);
        parcel.writeString(profile);
        parcel.writeLong(createdAt);
        parcel.writeLong(lastSeen);
    }

    public static final Creator<MilkshakeUser> CREATOR = new Creator<MilkshakeUser>() {
        @Override
        public MilkshakeUser createFromParcel(Parcel parcel) {
            return new MilkshakeUser(parcel);
        }

        @Override
        public MilkshakeUser[] newArray(int size) {
            return new MilkshakeUser[size];
        }
    };
}
