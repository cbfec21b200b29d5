/*
 * Turns a fixed layout of position-to-function-code pairs into the button sets for an active call,
 * a video call and the chat view, each split into primary and overflow maps. The constructor
 * builds three lists of allowed codes from the transfer and dialable settings, then applyCodeMap
 * filters the default layout into the enabled, conference and menu source maps. Callers then run
 * updateCallButtons, updateVideoButtons or updateChatButtons with the current call. Each of these
 * copies its source map, drops the codes that the call state rules out, and refills its primary
 * and overflow maps, which the getters hand out as copies. All reads and writes of these maps
 * happen under the instance lock.
 */
package com.belrito.android.common.callfeatures;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.support.Logger2;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Decides which call function buttons are shown for a call, for a video call
 * and for the chat view.
 */
public class CallFunctionManager implements CallFunctionSource {
    private final static String TAG = Logger2.getTag(CallFunctionManager.class);
    /**
     * Built when the class is initialised, so CallController and its configuration must already be
     * usable the first time this class is touched. The transfer and dialable settings read by the
     * constructor then stay fixed for the life of this instance.
     */
    private static CallFunctionManager INSTANCE = new CallFunctionManager();

    // ID to codes map
    private TreeMap<Integer, Integer> codeMap = new TreeMap<Integer, Integer>();

    // Codes available for calls.
    private ArrayList<Integer> baseCodes = new ArrayList<Integer>();
    // Codes available for video calls.
    private ArrayList<Integer> allowedCodes = new ArrayList<Integer>();
    // Menu buttons
    private ArrayList<Integer> menuCodes = new ArrayList<Integer>();

    // Enabled list of Codes.
    private TreeMap<Integer, Integer> enabledCodes = new TreeMap<Integer, Integer>();

    // supported video codes.
    private TreeMap<Integer, Integer> conferenceCodes = new TreeMap<Integer, Integer>();

    // Menu code map
    private TreeMap<Integer, Integer> menuCodeMap = new TreeMap<Integer, Integer>();

    // Active buttons displayed when <=6 buttons
    private TreeMap<Integer, Integer> primaryButtons = new TreeMap<Integer, Integer>();

    // Remaining buttons, overflow
    private TreeMap<Integer, Integer> overflowButtons = new TreeMap<Integer, Integer>();

    // Active buttons displayed when in Video
    private TreeMap<Integer, Integer> videoPrimaryButtons = new TreeMap<Integer, Integer>();

    // Remaining buttons in Video
    private TreeMap<Integer, Integer> videoOverflowButtons = new TreeMap<Integer, Integer>();

    // Active buttons displayed when in Chat
    private TreeMap<Integer, Integer> chatPrimaryButtons = new TreeMap<Integer, Integer>();

    // Remaining buttons in Chat
    private TreeMap<Integer, Integer> chatOverflowButtons = new TreeMap<Integer, Integer>();

