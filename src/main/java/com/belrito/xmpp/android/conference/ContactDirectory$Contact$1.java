package com.belrito.xmpp.android.conference;

final class ContactDirectory$Contact$1 implements ContactDirectory.Step {
    final ContactDirectory.Contact contact;

    ContactDirectory$Contact$1(ContactDirectory.Contact contact) {
        this.contact = contact;
    }

    /**
     * The only work here is one access$3200 call on the bound contact.
     */
    @Override
    public final void write() {
        ContactDirectory.Contact.access$3200(this.contact);
    }
}
