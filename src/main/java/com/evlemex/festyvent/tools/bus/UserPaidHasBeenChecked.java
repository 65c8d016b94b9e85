package com.evlemex.festyvent.tools.bus;

/**
 * Sticky marker: the paid state has been checked.
 */
public class UserPaidHasBeenChecked {
}