    /**
     * Fills the three code lists in a fixed order. That order matters because applyCodeMap keys
     * conferenceCodes and menuCodeMap by list index, so list order becomes button order for video
     * and chat. Code 9 is added only when transfer is enabled, and 10, 11, 8 and 7 only when the
     * account is dialable.
     */
    private CallFunctionManager() {

        Logger2.debug(TAG, "CallFunctionManager()#");

        // Read once here, so the lists below keep these values even if the configuration changes
        // later. The update methods re-check several of these settings on every call.
        boolean transferEnabled = CallController.getInstance().getUCConfiguration().isTransferEnabled();
        boolean dialable = CallController.getInstance().getUCConfiguration().isDialable();

        // Codes a regular call may show: twelve with both settings on, seven (0, 1, 2, 4, 3, 6, 5)
        // with both off.
        baseCodes.add(0);
        baseCodes.add(1);
        baseCodes.add(2);
        baseCodes.add(4);
        baseCodes.add(3);
        baseCodes.add(6);
        baseCodes.add(5);
        if (transferEnabled) {
            baseCodes.add(9);
        }

        if (dialable) {
            baseCodes.add(10);
            baseCodes.add(11);
            baseCodes.add(8);
            baseCodes.add(7);
        }

        // Video-capable codes. Index order 18, 1, 0, 2, 13, ... here is the order in which video
        // buttons are laid out.
        allowedCodes.add(18);
        allowedCodes.add(1);
        allowedCodes.add(0);
        allowedCodes.add(2);
        allowedCodes.add(13);
        allowedCodes.add(6);
        allowedCodes.add(4);
        allowedCodes.add(12);
        allowedCodes.add(5);

        if (dialable) {
            allowedCodes.add(7);
            allowedCodes.add(8);
        }
        if (transferEnabled) {
            allowedCodes.add(9);
        }
        if (dialable) {
            allowedCodes.add(10);
            allowedCodes.add(11);
        }
        for (Object element : codeMap.entrySet()) {
            @SuppressWarnings("rawtypes")
            Map.Entry e = (Map.Entry) element;
            if (allowedCodes.contains(e.getValue())) {
                conferenceCodes.put((Integer) e.getKey(), (Integer) e.getValue());
            }
        }

        // Chat menu codes. As with the video list, each code kept by applyCodeMap is stored under
        // its index here, so this sequence is the chat button order.
        menuCodes.add(1);
        menuCodes.add(0);
        menuCodes.add(2);
        menuCodes.add(3);
        menuCodes.add(12);
        menuCodes.add(4);
        menuCodes.add(6);
        menuCodes.add(5);
        if (transferEnabled) {
            menuCodes.add(9);
        }
        if (dialable) {
            menuCodes.add(10);
            menuCodes.add(11);
            menuCodes.add(8);
            menuCodes.add(7);
        }

        // Passing null makes applyCodeMap fall back to its built-in default layout.
        applyCodeMap(null);

    }

    public static CallFunctionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Installs a position-to-code layout and derives the three source maps from it. A null or
     * empty map is replaced by the default through one recursive call. enabledCodes keeps the
     * layout's own position keys, whereas conferenceCodes and menuCodeMap are keyed by index in
     * allowedCodes and menuCodes. A code therefore reaches those two maps if the layout holds it
     * at any position. Nothing here clears the derived maps, so earlier entries remain.
     */
    private void applyCodeMap(TreeMap<Integer, Integer> map) {
        synchronized (this) {
            if (map == null || map.isEmpty()) {
                // default position -> code layout
                final TreeMap<Integer, Integer> _codeMap = new TreeMap<Integer, Integer>();
                // In this default layout, positions 0, 4, 8 and 14 hold codes 18, 13, 12 and 11.
                // The first three are absent from baseCodes and 11 is skipped below, so none of
                // these four ever enters enabledCodes.
                _codeMap.put(0, 18);
                _codeMap.put(1, 0);
                _codeMap.put(2, 1);
                _codeMap.put(3, 2);
                _codeMap.put(4, 13);
                _codeMap.put(5, 6);
                _codeMap.put(6, 4);
                _codeMap.put(7, 3);
                _codeMap.put(8, 12);
                _codeMap.put(9, 5);
                _codeMap.put(10, 7);
                _codeMap.put(11, 8);
                _codeMap.put(12, 9);
                _codeMap.put(13, 10);
                _codeMap.put(14, 11);

                applyCodeMap(_codeMap);
                return;
            }
            // The given map is stored by reference, not copied.
            codeMap = map;
            for (Object element : codeMap.entrySet()) {
                @SuppressWarnings("rawtypes")
                Map.Entry e = (Map.Entry) element;
                // With the default layout and both settings on, positions 1, 2, 3, 5, 6, 7, 9, 10,
                // 11, 12 and 13 are enabled, giving 11 buttons. Position 14 holds code 11 and is
                // left out by the next check, even though dialable put 11 into baseCodes.
                if ((baseCodes.contains(e.getValue()))) {
                    if (((Integer) e.getValue()).intValue() != 11) {
                        enabledCodes.put((Integer) e.getKey(), (Integer) e.getValue());
                    }
                }
            }

            // With the default layout and both settings on, every allowedCodes entry is present,
            // so conferenceCodes gets keys 0 to 13. With both settings off it gets keys 0 to 8.
            for (int i = 0; i < allowedCodes.size(); i++) {
                if (codeMap.containsValue(allowedCodes.get(i))) {
                    conferenceCodes.put(i, allowedCodes.get(i));
                }
            }

            // With both settings on this gives menu keys 0 to 12, holding codes 1, 0, 2, 3, 12, 4,
            // 6, 5, 9, 10, 11, 8, 7 in that order.
            for (int i = 0; i < menuCodes.size(); i++) {
                if (codeMap.containsValue(menuCodes.get(i))) {
                    menuCodeMap.put(i, menuCodes.get(i));
                }
            }
        }
    }

