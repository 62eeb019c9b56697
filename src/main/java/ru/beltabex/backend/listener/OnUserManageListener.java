/*
 * Reports whether applying the chosen Option to another user succeeded or failed.
 */
package ru.beltabex.backend.listener;

import com.commit451.modalbottomsheetdialogfragment.Option;

import ru.beltabex.data.user.OtherUser;

public interface OnUserManageListener {

    public void onUserManageSucess(OtherUser otherUser, Option option);

    public void onUserManageFailed(OtherUser otherUser, Option option);

}
