/*
 * Works out the user's "MyRoom" conference address and publishes it to the SIP manager and the
 * chat manager. Depending on configuration and licensing, the address comes from a UVS directory
 * group, from an XSI meet-me bridge, or from room-bridge updates pushed over SIP, which arrive
 * through the RoomBridgeListener callback. myRoomBridge caches the active bridge, and myRoomData
 * holds the user's own SIP address that room updates are attached to. A separate cache of the
 * user's bridges and UVS settings lets getConferenceData classify a dialed number as one of the
 * user's own conferences.
 */
package com.belrito.android.common.calls;

import android.text.TextUtils;

import com.belrito.android.helpers.StringUtils;
import com.belrito.android.support.Logger2;
import com.belrito.android.common.callfeatures.LicenseManager;
import com.belrito.android.xsilibrary.address.MeetMeBridge;
import com.belrito.android.xsilibrary.address.BridgeData;
import com.belrito.android.xsilibrary.address.CallAddress;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.DirectoryGroup;
import com.belrito.android.xsilibrary.core.DirectoryContact;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.NoActiveMeetMeBridgeException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.roombridge.RoomBridgeData;
import com.belrito.xmpp.android.roombridge.RoomBridgeListener;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

public class MyRoomDataManager implements RoomBridgeListener{

    private ClientCommonApplication app;
    /**
     * Starts as an empty address and is replaced by the own SIP URI once populateMyRoomData passes
     * the enabled check.
     */
    private CallAddress myRoomData;
    private BridgeData myRoomBridge;
    private ArrayList<MeetMeBridge> ownConfereceData;
    private DirectoryGroup ownUVSData;
    
    public MyRoomDataManager(){
        app = ClientCommonApplication.getInstance();
        myRoomData = new CallAddress();
    }

    /**
     * The three sources are mutually exclusive and tried in priority order: UVS license first,
     * then the configured bridge, otherwise listening for pushed bridge data. On an XSI failure,
     * handleXsiException picks the fallback address. The bridge branch still sends a bridge
     * request even after a failure.
     */
    public void populateMyRoomData(String chatGroupId, CallAddress ownSipUri) {

        if (!app.getUserConfig().isMyRoomEnabled()) {
            disableMyRoom(chatGroupId, ownSipUri);
            return;
        }

        this.myRoomData = ownSipUri;

        if (chatGroupId != null) {
            com.belrito.android.common.chat.ChatManager.getInstance().setMyRoomChatGroupId(chatGroupId);
        }

        if (LicenseManager.getInstance().isUvsEnabled()) {
            try {
                setMyRoomUvsData(ownSipUri);
            } catch (XsiException ex) {
                handleXsiException(ex, ownSipUri);
            }
            return;
        }

        if (app.getUserConfig().isMyRoomBridgeEnabled()) {
            try {
                setMyRoomData(ownSipUri);
            } catch (XsiException ex) {
                handleXsiException(ex, ownSipUri);
            }
            // An empty request asks for the current room bridge
            RoomBridgeData data = new RoomBridgeData();
            data.markAsRequest();
            app.getSipManager().sendRoomBridgeData(data);
        } else {
            com.belrito.android.common.chat.ChatManager.getInstance().setMyRoomAddress(new CallAddress());
            this.myRoomBridge = null;
            // With no configured bridge, the chat address stays empty until
            // onMyRoomCallBridgeChanged delivers enabled bridge data.
            app.getSipManager().addRoomBridgeListener(this);
        }
    }

    public BridgeData getMyRoomBridgeData() {
        return myRoomBridge;
    }