    /**
     * Like the getters below, returns a new TreeMap built under the lock. Callers can change the
     * result without touching shared state, and never see a map halfway through an update.
     */
    @Override
    public final synchronized TreeMap<Integer, Integer> getEnabledCodes() {

        return new TreeMap<Integer, Integer>(enabledCodes);
    }

    @Override
    public final synchronized TreeMap<Integer, Integer> getActiveButtons() {

        return new TreeMap<Integer, Integer>(primaryButtons);
    }

    public final synchronized TreeMap<Integer, Integer> getOverflowButtons() {

        return new TreeMap<Integer, Integer>(overflowButtons);
    }

    /**
     * Starting set for updateVideoButtons. Its keys are indexes into allowedCodes, not layout
     * positions.
     */
    private synchronized TreeMap<Integer, Integer> getConferenceCodes() {

        return new TreeMap<Integer, Integer>(conferenceCodes);
    }

    public final synchronized TreeMap<Integer, Integer> getVideoPrimaryButtons() {

        return new TreeMap<Integer, Integer>(videoPrimaryButtons);
    }

    public final synchronized TreeMap<Integer, Integer> getVideoOverflowButtons() {

        return new TreeMap<Integer, Integer>(videoOverflowButtons);
    }

    /**
     * Starting set for updateChatButtons. Its keys are indexes into menuCodes.
     */
    private synchronized TreeMap<Integer, Integer> getMenuCodes() {

        return new TreeMap<Integer, Integer>(menuCodeMap);
    }

    public final synchronized TreeMap<Integer, Integer> getChatPrimaryButtons() {

        return new TreeMap<Integer, Integer>(chatPrimaryButtons);
    }

    public final synchronized TreeMap<Integer, Integer> getChatOverflowButtons() {

        return new TreeMap<Integer, Integer>(chatOverflowButtons);
    }

