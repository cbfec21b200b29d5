/*
 * Holds the user's profile as a mutable object filled field by field through its setters. No value
 * is checked or derived here, so each field stays null, or false for enterprise, until it is set.
 * The user id, password expiry, extension, email, impId, portal password change, fac and
 * registrations have setters only, so this class stores them but gives no way to read them back.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The user's XSI profile: names, own number, group and service provider, and the dialling
 * details of the user's country.
 */
public final class UserProfileData {

    private String userId;
    private String firstName;
    private String lastName;
    private String ownPhoneNumber;
    private String groupId;
    private String serviceProvider;
    /**
     * Stays false until setEnterprise is called.
     */
    private boolean enterprise;
    /**
     * Kept as text exactly as set; nothing here parses it into a number of days.
     */
    private String passwordExpiresDays;
    /**
     * Read together with nationalPrefix for dialling in the user's country; both are plain strings
     * stored as given.
     */
    private String countryCode;
    private String extension;
    private String emailAddress;
    private String impId;
    private String nationalPrefix;
    private String portalPasswordChange;
    private String fac;
    private String registrations;

    /**
     * Only a setter exists for the user id, so other code cannot read it back through this class.
     */
    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final String getFirstName() {
        return firstName;
    }

    public final void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public final String getLastName() {
        return lastName;
    }

    public final void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public final String getOwnPhoneNumber() {
        return ownPhoneNumber;
    }

    public final void setOwnPhoneNumber(String ownPhoneNumber) {
        this.ownPhoneNumber = ownPhoneNumber;
    }

    public final String getGroupId() {
        return groupId;
    }

    public final void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public final String getServiceProvider() {
        return serviceProvider;
    }

    public final void setServiceProvider(String serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public final boolean isEnterprise() {
        return enterprise;
    }

    public final void setEnterprise(boolean enterprise) {
        this.enterprise = enterprise;
    }

    public final void setPasswordExpiresDays(String passwordExpiresDays) {
        this.passwordExpiresDays = passwordExpiresDays;
    }

    /**
     * Returns null when no country code has been set, so callers that build numbers from it must
     * handle that case.
     */
    public final String getCountryCode() {
        return countryCode;
    }

    public final void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public final void setExtension(String extension) {
        this.extension = extension;
    }

    public final void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public final void setImpId(String impId) {
        this.impId = impId;
    }

    /**
     * Returns null until setNationalPrefix is called.
     */
    public final String getNationalPrefix() {
        return nationalPrefix;
    }

    public final void setNationalPrefix(String nationalPrefix) {
        this.nationalPrefix = nationalPrefix;
    }

    public final void setPortalPasswordChange(String portalPasswordChange) {
        this.portalPasswordChange = portalPasswordChange;
    }

    public final void setFac(String fac) {
        this.fac = fac;
    }

    public final void setRegistrations(String registrations) {
        this.registrations = registrations;
    }
}