    /**
     * Sends the new bridge settings over SIP and caches them locally, using the bridge id as the
     * bridge's id, number and extension. The SIP side receives the bridge name as access code.
     * Afterwards, the same CallAddress is switched to the moderator pin and rebuilt for chat. If
     * the data is not enabled, the room address is cleared instead.
     */
    public void updateMyRoomBridgeData(String bridgeId, String bridgeName, String moderatorPin, String securityPin) {
        RoomBridgeData data = new RoomBridgeData();
        data.setBridgeId(bridgeId);
        data.setBridgeName(bridgeName);
        data.setModeratorPin(moderatorPin);
        data.setSecurityPin(securityPin);
        app.getSipManager().sendRoomBridgeData(data);
        MeetMeBridge address = new MeetMeBridge(data.getBridgeId(), "", data.getBridgeId(), data.getBridgeId(), "", true);
        BridgeData bridgeData = new BridgeData(address, data.getBridgeName(), "MyRoom", "", true, "", "");
        bridgeData.setModeratorPin(data.getModeratorPin());
        bridgeData.setSecurityPin(data.getSecurityPin());
        myRoomBridge = bridgeData;
        if (data.isEnabled()) {
            CallAddress sipAddress = new CallAddress();
            sipAddress.setType(app.getUserConfig().getMyRoomType());
            sipAddress.setNumber(handleNationalPrefix(bridgeId));
            sipAddress.setAccessCode(bridgeName);
            sipAddress.setId(bridgeData.getAddress().getId());
            if (!TextUtils.isEmpty(securityPin)) {
                sipAddress.setPin(securityPin);
            }
            sipAddress.build();
            app.getSipManager().updateMyRoomAddress(myRoomData, sipAddress);
            sipAddress.setAccessCode(moderatorPin);
            sipAddress.build();
            com.belrito.android.common.chat.ChatManager.getInstance().setMyRoomAddress(sipAddress);
            com.belrito.android.common.chat.ChatManager.getInstance().notifyMyRoomChanged();
        } else {
            disableMyRoomConference(myRoomData);
        }
    }

    @Override
    public void onMyRoomCallBridgeChanged(RoomBridgeData data) {
        if (data.isEnabled()) {
            MeetMeBridge address = new MeetMeBridge(data.getBridgeId(), "", data.getBridgeId(), data.getBridgeId(), "", true);
            BridgeData bridgeData = new BridgeData(address, data.getBridgeName(), "MyRoom", "", true, "", "");
            bridgeData.setModeratorPin(data.getModeratorPin());
            bridgeData.setSecurityPin(data.getSecurityPin());
            myRoomBridge = bridgeData;
            CallAddress sipAddress = new CallAddress();
            sipAddress.setType(app.getUserConfig().getMyRoomType());
            sipAddress.setNumber(handleNationalPrefix(bridgeData.getAddress().getNumber()));
            sipAddress.setId(bridgeData.getAddress().getId());
            if (!TextUtils.isEmpty(bridgeData.getSecurityPin())) {
                sipAddress.setPin(bridgeData.getSecurityPin());
            }
            sipAddress.setAccessCode(bridgeData.getModeratorPin());
            sipAddress.build();
            com.belrito.android.common.chat.ChatManager.getInstance().setMyRoomAddress(sipAddress);
            com.belrito.android.common.chat.ChatManager.getInstance().notifyMyRoomChanged();
        } else {
            myRoomBridge = null;
            com.belrito.android.common.chat.ChatManager.getInstance().setMyRoomAddress(new CallAddress());
        }
        com.belrito.android.common.chat.ChatManager.getInstance().notifyMyRoomChanged();
    }

