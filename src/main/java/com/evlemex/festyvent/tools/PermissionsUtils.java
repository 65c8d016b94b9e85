/*
 * Returns the configuration string for one of three permission kinds, taken from whichever event
 * object is sticky on EventBus. Platinum wins over Programme, which wins over SingleEvent. The
 * result is null when none of the three is sticky. It is an empty string for a permission code
 * other than the three constants.
 */
package com.evlemex.festyvent.tools;

import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.programme.Programme;

import org.greenrobot.eventbus.EventBus;

public class PermissionsUtils {

    /**
     * Codes accepted by getPermissionData; each selects which config getter is called.
     */
    public static final int CALENDAR_PERMISSION = 1;
    public static final int TERMS_AND_CONDITION_PERMISSION = 2;
    public static final int CONTACT_PERMISSION = 3;

    public static String getPermissionData(int permission) {
        SingleEvent singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);
        Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
        Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);
        // Returning here guarantees that the final else branches below reach a non-null
        // singleEvent.
        if (singleEvent == null && programme == null && platinum == null) {
            return null;
        }
        // This empty default is returned unchanged for any permission code outside 1 to 3.
        String permissionData = "";
        switch (permission) {
            case CALENDAR_PERMISSION:
                if (platinum != null) {
                    permissionData = platinum.getCalendarPermissionConfig();
                }
                else if (programme != null) {
                    permissionData = programme.getCalendarPermissionConfig();
                }
                else {
                    permissionData = singleEvent.getCalendarPermissionConfig();
                }
                break;
            case TERMS_AND_CONDITION_PERMISSION:
                if (platinum != null) {
                    permissionData = platinum.getTermsAndConditionsConfig();
                }
                else if (programme != null) {
                    permissionData = programme.getTermsAndConditionsConfig();
                }
                else {
                    permissionData = singleEvent.getTermsAndConditionsConfig();
                }
                break;
            case CONTACT_PERMISSION:
                if (platinum != null) {
                    permissionData = platinum.getContactsPermissionConfig();
                }
                else if (programme != null) {
                    permissionData = programme.getContactsPermissionConfig();
                }
                else {
                    permissionData = singleEvent.getContactsPermissionConfig();
                }
                break;
        }
        return permissionData;
    }
}
