package com.belrito.xmpp.android.conference;

import org.jivesoftware.smack.f.g;

final class ContactDirectory$Contact$5 implements ContactDirectory.Step {
    final ContactDirectory.Contact contact;

    ContactDirectory$Contact$5(ContactDirectory.Contact contact) {
        this.contact = contact;
    }

    @Override
    public final void write() {
        // SIPURI is written first. CONF follows, with its CALL, CHAT and WEBCOLLABURL values given
        // as a nested Step. Each value passes through g.e.
        ContactDirectory.Contact contact = this.contact;
        ContactDirectory.Contact.access$3000(contact, "SIPURI", g.e(this.contact.directory.sipUri));
        ContactDirectory.Contact.access$2900(this.contact, "CONF", new ContactDirectory.Step() {
            @Override
            public final void write() {
                ContactDirectory.Contact.access$3000(ContactDirectory$Contact$5.this.contact, "CALL", g.e(ContactDirectory$Contact$5.this.contact.directory.conferenceCall));
                ContactDirectory.Contact.access$3000(ContactDirectory$Contact$5.this.contact, "CHAT", g.e(ContactDirectory$Contact$5.this.contact.directory.conferenceChat));
                ContactDirectory.Contact.access$3000(ContactDirectory$Contact$5.this.contact, "WEBCOLLABURL", g.e(ContactDirectory$Contact$5.this.contact.directory.webCollabUrl));
            }
        });
    }
}