    /**
     * Recomputes primaryButtons and overflowButtons for the call from a copy of enabledCodes. Each
     * entry is tested by its code. An add only re-puts the same entry, so in effect each case
     * keeps or drops it, and codes without a case (0, 1, 2, 4) always stay. A null call returns
     * early and leaves the previous buttons in place. The holding flag comes from the caller, not
     * from the call.
     */
    @SuppressWarnings("rawtypes")
    public final void updateCallButtons(Call call, boolean holding) {
        synchronized (this) {
            TreeMap<Integer, Integer> tmpEnabledCodes = new TreeMap<Integer, Integer>(getEnabledCodes());
            // The loop walks this second copy so it can remove entries from tmpEnabledCodes
            // without changing the map being iterated.
            TreeMap<Integer, Integer> localEnabledCodes = new TreeMap<Integer, Integer>(getEnabledCodes());
            if (call == null) {
                return;
            }
            CallController client = CallController.getInstance();
            // In a conference, codes 9 and 10 are always dropped and 8 always kept. Code 5 shows
            // only when not holding, and code 6 only when holding on a non-FAC call. Code 3
            // follows canAddVideo().
            if (call.isConference()) {

                for (Object element : localEnabledCodes.entrySet()) {
                    boolean add = false;
                    boolean remove = false;
                    Map.Entry m = (Map.Entry) element;

                    switch ((Integer) m.getValue()) {
                        case 3:
                            if (!client.canAddVideo()) {
                                remove = true;
                            } else {
                                add = true;
                            }
                            break;
                        case 5:
                            if (holding) {
                                remove = true;
                            } else {
                                add = true;
                            }
                            break;
                        case 6:
                            if (holding && !call.isFAC()) {
                                add = true;
                            } else {
                                remove = true;
                            }
                            break;
                        case 7:
                            if (!client.getSipCallManager().isReady()) {
                                remove = true;
                            } else {
                                add = true;
                            }
                            break;
                        case 8:
                            add = true;
                            break;
                        case 9:
                        case 10:
                            remove = true;
                            break;
                        case 11:
                            add = true;
                            break;
                    }
                    // using both only to make visuals clear, not essential!
                    if (add) {
                        tmpEnabledCodes.put((Integer) m.getKey(), (Integer) m.getValue());
                    }
                    if (remove) {
                        tmpEnabledCodes.remove((Integer) m.getKey());
                    }
                }
            } else { // single call
                // Read on every update rather than taken from the constructor, so a later
                // transfer-off setting hides code 9 here.
                boolean transferEnabled = client.getUCConfiguration().isTransferEnabled();

                for (Object element : localEnabledCodes.entrySet()) {
                    boolean add = false;
                    boolean remove = false;
                    Map.Entry m = (Map.Entry) element;

                    switch ((Integer) m.getValue()) {
                        case 3:
                            if (client.canAddVideo()) {
                                add = true;
                            } else {
                                remove = true;
                            }
                            break;
                        case 5:
                            if (call.isTransferTalkFirst() || holding) {
                                remove = true;
                            } else {
                                add = true;
                            }
                            break;
                        case 6:
                            if (holding && !call.isFAC()) {
                                add = true;
                            } else {
                                remove = true;
                            }
                            break;
                        case 7:
                            // Code 7 needs a dialable account, a non-FAC call and a SIP call
                            // manager that reports ready, checked in that order.
                            if (!client.getUCConfiguration().isDialable() || call.isFAC()) {
                                remove = true;
                            } else if (!client.getSipCallManager().isReady()) {
                                remove = true;
                            } else {
                                add = true;
                            }

                            break;
                        case 8:
                            remove = true;
                            break;
                        case 9:
                            if (!transferEnabled || client.getSipCallManager().isBusy()) {
                                remove = true;
                            } else {
                                add = true;
                            }
                            break;
                        case 10:
                            // For a single call on hold, this drops code 10; the case above drops
                            // code 5, and code 6 is kept if the call is not FAC.
                            if (call.isTransferTalkFirst() || !client.getUCConfiguration().isDialable() || holding) {
                                remove = true;
                            } else {
                                add = true;
                            }
                            break;
                        case 11:
                            remove = true;
                            break;
                    }
                    // using both only to make visuals clear, not essential!
                    if (add) {
                        tmpEnabledCodes.put((Integer) m.getKey(), (Integer) m.getValue());
                    }
                    if (remove) {
                        tmpEnabledCodes.remove((Integer) m.getKey());
                    }
                }
            }
            // Six or fewer remaining entries all become primary and the overflow stays empty.
            // Otherwise the first six by position key are primary and the rest overflow. Example:
            // keys 1, 2, 3, 5, 6, 7, 9, 12 give primaries at keys 1, 2, 3, 5, 6, 7, with 9 and 12
            // in overflow.
            primaryButtons.clear();
            overflowButtons.clear();
            if (tmpEnabledCodes.size() <= 6) {
                // Installs the working copy itself as the primary map, replacing the map object
                // just cleared.
                primaryButtons = tmpEnabledCodes;
                return;
            }
            for (Object element : tmpEnabledCodes.entrySet()) {
                Map.Entry e = (Map.Entry) element;
                if (primaryButtons.size() < 6) {
                    primaryButtons.put((Integer) e.getKey(), (Integer) e.getValue());
                    continue;
                }
                overflowButtons.put((Integer) e.getKey(), (Integer) e.getValue());
            }
        }


    }

