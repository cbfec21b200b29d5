package com.belrito.android.common.calls.controller;

/**
 * One row of the conference participant list: the shown name and the number.
 */
public class ParticipantData {

    private final String label;
    private final String number;

    public ParticipantData(String label, String number) {
        this.label = label;
        this.number = number;
    }

    public String getLabel() {
        return label;
    }

    public String getNumber() {
        return number;
    }
}
