/*
 * Shows the user's own room: call, chat and join/leave buttons, a collapsible block of dial-in
 * details, and a list of the other participants with long-press options for each. The room bean
 * arrives through setConference and is cleared through clearConference, or is looked up from
 * ChatManager in onResume while group sharing is on. Button states, guest-link menu items and the
 * participant list all come from that bean and from ChatManager's room address. ChatManager
 * callbacks refresh the dial-in values, and contact and presence callbacks rebuild the list when
 * the JID belongs to the room. setConference, clearConference, updateRoomDetails and
 * reloadParticipants post their view changes with runOnUiThread.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.activity.ActionItem;
import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.activity.ItemListAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.listeners.ChatEventListener;
import com.belrito.android.common.listeners.ContactActionHandler;
import com.belrito.android.common.listeners.ContactActionListener;
import com.belrito.android.common.listeners.PresenceListener;
import com.belrito.android.contacts.ChatListAdapter;
import com.belrito.xmpp.android.conference.GuestQueryExtension;
import com.belrito.android.contacts.RoomMember;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.support.Logger2;
import com.belrito.android.support.ToastHelper;
import com.belrito.android.xsilibrary.address.BridgeData;
import com.belrito.android.xsilibrary.address.CallAddress;
import com.belrito.xmpp.android.extended.Contact;
import com.welmelin.android.common.display.DisplayNames;
import com.welmelin.android.common.display.PresenceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Stack;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.a.b.e;
import org.jivesoftware.a.b.f;

import uk.co.hihi.connect.R;

public class RoomFragment extends Fragment implements ChatEventListener, PresenceListener {

   private static final String TAG = "com.belrito.android.common.fragments.r";

   private ChatManager conferenceManager;
   /**
    * The room currently shown. It is null when no room is set, which hides the guest-link items
    * and makes the join/leave button call joinOrLeaveRoom.
    */
   private GroupChatBean conference;

   private LinearLayout roomActions;
   private LinearLayout dialInInfo;
   private LinearLayout dialInHeader;

   private RelativeLayout dialInContent;
   private ImageView dialInGroupIndicator;
   private TextView callLabel;
   private TextView chatLabel;
   private TextView joinLeaveButton;

   private TextView dialInTitle;
   private TextView dialInNumber;
   private TextView conferenceId;
   private TextView moderatorPin;
   private TextView securityPin;

   private TextView dialInNumberValue;
   private TextView conferenceIdValue;
   private TextView moderatorPinValue;
   private TextView securityPinValue;

   private ListView participantList;
   private TextView emptyText;
   /**
    * Latest sorted participant list, excluding the user; each reload replaces it rather than
    * editing it.
    */
   private ArrayList<RoomMember> participants;
   /**
    * Adapter of the list on screen; it is rebuilt on every reload and set to null when the room is
    * cleared.
    */
   private ChatListAdapter participantAdapter;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // ChatManager supplies the room address, the sharing state and the room bean that every part
      // of this screen depends on.
      conferenceManager = ChatManager.getInstance();
      setHasOptionsMenu(true);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      final View view = inflater.inflate(R.layout.rooms_myroom_fragment, container, false);
      // Undone in onDestroy.
      conferenceManager.addScreenSharingListener(this);

      final ClientCommonApplication app = ClientCommonApplication.getInstance();
      roomActions = (LinearLayout) view.findViewById(R.id.room_actions);

      // Room actions are hidden on tablets.
      if (app.isTablet()) {
         roomActions.setVisibility(View.GONE);
      }

      callLabel = (TextView) view.findViewById(R.id.callLabel);
      callLabel.setText(R.string.call_room);
      callLabel.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            // No null check is needed here: the button is enabled only when
            // updateCallAndChatButtons found an address with a non-empty URI.
            final CallAddress callAddress = conferenceManager.getMyRoomAddress();
            String number = callAddress.toUri();

            final boolean isVideoPossible = ClientCommonApplication.getInstance().getUserConfig().isCallsEnabled()
                  && !ClientCommonApplication.getInstance().getCallController().isUvsAudioEnabled();
            // video is enabled and no uvs audio is active
            final boolean isCallControlVideoRequested = !ClientCommonApplication.getInstance().getCallController().isUvsAudioEnabled()
                  && ClientCommonApplication.getInstance().getCallController().isVideoEnabled();
            // uvs audio and uvs video are both enabled
            final boolean isUvsVideoRequested = ClientCommonApplication.getInstance().getCallController().isUvsAudioEnabled()
                  && ClientCommonApplication.getInstance().getCallController().isUvsVideoEnabled();

            // Example: with calls enabled, UVS audio off and video enabled, isVideoPossible and
            // isCallControlVideoRequested are both true, so makeAudioOrVideoCall is used. With
            // video disabled, both request flags are false and a voice call is placed.
            boolean videoCallEnabled = isCallControlVideoRequested || isUvsVideoRequested;
            final CallHelper callHelper = new CallHelper(getActivity());
            if (videoCallEnabled && isVideoPossible) {
               callHelper.makeAudioOrVideoCall(number, callAddress);
            } else {
               callHelper.makeVoiceCall(number, callAddress);
            }
         }
      });

      chatLabel = (TextView) view.findViewById(R.id.chatLabel);
      chatLabel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            final ClientCommonApplication app = ClientCommonApplication.getInstance();
            // The bean is looked up by the room's chat group id on each click instead of being
            // taken from conference. The click does nothing unless chat is available, the SIP
            // profile is active and the bean has a chat whose b() returns true.
            final GroupChatBean bean = (GroupChatBean) conferenceManager.findChatByXmppUri2(conferenceManager.getMyRoomChatGroupId());
            if (!ClientCommonApplication.hasFunctionChat2() || !app.isSipProfileActive()
                  || bean == null || bean.getRoom().getChat() == null || !bean.getRoom().getChat().b()) {
               return;
            }
            final Activity activity = getActivity();
            if (activity instanceof ContactActionListener) {
               ((ContactActionListener) activity).showGroupChat(bean);
            }
         }
      });

      joinLeaveButton = (TextView) view.findViewById(R.id.roomLabel);
      joinLeaveButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Without a conference whose chat exists and returns true from b(), the SIP manager is
            // asked to join or leave. Otherwise the group chat is opened, provided the activity is
            // alive and is a ContactActionListener.
            if (conference == null || conference.getRoom().getChat() == null || !conference.getRoom().getChat().b()) {
               app.getSipManager().joinOrLeaveRoom();
               return;
            }

            final GroupChatBean bean = conference;
            if (bean != null && bean.getRoom().getChat().b()) {
               final Activity activity = getActivity();
               if (isActivityActive()) {
                  if (activity instanceof ContactActionListener) {
                     ((ContactActionListener) activity).openGroupChat(conference);
                  }
               }
            }
         }
      });

      // Only callLabel, chatLabel and joinLeaveButton are read, and all three are found above, so
      // this can run before the dial-in views are looked up.
      updateCallAndChatButtons();

      dialInTitle = (TextView) view.findViewById(R.id.dial_in_title);
      dialInNumber = (TextView) view.findViewById(R.id.dial_in_number);
      conferenceId = (TextView) view.findViewById(R.id.conference_id);
      moderatorPin = (TextView) view.findViewById(R.id.moderator_pin);
      securityPin = (TextView) view.findViewById(R.id.security_pin);

      dialInHeader = (LinearLayout) view.findViewById(R.id.dial_in_header);
      dialInInfo = (LinearLayout) view.findViewById(R.id.dial_in_info);
      dialInInfo.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // isShown is false when the content or any ancestor is hidden, so a click then shows
            // it, and otherwise hides it. updateDialInSection then matches the arrow and the
            // TalkBack text.
            dialInContent.setVisibility((dialInContent.isShown()) ? View.GONE : View.VISIBLE);
            updateDialInSection();
         }
      });
      dialInGroupIndicator = (ImageView) view.findViewById(R.id.dial_in_group_indicator);
      dialInContent = (RelativeLayout) view.findViewById(R.id.dial_in_content);

      // Tablets start with the details collapsed; elsewhere the layout's own visibility is kept.
      if (app.isTablet()) {
         dialInContent.setVisibility(View.GONE);
         dialInGroupIndicator.setImageResource(R.drawable.group_indicator_arrow);
      }
      // The header, title, content and indicator it reads are all assigned by this point.
      updateDialInSection();

      dialInNumberValue = (TextView) view.findViewById(R.id.dial_in_number_value);
      conferenceIdValue = (TextView) view.findViewById(R.id.conference_id_value);
      moderatorPinValue = (TextView) view.findViewById(R.id.moderator_pin_value);
      securityPinValue = (TextView) view.findViewById(R.id.security_pin_value);

      View emptyView = view.findViewById(R.id.participantEmptyView);
      participantList = (ListView) view.findViewById(R.id.participantList);
      // With no adapter or an empty one, the list shows participantEmptyView instead.
      participantList.setEmptyView(emptyView);
      emptyText = (TextView) view.findViewById(R.id.emptyText);

      return view;
   }

   /**
    * Update drop down indicator and depending on the content visibility, set content description to be read by TalkBack
    */
   private void updateDialInSection() {
      // Reads the content's own visibility flag, so it reflects the state the toggle has just set.
      if (dialInContent.getVisibility() == View.VISIBLE) {
         dialInGroupIndicator.setImageResource(R.drawable.group_indicator_arrow_expanded);
         dialInHeader.setContentDescription(dialInTitle.getText() + "\n" + getString(R.string.accessibility_expanded) + "\n");
      } else {
         dialInGroupIndicator.setImageResource(R.drawable.group_indicator_arrow);
         dialInHeader.setContentDescription(dialInTitle.getText() + "\n" + getString(R.string.accessibility_collapsed) + "\n");
      }
   }

   public void onPrepareOptionsMenu(Menu menu) {
      // The items are shown only with the guest-link feature enabled and a conference whose chat
      // exists and returns true from b(), so conference is non-null when onOptionsItemSelected
      // handles them.
      boolean visible = ClientCommonApplication.getInstance().getUserConfig().isGuestLinkEnabled() && conference != null && conference.getRoom().getChat() != null && conference.getRoom().getChat().b();

      MenuItem copyGuestLink = menu.findItem(R.id.copy_guest_link);
      if (copyGuestLink != null) {
         copyGuestLink.setVisible(visible);
      }
      MenuItem resetGuestLink = menu.findItem(R.id.reset_guest_link);
      if (resetGuestLink != null) {
         resetGuestLink.setVisible(visible);
      }

      super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == R.id.copy_guest_link) {
         ClientCommonApplication.getInstance().getSipManager().copyGuestLink(conference.getSessionId());
         return true;
      } else if (item.getItemId() == R.id.reset_guest_link) {
         ClientCommonApplication.getInstance().getSipManager().resetGuestLink(conference.getSessionId());
         ToastHelper.showMessage(getActivity(), getString(R.string.guest_link_reset));
         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public void onResume() {
      super.onResume();

      // Dial-in values are refreshed on every resume, whether or not a room is set.
      updateRoomDetails();

      // Pick up the current room if one is active and none is set yet.
      if (conferenceManager.isGroupSharing() && conference == null) {
         conference = (GroupChatBean) conferenceManager.findChatByXmppUri2(conferenceManager.getMyRoomChatGroupId());
      }

      // With sharing off, clearConference drops the stale bean; with it on, the buttons and
      // participants are refreshed.
      if (conference != null) {
         if (conferenceManager.isGroupSharing()) {
            updateCallAndChatButtons();
            reloadParticipants();
         } else {
            clearConference();
         }
      }
   }

   @Override
   public void onDestroy() {
      conferenceManager.removeScreenSharingListener(this);
      // Removes the contact listener added by setConference, in case clearConference never ran.
      ClientCommonApplication.getInstance().getRingManager().removeContactChangedListener(this);
      super.onDestroy();
   }

   private void updateRoomDetails() {
      // dialInInfo is null until onCreateView runs, so a room-state callback that arrives earlier
      // changes nothing.
      if (dialInInfo != null) {

         final CallAddress callAddress = conferenceManager.getMyRoomAddress();
         if (callAddress == null) {
            return;
         }
         String number = callAddress.getNumber();

         // runOnUiThread runs the block at once on the UI thread and posts it from any other
         // thread.
         if (isActivityActive()) {
            getActivity().runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  if (dialInNumberValue != null) {
                     dialInNumberValue.setText(number);
                  }
                  if (conferenceIdValue != null) {

                     // For UVS addresses the conference id comes from the address itself; for
                     // other types it comes from the room bridge data, and the field is left
                     // unchanged when there is none.
                     if (!"UVS".equalsIgnoreCase(callAddress.getType())) {
                        BridgeData data = ClientCommonApplication.getInstance().getMyRoomDataManager().getMyRoomBridgeData();
                        if ((data != null)) {
                           conferenceIdValue.setText(data.getConferenceId());
                        }
                     } else {
                        conferenceIdValue.setText(callAddress.getConferenceId());
                     }
                  }
                  // UVS rooms hide both pin rows. Other rooms show them, with the moderator pin
                  // taken from the address's conference id and the security pin from getPin.
                  if ("UVS".equalsIgnoreCase(callAddress.getType())) {
                     if (moderatorPin != null) {
                        moderatorPin.setVisibility(View.GONE);
                     }
                     if (moderatorPinValue != null) {
                        moderatorPinValue.setVisibility(View.GONE);
                     }
                     if (securityPin != null) {
                        securityPin.setVisibility(View.GONE);
                     }
                     if (securityPinValue != null) {
                        securityPinValue.setVisibility(View.GONE);
                     }
                  } else {
                     if (moderatorPin != null) {
                        moderatorPin.setVisibility(View.VISIBLE);
                     }
                     if (moderatorPinValue != null) {
                        moderatorPinValue.setVisibility(View.VISIBLE);
                        moderatorPinValue.setText(callAddress.getConferenceId());
                     }
                     if (securityPin != null) {
                        securityPin.setVisibility(View.VISIBLE);
                     }
                     if (securityPinValue != null) {
                        securityPinValue.setVisibility(View.VISIBLE);
                        securityPinValue.setText(callAddress.getPin());
                     }
                  }
               }
            });
         }
      }
   }

   private boolean isActivityActive() {
      // Guards every runOnUiThread call and menu invalidation here: true only while an activity is
      // attached and not finishing.
      return getActivity() != null && !getActivity().isFinishing();
   }

   public final void setConference(final GroupChatBean bean) {

      // Stored before anything else so that reloadParticipants below reads the new bean.
      conference = bean;

      final Activity activity = getActivity();
      if (isActivityActive() && !isDetached()) {
         activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               updateCallAndChatButtons();
            }
         });
      }

      reloadParticipants();

      // Force menu update when the room joins so that the guest link menu is displayed correctly
      if (isActivityActive()) {
         getActivity().supportInvalidateOptionsMenu();
      }

      ClientCommonApplication.getInstance().getRingManager().removeContactChangedListener(this);
      ClientCommonApplication.getInstance().getRingManager().addContactChangedListener(this);
   }

   public final void clearConference() {
      if (isDetached()) {
         return;
      }

      // While group sharing is still on, the bean is kept and only the list is refreshed, so a
      // clear request during an active room does not empty the screen.
      if (ChatManager.getInstance().isGroupSharing()) {
         reloadParticipants();
         return;
      }
      conference = null;

      final FragmentActivity activity = getActivity();
      if (isActivityActive()) {
         activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               updateCallAndChatButtons();
               // Dropping the adapter empties the list, which then shows the empty view set in
               // onCreateView.
               participantList.setAdapter(null);
               participantAdapter = null;
            }
         });

         // Force menu update when the room leaves so that the guest link menu is displayed correctly
         activity.supportInvalidateOptionsMenu();
      }
      // The listener is removed whether or not the activity is active.
      ClientCommonApplication.getInstance().getRingManager().removeContactChangedListener(this);
   }

   protected final void updateCallAndChatButtons() {
      final boolean groupChatEnabled = conferenceManager.isGroupSharing();
      final CallAddress xsiCache = conferenceManager.getMyRoomAddress();
      final String roomUri = (xsiCache != null) ? xsiCache.toUri() : null;
      // Example: sharing is on but there is no room address, so the URI is null and activeCall is
      // false. The call button is then disabled and gray, chat stays enabled, and the join/leave
      // button reads leave.
      final boolean activeCall = groupChatEnabled && !TextUtils.isEmpty(roomUri);

      callLabel.setEnabled(activeCall);
      callLabel.setCompoundDrawablesWithIntrinsicBounds(null, PresenceUtils.getPresenceDrawable(R.drawable.myroom_call, getButtonTint(activeCall)), null, null);

      chatLabel.setEnabled(groupChatEnabled);
      chatLabel.setCompoundDrawablesWithIntrinsicBounds(null, PresenceUtils.tintDrawable(R.drawable.contactcard_chat, getButtonTint(groupChatEnabled)), null, null);
      chatLabel.setText(R.string.chat);

      // The join/leave icon is always tinted PrimaryButton; only the icon and the text follow
      // groupChatEnabled.
      final int icon = (groupChatEnabled) ? R.drawable.myroom_leave : R.drawable.myroom_join;
      joinLeaveButton.setCompoundDrawablesWithIntrinsicBounds(null, PresenceUtils.tintDrawable(icon, R.color.PrimaryButton), null, null);
      final int label = (groupChatEnabled) ? R.string.leave_room : R.string.join_room;
      joinLeaveButton.setText(label);
   }

   private synchronized void sortParticipants() {
      DisplayNames.sortParticipants(participants);
   }

   private void reloadParticipants() {
      // Read once into a local, so the whole reload and the dismiss action below work on one bean
      // even if conference changes meanwhile.
      final GroupChatBean bean = conference;
      if (bean == null) {
         return;
      }

      final String userUri = ClientCommonApplication.getInstance().getUserConfig().getUserJid();

      // Use the room's occupants, falling back to the bean's own list when there are none.
      e chat = bean.getRoom().getChat();
      Collection<f> occupants = null;
      // If getChat() returns null or f() throws, the exception is caught here and occupants stays
      // null, which selects the fallback below.
      try {
         occupants = chat.f();
      } catch (Exception exception) {
      }
      // Built fresh on each call; the user's own JID is skipped in both branches below.
      final ArrayList<RoomMember> members = new ArrayList<RoomMember>();

      if (occupants == null || occupants.isEmpty()) {
         final Collection<String> roster = bean.getOccupants();
         for (String participant : roster) {
            if (participant.equals(userUri)) {
               continue; // skip self
            }
            DisplayNames.addParticipant(bean, members, participant);
         }
      } else {
         for (f occupant : occupants) {
            if (occupant.a().equals(userUri)) {
               continue; // skip self
            }
            DisplayNames.addParticipant(bean, members, occupant.a());
         }
      }

      // Sorted before it is published in participants and handed to the adapter. The adapter is
      // built on this same list, so a dismissal below edits the list it shows.
      DisplayNames.sortParticipants(members);
      participants = members;

      // The list and participants are built even with no activity attached; only the view update
      // is skipped.
      if (isActivityActive() && !isDetached()) {
         final Activity activity = getActivity();
         activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               participantAdapter = new ChatListAdapter(activity, members);
               // The SIP manager's current invitations are added to a fresh Stack for the adapter
               // on each reload.
               Stack<GuestQueryExtension> invitations = new Stack<GuestQueryExtension>();
               invitations.addAll(ClientCommonApplication.getInstance().getSipManager().getInvitations());
               participantAdapter.setInvitations(invitations);
               participantList.setAdapter(participantAdapter);
               participantList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                  @Override
                  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                     Object item = participantAdapter.getItem(position);
                     if (!(item instanceof RoomMember)) {
                        return false;
                     }

                     final String jid = ((RoomMember) item).getJid();

                     final int ACTION_DISMISS_OCCUPANT = 0;
                     final int ACTION_VIEW_PROFILE = 1;

                     final ArrayList<ActionItem> actions = new ArrayList<ActionItem>();
                     // menuActions maps a row's position to its action code: for a guest JID it
                     // holds only [0], otherwise [0, 1], so the dialog rows and the codes stay in
                     // step.
                     final ArrayList<Integer> menuActions = new ArrayList<Integer>();

                     actions.add(new ActionItem(getString(R.string.group_chat_participant_dismiss), ACTION_DISMISS_OCCUPANT));
                     menuActions.add(ACTION_DISMISS_OCCUPANT);
                     if (!GroupChatBean.isGuestJid(jid)) {
                        actions.add(new ActionItem(getString(R.string.view_profile), ACTION_VIEW_PROFILE));
                        menuActions.add(ACTION_VIEW_PROFILE);
                     }

                     if (actions.size() <= 0) {
                        return false;
                     }

                     ActionItem[] actionItems = new ActionItem[actions.size()];
                     for (int i = 0; i < actionItems.length; i++) {
                        actionItems[i] = actions.get(i);
                     }

                     ItemListAdapter adapter = new ItemListAdapter(activity, actions);
                     ListView list = new ListView(activity);
                     list.setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
                     list.setDividerHeight(1);
                     list.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.ContentBackground));
                     list.setAdapter(adapter);

                     final CustomDialog.DialogBuilder dialogBuilder = new CustomDialog.DialogBuilder(activity);
                     dialogBuilder.setTitle(R.string.group_chat_participant_options)
                           .setNegativeButton(R.string.call_cancel, null)
                           .setCustomView(list)
                           .setCancelable(true)
                           .setCanceledOnTouchOutside();
                     final CustomDialog dialog = dialogBuilder.create();
                     list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View arg1, int actionCode, long arg3) {
                           // The clicked row is mapped through menuActions to the action code that
                           // is compared below.
                           int position = menuActions.get(actionCode);
                           if (position == ACTION_DISMISS_OCCUPANT) {
                              try {
                                 // If this call throws, the member stays in the list and the error
                                 // is only logged. On success the row is removed from members, the
                                 // list the adapter was built on, and the adapter redraws.
                                 bean.getRoom().getChat().b(jid, "kicked");
                                 members.remove(item);
                                 participantAdapter.notifyDataSetChanged();
                              } catch (Exception e) {
                                 Logger2.error(TAG, "", e);
                              }
                           } else if (position == ACTION_VIEW_PROFILE) {
                              // When no stored contact exists for the JID, one is created from it
                              // before being passed to the activity.
                              XmppContact contact = ClientCommonApplication.getInstance().getRingManager().getContact(jid);
                              if (contact == null) {
                                 contact = ClientCommonApplication.getInstance().getRingManager().createContactByJid(jid);
                              }
                              if (activity instanceof ContactActionHandler) {
                                 ((ContactActionHandler) activity).onContactAction(contact);
                              }
                           }
                           // The options dialog closes after either action, a failed dismissal
                           // included.
                           dialog.dismiss();
                        }
                     });
                     dialog.show();
                     return false;
                  }
               });
            }
         });
      }
   }

   @Override
   public final void onContactChanged(XmppContact contact) {
      onParticipantPresenceChanged(contact.getUri());
   }

   @Override
   public final void onPresenceChanged(Contact contact) {
      // Only the first JID is checked; a contact with no JIDs is ignored.
      if (!contact.getJids().isEmpty()) {
         onParticipantPresenceChanged((String) contact.getJids().get(0));
      }
   }

   /**
    * Reloads the whole list only when the JID belongs to the room. It searches the same source
    * reloadParticipants uses: the chat's f() collection, or the bean's occupants when that
    * collection is null, empty or throws.
    */
   private void onParticipantPresenceChanged(String jid) {
      final GroupChatBean bean = conference;
      if (bean == null) {
         return;
      }

      e chat = bean.getRoom().getChat();
      Collection<f> occupants = null;
      try {
         occupants = chat.f();
      } catch (Exception exception) {
      }

      // Look in the room's occupants, or in the bean's own list when there are none.
      if (occupants == null || occupants.isEmpty()) {
         Collection<String> roster = conference.getOccupants();
         for (String participant : roster) {
            if (participant.equals(jid)) {
               reloadParticipants();
               return;
            }
         }
      } else {
         for (f occupant : occupants) {
            if (occupant.a().equals(jid)) {
               reloadParticipants();
               return;
            }
         }
      }
   }

   @Override
   public final void onSessionClosed() {

   }

   @Override
   public final void onRoomStateChanged() {
      // The room may have changed, so the dial-in values are read again from ChatManager's
      // address.
      updateRoomDetails();
   }

   /**
    * Public entry for callers outside the fragment; the reload does nothing while no conference is
    * set.
    */
   public final void reloadParticipantList() {
      reloadParticipants();
   }

   private static int getButtonTint(boolean activeCall) {
      // Enabled buttons use the primary color; disabled ones use gray.
      return activeCall ? R.color.PrimaryButton : R.color.SymbolicGray;
   }

}