    /**
     * Recomputes the video primary and overflow maps from a copy of conferenceCodes. Filtering
     * runs only when call.isVideo() is true; for a non-video call the whole conference set is
     * split unchanged. isFFUD plays the part that holding plays elsewhere, for codes 5 and 6 and,
     * in one-to-one calls, code 10. A null call returns early without touching the stored maps.
     */
    @SuppressWarnings("rawtypes")
    public final void updateVideoButtons(Call call, boolean isFFUD) {
        synchronized (this) {
            TreeMap<Integer, Integer> tmpVideoPrimaryCodes = new TreeMap<Integer, Integer>(getConferenceCodes());
            TreeMap<Integer, Integer> localVideoPrimaryCodes = new TreeMap<Integer, Integer>(getConferenceCodes());

            if (call == null) {
                return;
            }

            if (call.isVideo()) {
                if (call.isConference()) {
                    for (Object element : localVideoPrimaryCodes.entrySet()) {
                        boolean add = false;
                        boolean remove = false;
                        Map.Entry m = (Map.Entry) element;

                        switch ((Integer) m.getValue()) {
                            // In a video conference, codes 3 and 7 are always dropped. Code 18
                            // stays only when isTabletSpecific() is false and hasFunctionChat() is
                            // true.
                            case 3:
                                remove = true;
                                break;
                            case 18:
                                if (CallController.getInstance().isTabletSpecific()
                                        || !CallController.getInstance().hasFunctionChat()) {
                                    remove = true;
                                } else {
                                    add = true;
                                }
                                break;
                            case 5:
                                if (!isFFUD) {
                                    add = true;
                                } else {
                                    remove = true;
                                }
                                break;
                            case 6:
                                if (isFFUD && !call.isFAC()) {
                                    add = true;
                                } else {
                                    remove = true;
                                }
                                break;
                            case 7:
                                remove = true;
                                break;
                            case 8:
                                add = true;
                                break;
                            case 9:
                            case 10:
                                remove = true;
                                break;
                            case 11:
                                add = true;
                                break;
                        }
                        // using both only to make visuals clear, not essential!
                        if (add) {
                            tmpVideoPrimaryCodes.put((Integer) m.getKey(), (Integer) m.getValue());
                        }
                        if (remove) {
                            tmpVideoPrimaryCodes.remove((Integer) m.getKey());
                        }
                    }
                } else {
                    // Read on each update, so code 9 follows the current transfer setting and the
                    // SIP manager's busy state.
                    boolean transferEnabled = CallController.getInstance().getUCConfiguration().isTransferEnabled();
                    for (Object element : localVideoPrimaryCodes.entrySet()) {
                        boolean add = false;
                        boolean remove = false;
                        Map.Entry m = (Map.Entry) element;

                        switch ((Integer) m.getValue()) {
                            case 18:
                                if (!CallController.getInstance().isTabletSpecific()
                                        && CallController.getInstance().hasFunctionChat()) {
                                    add = true;
                                } else {
                                    remove = true;
                                }
                                break;
                            case 5:
                                if (call.isTransferTalkFirst() || isFFUD) {
                                    remove = true;
                                } else {
                                    add = true;
                                }
                                break;
                            case 6:
                                if (isFFUD && !call.isFAC()) {
                                    add = true;
                                } else {
                                    remove = true;
                                }
                                break;
                            case 7:
                                if (!CallController.getInstance().getUCConfiguration().isDialable() || call.isFAC()) {
                                    remove = true;
                                } else if (!CallController.getInstance().getSipCallManager().isReady()) {
                                    remove = true;
                                } else {
                                    add = true;
                                }
                                break;
                            case 8:
                                remove = true;
                                break;
                            case 9:
                                if (!transferEnabled || CallController.getInstance().getSipCallManager().isBusy()) {
                                    remove = true;
                                } else {
                                    add = true;
                                }
                                break;
                            case 10:
                                // Java gives && precedence over ||, so code 10 is also removed
                                // when UVS audio is on while UVS video is off.
                                if (call.isTransferTalkFirst()
                                        || !CallController.getInstance().getUCConfiguration().isDialable() || isFFUD
                                        || CallController.getInstance().isUvsAudioEnabled()
                                        && !CallController.getInstance().isUvsVideoEnabled()) {
                                    remove = true;
                                } else {
                                    add = true;
                                }
                                break;
                            case 11:
                                remove = true;
                                break;
                            // Code 12 depends on isVideoEnabled() only in one-to-one calls. It has
                            // no case in the conference branch and always stays there.
                            case 12:
                                if (CallController.getInstance().isVideoEnabled()) {
                                    add = true;
                                } else {
                                    remove = true;
                                }
                                break;
                        }
                        // using both only to make visuals clear, not essential!
                        if (add) {
                            tmpVideoPrimaryCodes.put((Integer) m.getKey(), (Integer) m.getValue());
                        }
                        if (remove) {
                            tmpVideoPrimaryCodes.remove((Integer) m.getKey());
                        }
                    }
                }
            }
            videoPrimaryButtons.clear();
            videoOverflowButtons.clear();
            // once code 13 is among the primary buttons, the rest go to the overflow
            for (Object element : tmpVideoPrimaryCodes.entrySet()) {
                Map.Entry e = (Map.Entry) element;
                // Codes 1, 0, 2 and 13 have no case in either branch, so with the default layout
                // they always remain, and 13 is the fourth or fifth primary. If code 18 survives,
                // the primaries are 18, 1, 0, 2, 13 at keys 0 to 4. If 18 was removed, 13 is
                // fourth and the overflow starts one entry earlier.
                if (videoPrimaryButtons.containsValue(13)) {
                    videoOverflowButtons.put((Integer) e.getKey(), (Integer) e.getValue());
                    continue;
                }
                if (videoPrimaryButtons.size() < 5) {
                    videoPrimaryButtons.put((Integer) e.getKey(), (Integer) e.getValue());

                }
            }
        }


    }