    /**
     * Looks the bridge up by name, or by name and id when an id is configured. Only a bridge that
     * is found but inactive gets activated. A bridge obtained through the load call is used as
     * returned, and a null load result is reported as NetworkProblemException. Two addresses are
     * built from it: the SIP one uses the bridge name as access code, and the chat one uses the
     * moderator pin.
     */
    private void setMyRoomData(CallAddress ownSipUri) throws XsiException {
        String bridgeId = app.getUserConfig().getMyRoomBridgeId();
        String bridgeName = app.getUserConfig().getMyRoomBridgeName();
        XsiClient xsiClient = app.getXsiManager();
        BridgeData bridgeData;
        if (TextUtils.isEmpty(bridgeId)) {
            bridgeData = xsiClient.findMeetMeBridge(bridgeName);
        } else {
            bridgeData = xsiClient.findMeetMeBridgeWithId(bridgeName, bridgeId);
        }

        if (bridgeData == null) {
            if (TextUtils.isEmpty(bridgeId)) {
                bridgeData = xsiClient.loadMeetMeBridge(bridgeName);
            } else {
                bridgeData = xsiClient.loadMeetMeBridgeWithId(bridgeName, bridgeId);
            }

            if (bridgeData == null) {
                throw new NetworkProblemException();
            }
        } else {
            if (!bridgeData.isActive()) {
                xsiClient.activateMeetMeBridge(bridgeData);
            }
        }
        this.myRoomBridge = bridgeData;

        CallAddress sipAddress = new CallAddress();
        sipAddress.setType(app.getUserConfig().getMyRoomType());
        sipAddress.setNumber(handleNationalPrefix(bridgeData.getAddress().getNumber()));
        sipAddress.setAccessCode(bridgeData.getBridgeName());
        sipAddress.setId(bridgeData.getAddress().getId());
        if (!TextUtils.isEmpty(bridgeData.getSecurityPin())) {
            sipAddress.setPin(bridgeData.getSecurityPin());
        }
        sipAddress.build();
        app.getSipManager().updateMyRoomAddress(ownSipUri, sipAddress);

        CallAddress chatData = new CallAddress();
        chatData.setType(app.getUserConfig().getMyRoomType());
        chatData.setNumber(handleNationalPrefix(bridgeData.getAddress().getNumber()));
        chatData.setId(bridgeData.getAddress().getId());
        chatData.setAccessCode(bridgeData.getModeratorPin());
        if (!TextUtils.isEmpty(bridgeData.getSecurityPin())) {
            chatData.setPin(bridgeData.getSecurityPin());
        }
        chatData.build();
        com.belrito.android.common.chat.ChatManager.getInstance().setMyRoomAddress(chatData);
        com.belrito.android.common.chat.ChatManager.getInstance().notifyMyRoomChanged();
    }

    /**
     * The number prefers the directory group's number and falls back to its extension. The access
     * code is the value of the first contact named "MyRoom". If no such contact exists, neither
     * the SIP nor the chat address is updated.
     */
    private void setMyRoomUvsData(CallAddress ownSipUri) throws XsiException {
        DirectoryGroup directoryGroup = app.getXsiManager().getDirectorySettings();
        if (directoryGroup == null) {
            throw new NetworkProblemException();
        }
        CallAddress chatData = new CallAddress();
        chatData.setId(directoryGroup.getId());
        chatData.setType(app.getUserConfig().getMyRoomType());
        if (TextUtils.isEmpty(directoryGroup.getNumber())) {
            chatData.setNumber(handleNationalPrefix(directoryGroup.getExtension()));
        } else {
            chatData.setNumber(handleNationalPrefix(directoryGroup.getNumber()));
        }
        for (DirectoryContact directoryContact : directoryGroup.getContacts()) {
            if ("MyRoom".equals(directoryContact.getName())) {
                String myRoomId = directoryContact.getValue();
                chatData.setAccessCode(myRoomId);
                chatData.build();
                app.getSipManager().updateMyRoomAddress(ownSipUri, chatData);
                com.belrito.android.common.chat.ChatManager.getInstance().setMyRoomAddress(chatData);
                com.belrito.android.common.chat.ChatManager.getInstance().notifyMyRoomChanged();
                break;
            }
        }
    }

    /**
     * A missing active bridge clears the room address; any other XSI error shows the user's own
     * SIP address as the room in chat.
     */
    private void handleXsiException(XsiException ex, CallAddress ownSipUri) {
        if (ex instanceof NoActiveMeetMeBridgeException) {
            disableMyRoomConference(ownSipUri);
        } else {
            com.belrito.android.common.chat.ChatManager.getInstance().setMyRoomAddress(ownSipUri);
        }
    }

    /**
     * Clears the chat group link on both the SIP and chat side before clearing the conference
     * address.
     */
    private void disableMyRoom(String chatGroupId, CallAddress ownSipUri) {
        app.getSipManager().setMyRoomChatGroup(chatGroupId, "");
        com.belrito.android.common.chat.ChatManager.getInstance().setMyRoomChatGroupId("");
        disableMyRoomConference(ownSipUri);
    }

