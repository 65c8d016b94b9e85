/*
 * Carries a configuration record made of an identity, a name, a logo, a theme, a list of
 * PlatinumProgramme entries and a set of permission and terms config strings. It meets the
 * ServerWrapper contract through the eTag and expiry accessors, which only store and return what
 * is set. Two optional tiers sit alongside: a silver flag paired with a SingleEvent, and a gold
 * flag paired with a Programme. None of the methods validate, copy or derive values; each returns
 * the field as it was last assigned.
 */
package com.evlemex.festyvent.model.platinum;

import com.evlemex.festyvent.model.ServerWrapper;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.Theme;
import com.evlemex.festyvent.model.programme.Programme;

import java.util.ArrayList;
import java.util.Calendar;

public class Platinum implements ServerWrapper{

	/**
	 * Numeric id; uidString is a separate field, and nothing here keeps the two in step.
	 */
	private long uid;
	private String name;
	private ArrayList<PlatinumProgramme> programmes;
	private String logo;
	private Theme theme;
	private String uidString;
	/**
	 * eTag and expired are plain storage for the ServerWrapper methods; the setters accept null
	 * and nothing in this class compares or checks them.
	 */
	private String eTag;
	private Calendar expired;
	/**
	 * Each permission and terms config is an opaque string stored and returned unchanged, with no
	 * parsing here.
	 */
	private String calendarPermissionConfig;
	private String locationPermissionConfig;
	private String shareFavouritesPermissionConfig;
	private String mobileAdvertisingPermissionConfig;
    private String termsAndConditionsConfig;
    private String safeAtFestivalPermission;
    private String contactsPermissionConfig;
    /**
     * A boxed Boolean, so it stays null until setSilver is called, unlike a primitive flag that
     * would default to false.
     */
    private Boolean isSilver;
    private SingleEvent silverEvent;
    private Boolean isGold;
    private Programme goldEvent;

	/**
	 * Has no matching setter, so this class gives no way to assign the field; it returns whatever
	 * the field holds, which is null by default.
	 */
	public String getSafeAtFestivalPermission() {
		return safeAtFestivalPermission;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the stored list reference itself, so changes a caller makes to it are visible here;
	 * it is null until setProgrammes runs.
	 */
	public ArrayList<PlatinumProgramme> getProgrammes() {
		return programmes;
	}

	public void setProgrammes(ArrayList<PlatinumProgramme> programmes) {
		this.programmes = programmes;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public Theme getTheme() {
		return theme;
	}

	public void setTheme(Theme theme) {
		this.theme = theme;
	}

	
	public String getUidString() {
		return uidString;
	}

	public void setUidString(String uidString) {
		this.uidString = uidString;
	}

	@Override
	public void setEtag(String eTag) {
		this.eTag = eTag;		
	}

	@Override
	public String getEtag() {
		return this.eTag;
	}

	@Override
	public Calendar getExpired() {
		return this.expired;
	}

	@Override
	public void setExpired(Calendar expired) {
		this.expired = expired;
		
	}

	public String getCalendarPermissionConfig() {
		return calendarPermissionConfig;
	}

	public void setCalendarPermissionConfig(String calendarPermissionConfig) {
		this.calendarPermissionConfig = calendarPermissionConfig;
	}

	public String getLocationPermissionConfig() {
		return locationPermissionConfig;
	}

	public void setLocationPermissionConfig(String locationPermissionConfig) {
		this.locationPermissionConfig = locationPermissionConfig;
	}

	public String getShareFavouritesPermissionConfig() {
		return shareFavouritesPermissionConfig;
	}

	public void setShareFavouritesPermissionConfig(
			String shareFavouritesPermissionConfig) {
		this.shareFavouritesPermissionConfig = shareFavouritesPermissionConfig;
	}

	public String getMobileAdvertisingPermissionConfig() {
		return mobileAdvertisingPermissionConfig;
	}

	public void setMobileAdvertisingPermissionConfig(
			String mobileAdvertisingPermissionConfig) {
		this.mobileAdvertisingPermissionConfig = mobileAdvertisingPermissionConfig;
	}

	public String getTermsAndConditionsConfig() {
		return termsAndConditionsConfig;
	}

	public void setTermsAndConditionsConfig(String termsAndConditionsConfig) {
		this.termsAndConditionsConfig = termsAndConditionsConfig;
	}

	public String getContactsPermissionConfig() {
		return contactsPermissionConfig;
	}

	public void setContactsPermissionConfig(String contactsPermissionConfig) {
		this.contactsPermissionConfig = contactsPermissionConfig;
	}

	/**
	 * Returns the boxed value as is; using a null result directly in a boolean test unboxes it and
	 * throws NullPointerException. The same holds for isGold.
	 */
	public Boolean isSilver() {
		return isSilver;
	}

	public void setSilver(Boolean isSilver) {
		this.isSilver = isSilver;
	}

	public SingleEvent getSilverEvent() {
		return silverEvent;
	}

	public void setSilverEvent(SingleEvent silverEvent) {
		this.silverEvent = silverEvent;
	}

	public Boolean isGold() {
		return isGold;
	}

	public void setGold(Boolean isGold) {
		this.isGold = isGold;
	}

	/**
	 * The gold tier holds a Programme, while the silver tier holds a SingleEvent, so the two are
	 * read differently.
	 */
	public Programme getGoldEvent() {
		return goldEvent;
	}

	public void setGoldEvent(Programme goldEvent) {
		this.goldEvent = goldEvent;
	}
}