    /**
     * Recomputes the chat primary and overflow maps from a copy of menuCodeMap, using the same
     * keep-or-drop pattern as updateCallButtons. Unlike the video rules, codes 3 and 12 depend on
     * whether the call itself is video. Code 12 stays only for a video call with video enabled;
     * code 3 stays only for a non-video call. A null call returns early.
     */
    @SuppressWarnings("rawtypes")
    public final void updateChatButtons(Call call, boolean holding) {
        synchronized (this) {
            TreeMap<Integer, Integer> tmpChatCodes = new TreeMap<Integer, Integer>(getMenuCodes());
            TreeMap<Integer, Integer> localChatCodes = new TreeMap<Integer, Integer>(getMenuCodes());
            if (call == null) {
                return;
            }
            CallController client = CallController.getInstance();

            if (call.isConference()) {

                for (Object element : localChatCodes.entrySet()) {
                    boolean add = false;
                    boolean remove = false;
                    Map.Entry m = (Map.Entry) element;

                    switch ((Integer) m.getValue()) {
                        // In a conference, code 3 additionally needs video to be enabled. Codes 7,
                        // 9 and 10 are always dropped, and 8 is always kept.
                        case 3:
                            if (!client.isVideoEnabled() || call.isVideo()) {
                                remove = true;
                            } else {
                                add = true;
                            }
                            break;
                        case 5:
                            if (holding) {
                                remove = true;
                            } else {
                                add = true;
                            }
                            break;
                        case 6:
                            if (holding && !call.isFAC()) {
                                add = true;
                            } else {
                                remove = true;
                            }
                            break;
                        case 7:
                            remove = true;
                            break;
                        case 8:
                            add = true;
                            break;
                        case 9:
                        case 10:
                            remove = true;
                            break;
                        case 11:
                            add = true;
                            break;
                        case 12:
                            if (client.isVideoEnabled() && call.isVideo()) {
                                add = true;
                            } else {
                                remove = true;
                            }
                            break;
                    }
                    // using both only to make visuals clear, not essential!
                    if (add) {
                        tmpChatCodes.put((Integer) m.getKey(), (Integer) m.getValue());
                    }
                    if (remove) {
                        tmpChatCodes.remove((Integer) m.getKey());
                    }
                }
            } else { // single call
                boolean transferEnabled = client.getUCConfiguration().isTransferEnabled();
                for (Object element : localChatCodes.entrySet()) {
                    boolean add = false;
                    boolean remove = false;
                    Map.Entry m = (Map.Entry) element;

                    switch ((Integer) m.getValue()) {
                        case 3:
                            // The room number is fetched before the test. Because ||
                            // short-circuits, the dialed-number comparison below runs only for
                            // outgoing calls.
                            String roomNumber = client.getMyRoomInfoData().getRoomNumber();
                            // Only for audio calls with video enabled, and not for an outgoing call
                            // to our own room number unless UVS video is enabled
                            if (client.isVideoEnabled() && !call.isVideo()
                                    && (!call.isOutgoing() || !call.getOriginalDialedNumber().equals(roomNumber)
                                    || client.isUvsVideoEnabled())) {
                                add = true;
                            } else {
                                remove = true;
                            }
                            break;
                        case 5:
                            if (call.isTransferTalkFirst() || holding) {
                                remove = true;
                            } else {
                                add = true;
                            }
                            break;
                        case 6:
                            if (holding && !call.isFAC()) {
                                add = true;
                            } else {
                                remove = true;
                            }
                            break;
                        case 7:
                            if (!client.getUCConfiguration().isDialable() || call.isFAC()) {
                                remove = true;
                            } else if (!client.getSipCallManager().isReady()) {
                                remove = true;
                            } else {
                                add = true;
                            }
                            break;
                        case 8:
                            remove = true;
                            break;
                        case 9:
                            if (!transferEnabled || client.getSipCallManager().isBusy()) {
                                remove = true;
                            } else {
                                add = true;
                            }
                            break;
                        case 10:
                            // As in the video rules, && binds before ||, so UVS audio on with UVS
                            // video off also removes code 10.
                            if (call.isTransferTalkFirst() || !client.getUCConfiguration().isDialable() || holding
                                    || client.isUvsAudioEnabled() && !client.isUvsVideoEnabled()) {
                                remove = true;
                            } else {
                                add = true;
                            }
                            break;
                        case 11:
                            remove = true;
                            break;
                        case 12:
                            if (client.isVideoEnabled() && call.isVideo()) {
                                add = true;
                            } else {
                                remove = true;
                            }
                            break;
                    }
                    // using both only to make visuals clear, not essential!
                    if (add) {
                        tmpChatCodes.put((Integer) m.getKey(), (Integer) m.getValue());
                    }
                    if (remove) {
                        tmpChatCodes.remove((Integer) m.getKey());
                    }
                }
            }
            // The first four entries by key become primary and every later one goes to overflow.
            // Example with both settings on, in a single audio call: if code 3 stays, the
            // primaries are 1, 0, 2, 3. If 3 is dropped, code 4 (key 5) takes fourth place, since
            // 12 is removed for audio.
            chatPrimaryButtons.clear();
            chatOverflowButtons.clear();

            for (Object element : tmpChatCodes.entrySet()) {
                Map.Entry e = (Map.Entry) element;
                if (chatPrimaryButtons.size() < 4) {
                    chatPrimaryButtons.put((Integer) e.getKey(), (Integer) e.getValue());
                    continue;
                }
                chatOverflowButtons.put((Integer) e.getKey(), (Integer) e.getValue());
            }
        }

    }

}
