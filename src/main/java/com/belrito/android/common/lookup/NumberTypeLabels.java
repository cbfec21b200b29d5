/*
 * Maps a Reference's kind number to the string resource id of its phone number type label,
 * returning 0 for any kind it does not list.
 */
package com.belrito.android.common.lookup;

import com.belrito.android.xsilibrary.contact.Reference;

import uk.co.hihi.connect.R;

public final class NumberTypeLabels {

    /**
     * Cases 1 to 20 follow the numbering of the ContactsContract Phone TYPE constants, from
     * TYPE_HOME as 1 to TYPE_MMS as 20.
     */
    public static int numberTypeLabel(Reference reference) {
        switch (reference.getKind()) {
            case 1:
                return R.string.number_type_home;
            case 2:
                return R.string.number_type_mobile;
            case 3:
                return R.string.number_type_work;
            case 4:
                return R.string.number_type_fax_work;
            case 5:
                return R.string.number_type_fax_home;
            case 6:
                return R.string.number_type_pager;
            case 7:
                return R.string.number_type_other;
            case 8:
                return R.string.number_type_callback;
            case 9:
                return R.string.number_type_car;
            case 10:
                return R.string.number_type_company_main;
            case 11:
                return R.string.number_type_isdn;
            case 12:
                return R.string.number_type_main;
            case 13:
                return R.string.number_type_other_fax;
            case 14:
                return R.string.number_type_radio;
            case 15:
                return R.string.number_type_telex;
            case 16:
                return R.string.number_type_tty_tdd;
            case 17:
                return R.string.number_type_work_mobile;
            case 18:
                return R.string.number_type_work_pager;
            case 19:
                return R.string.number_type_assistant;
            case 20:
                return R.string.number_type_mms;
        }
        // Reached for kind 0, which Phone uses for TYPE_CUSTOM, and for any negative or larger
        // value; 0 is never a valid resource id, so callers must check for it before loading a
        // string.
        return 0;
    }
}
