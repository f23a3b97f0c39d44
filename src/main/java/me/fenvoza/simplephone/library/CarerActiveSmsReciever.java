/*
 * Checks incoming SMS for an "active" or "inactive" command and sets the active flag of the
 * matching stored carers. parseTextMessages must run before execute, because execute reads the
 * sender and body that parsing leaves in the fields.
 */
package me.fenvoza.simplephone.library;

import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.SmsAbstractReceiver;
import me.fenvoza.simplephone.generic.SimpleUtil;

public class CarerActiveSmsReciever extends SmsAbstractReceiver {

    private String phoneMsg;
    private String phoneNum;

    @Override
    public boolean parseTextMessages(SmsMessage[] msgs) {
        boolean messageIsForUs = false;
        for (int i = 0; i < msgs.length; i++) {

            phoneNum = msgs[i].getDisplayOriginatingAddress();
            phoneMsg = msgs[i].getMessageBody();

            // The first matching message wins. If none matches, the fields keep the last message's
            // values and false is returned.
            if (phoneMsg != null && (phoneMsg.toLowerCase(Locale.getDefault()).equals("active") || phoneMsg.toLowerCase(Locale.getDefault()).equals("inactive"))) {
                phoneMsg = phoneMsg.toLowerCase(Locale.getDefault());
                messageIsForUs = true;
                break;
            }
        }

        return messageIsForUs;
    }

    @Override
    public void execute() {

        ArrayList<Contact> contactList = SimpleUtil.getContactList(getOnReceiveContext(), true, false);
        for (Contact c : contactList) {

            // Every contact whose number matches is updated in memory, but only carers are saved.
            if (PhoneNumberUtils.compare(c.getNumber(), phoneNum)) {

                if (phoneMsg.equals("active")) {
                    c.setActive(true);
                } else if (phoneMsg.equals("inactive")) {
                    c.setActive(false);
                }

                //save
                if (c.isCarer())
                    SimpleUtil.saveContact(getOnReceiveContext(), c);
            }
        }
    }
}