    private void disableMyRoomConference(CallAddress ownSipUri) {
        app.getSipManager().updateMyRoomAddress(ownSipUri, new CallAddress());
        com.belrito.android.common.chat.ChatManager.getInstance().setMyRoomAddress(new CallAddress());
    }
    
    /**
     * Runs only when CallSettings reports a server version above 20. A failed fetch is logged and
     * leaves the previously cached value in place, so getConferenceData may still match against
     * older data.
     */
    public void storeOwnConferenceData(){
        if(!CallSettings.getInstance().isBroadWorksVersionAbove20()){
            return;
        }
        XsiClient xsiClient = ClientCommonApplication.getInstance().getXsiManager();
        try {
            this.ownConfereceData = xsiClient.getMeetMeBridges();
        } catch (XsiException e) {
            Logger2.logException(Logger2.getTag(MyRoomDataManager.class), "", e);
        }
        
        if(LicenseManager.getInstance().isUvsEnabled()){
            try {
                this.ownUVSData = xsiClient.getDirectorySettings();
            } catch (XsiException e) {
                Logger2.logException(Logger2.getTag(MyRoomDataManager.class), "", e);
        }
        }
    }

    /**
     * Returns an empty CallAddress when the number is empty or matches none of the cached
     * conferences. The UVS group is checked first against its number and extension, and
     * conferenceId overrides the group id. Otherwise, the first meet-me bridge whose number or
     * extension equals dialedNumber wins; only that case carries the pin.
     */
    public CallAddress getConferenceData( String dialedNumber, String conferenceName, String conferencePin, String conferenceId){
        CallAddress conferenceData = new CallAddress();
        
        if(TextUtils.isEmpty(dialedNumber)){
            return conferenceData;
        }
        
        if(ownUVSData != null && ( StringUtils.isEqual( dialedNumber, ownUVSData.getNumber() ) || StringUtils.isEqual( dialedNumber, ownUVSData.getExtension() ) )){
            conferenceData.setNumber(dialedNumber);
            conferenceData.setType("UVS");
            if(TextUtils.isEmpty(conferenceId)){
                conferenceData.setId(ownUVSData.getId());
            } else {
                conferenceData.setId(conferenceId);
            }
            conferenceData.setAccessCode(conferenceName);
        } else if(ownConfereceData != null && !ownConfereceData.isEmpty()){
            for(MeetMeBridge sipUri : ownConfereceData){
                if(sipUri != null && 
                        ( StringUtils.isEqual( dialedNumber, sipUri.getNumber() ) || StringUtils.isEqual( dialedNumber, sipUri.getExtension() ) )){
                    conferenceData.setNumber(dialedNumber);
                    conferenceData.setType("Meet-me");
                    conferenceData.setAccessCode(conferenceName);
                    if(!TextUtils.isEmpty(conferencePin)){
                        conferenceData.setPin(conferencePin);
                    }
                    break;
                }
            }
        }
        
        return conferenceData;
    }
    
    
    /**
     * Converts a local number to international form using the user profile. For example, with
     * national prefix "0" and country code "49", "030123" becomes "30123" and then "+4930123".
     * Numbers starting with "+", empty input, or a missing profile pass through unchanged. An
     * empty country code only strips the prefix.
     */
    private String handleNationalPrefix( String tel ){
        if( !TextUtils.isEmpty( tel ) && !tel.startsWith( "+" ) ){

            UserProfileData userProfileData = ClientCommonApplication.getInstance().getUserProfile();
            if( userProfileData != null ){
                if( !TextUtils.isEmpty( userProfileData.getNationalPrefix() ) && tel.startsWith( userProfileData.getNationalPrefix() )){
                    tel = tel.substring( userProfileData.getNationalPrefix().length() );
                }
                if( !TextUtils.isEmpty( userProfileData.getCountryCode() ) ){
                    tel = "+" + userProfileData.getCountryCode() + tel;
                }
            }
        }
        return tel;
    }
}
