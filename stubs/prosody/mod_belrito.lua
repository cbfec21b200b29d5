-- Prosody module for the vendor XMPP extensions the app uses that Prosody doesn't know:
--  * urn:xmpp:belrito:cpr - custom presence rules: a set stores the user's rules (the data form inside
--    <cpr/>) and, like a get, is answered with what is stored; the feature is advertised so the app turns the screen on.
--  * urn:xmpp:belrito:guestclient:query - a guest's request to join a room, sent to the room owner's
--    bare JID: it is handed on to the owner's online resources, and the owner's answer back to the guest.
--  * on a MUC component: the two room settings the app's own room (My Room) sets in the room
--    configuration form, muc#maxhistoryfetch (the history messages a room returns) and
--    muc#roomconfig_anonymity ("nonanonymous": occupants see each other's real JIDs); and the room's
--    guest link with its guest number (muc#roominfo_guestlink, muc#roominfo_guestnumber in the room's
--    service discovery answer), made new when the owner resets them (<x xmlns='urn:xmpp:belrito:guestclient:reset'/>
--    in a muc#owner query).
local st = require "util.stanza";
local jid_split = require "util.jid".split;

if module:get_host_type() == "component" then
	module:hook("muc-config-form", function(event)
		local room = event.room;
		table.insert(event.form, {
			name = "muc#maxhistoryfetch";
			type = "text-single";
			label = "Maximum number of history messages returned by room";
			value = tostring(room:get_historylength());
		});
		table.insert(event.form, {
			name = "muc#roomconfig_anonymity";
			type = "list-single";
			label = "Room anonymity";
			options = {
				{ value = "nonanonymous", label = "Non-anonymous", default = room:get_whois() == "anyone" };
				{ value = "semianonymous", label = "Semi-anonymous", default = room:get_whois() ~= "anyone" };
			};
		});
	end);
	module:hook("muc-config-submitted/muc#maxhistoryfetch", function(event)
		if event.room:set_historylength(event.value) then
			event.status_codes["104"] = true;
		end
	end);
	module:hook("muc-config-submitted/muc#roomconfig_anonymity", function(event)
		local whois = event.value == "nonanonymous" and "anyone" or "moderators";
		if event.room:set_whois(whois) then
			event.status_codes[whois == "anyone" and "172" or "173"] = true;
		end
	end);

	-- room JID -> { link, number }, made on the first look-up after a start or a reset
	local guest_links = {};
	module:hook("muc-disco#info", function(event)
		local room = event.room;
		local guest = guest_links[room.jid];
		if not guest then
			local node, host = jid_split(room.jid);
			guest = {
				link = "https://" .. host:gsub("^[^.]+%.", "") .. "/guest/" .. node .. "?token=" .. require "util.id".medium();
				number = string.format("%06d", math.random(0, 999999));
			};
			guest_links[room.jid] = guest;
		end
		table.insert(event.form, { name = "muc#roominfo_guestlink"; label = "Guest link" });
		table.insert(event.form, { name = "muc#roominfo_guestnumber"; label = "Guest number" });
		event.formdata["muc#roominfo_guestlink"] = guest.link;
		event.formdata["muc#roominfo_guestnumber"] = guest.number;
	end);
	module:hook("iq-set/bare/http://jabber.org/protocol/muc#owner:query", function(event)
		local origin, stanza = event.origin, event.stanza;
		if not stanza.tags[1]:get_child("x", "urn:xmpp:belrito:guestclient:reset") then
			return;
		end
		local room = module:depends("muc").get_room_from_jid(require "util.jid".bare(stanza.attr.to));
		if not room or room:get_affiliation(stanza.attr.from) ~= "owner" then
			origin.send(st.error_reply(stanza, "auth", "forbidden"));
			return true;
		end
		guest_links[room.jid] = nil;
		origin.send(st.reply(stanza));
		return true;
	end, 1);
	return;
end

local cpr_xmlns = "urn:xmpp:belrito:cpr";
local guest_xmlns = "urn:xmpp:belrito:guestclient:query";
local store = module:open_store("belrito_cpr");

module:add_feature(cpr_xmlns);

local function handle_cpr(event)
	local origin, stanza = event.origin, event.stanza;
	local username = origin.username;
	local cpr = stanza.tags[1];
	if stanza.attr.type == "set" then
		local form = cpr:get_child("x", "jabber:x:data");
		local ok, err = store:set(username, { form = form and st.preserialize(form) or nil });
		if not ok then
			origin.send(st.error_reply(stanza, "wait", "internal-server-error", err));
			return true;
		end
	end
	-- a get, and a set once stored, are answered with the rules now stored (the app's rules
	-- screen waits for them after saving)
	do
		local saved = store:get(username);
		local reply = st.reply(stanza):tag("cpr", { xmlns = cpr_xmlns });
		if saved and saved.form then
			reply:add_child(st.deserialize(saved.form));
		end
		origin.send(reply);
	end
	return true;
end

module:hook("iq/self/" .. cpr_xmlns .. ":cpr", handle_cpr);
module:hook("iq/host/" .. cpr_xmlns .. ":cpr", handle_cpr);

-- Guest requests wait here for the owner's answer: id -> guest's full JID.
local pending = {};

module:hook("iq/bare/" .. guest_xmlns .. ":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local owner = stanza.attr.to;
	local node, host = jid_split(owner);
	local sessions = prosody.hosts[host] and prosody.hosts[host].sessions[node];
	if stanza.attr.type ~= "set" and stanza.attr.type ~= "get" then
		return;
	end
	if not sessions or not next(sessions.sessions) then
		origin.send(st.error_reply(stanza, "cancel", "service-unavailable"));
		return true;
	end
	pending[stanza.attr.id] = stanza.attr.from;
	for resource, session in pairs(sessions.sessions) do
		local copy = st.clone(stanza);
		copy.attr.to = owner .. "/" .. resource;
		session.send(copy);
	end
	return true;
end);

-- The owner's answer (a result or an error with the same id) goes back to the guest.
local function relay_answer(event)
	local stanza = event.stanza;
	local guest = pending[stanza.attr.id];
	if not guest then
		return;
	end
	pending[stanza.attr.id] = nil;
	local answer = st.clone(stanza);
	answer.attr.to = guest;
	answer.attr.from = event.origin.full_jid and (event.origin.username .. "@" .. event.origin.host) or stanza.attr.from;
	module:send(answer);
	return true;
end

module:hook("pre-iq/full", function(event)
	local stanza = event.stanza;
	if (stanza.attr.type == "result" or stanza.attr.type == "error") and pending[stanza.attr.id]
		and stanza:get_child("query", guest_xmlns) then
		return relay_answer(event);
	end
end, 10);
module:hook("pre-iq/bare", function(event)
	local stanza = event.stanza;
	if (stanza.attr.type == "result" or stanza.attr.type == "error") and pending[stanza.attr.id] then
		return relay_answer(event);
	end
end, 10);
