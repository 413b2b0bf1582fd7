/*
 * Reacts to two broadcasts: an internal "registrationNotification" action that marks the
 * evaluation or license as over, and incoming SMS that may carry a license server reply. On expiry
 * it decodes the key stored under "ktlk" with EnDecode to choose trial or license wording, asks
 * MailSendingService to email the user, blocks the app through commonGlobalVariables and records a
 * "khe" flag. For SMS from one fixed sender, and only once "lastSMSSent" exists, it either passes
 * an "error=" payload to TimeExpiredPopUp or decodes a "para1=" payload into remaining time,
 * suspension state, dates and keys. That payload sets a popup status code, triggers a block or
 * allow call and drives a batch of preference writes, so the key it stores is the one the next
 * expiry notification decodes.
 */
package com.syviNia.license;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;

import com.syviNia.common.MailSendingService;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mainTab.R;

/**
 * Holds no instance state; the default SharedPreferences are the only link between the expiry path
 * and the SMS path.
 */
public class LicenseBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "LicenseBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action string is compared without regard to case, while the SMS action below must
        // match exactly.
        if (intent.getAction().equalsIgnoreCase("registrationNotification")) {
            // When evaluation period/ license has expired.
            commonGlobalVariables.notifyFirst(context);

            // Both start empty; if the decoded key has a license type other than 1 or 2, neither
            // branch fills them and the mail service is still started with an empty subject and
            // body.
            String subject = "";
            String messageBody = "";

            final SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(context);

            // A null here means no key was ever stored, which leads to the trial wording below.
            String licKey = pref.getString("ktlk", null);

            // Falls back to an empty address, which is handed to the mail service unchanged.
            String mailingAddress = pref.getString("user_email", "");

            // The key itself is not written to the log.
            WriteLogToFile.write_general_log("LicenseBroadcastReceiver"
                    + "License Key - " + (licKey != null ? "<redacted>" : null), context);

            if (licKey != null) {
                EnDecode objDecode = new EnDecode();
                // Trimming keeps stray whitespace in the stored key away from the decoder. A
                // return of 0 is the only value treated as success, after which getResult supplies
                // the decoded KeyData.
                final int result = objDecode.tDecode(licKey.trim().toCharArray());

                WriteLogToFile.write_general_log("LicenseBroadcastReceiver"
                        + "result - " + result, context);

                if (result == 0) {
                    KeyData data = objDecode.getResult();

                    // Type 1 selects the evaluation wording and type 2 the license wording; both
                    // close with the same download link and sign-off.
                    if (data.getTypeOfLic() == 1) {
                        subject = context.getResources().getString(R.string.trial_period_expired);
                        messageBody = context.getResources().getString(R.string.dear_user) + "\n\n" +
                                context.getResources().getString(R.string.your_evalution_period_to_use_product_name_t)
                                + "  " + "http://www.vendor.example/dwn/mobile"
                                + "  " + context.getResources().getString(R.string.for_any_help) + "\n\n\n\n"
                                + context.getResources().getString(R.string.thanks) + "\n" + "AppVendor";
                    } else if (data.getTypeOfLic() == 2) {
                        subject = context.getResources().getString(R.string.license_has_expired);
                        messageBody = context.getResources().getString(R.string.dear_user) + "\n\n" +
                                context.getResources().getString(R.string.your_license_to_use_eScan_mobile_security_t) +
                                "  " + "http://www.vendor.example/dwn/mobile" + "  "
                                + context.getResources().getString(R.string.for_any_help) + "\n\n\n\n"
                                + context.getResources().getString(R.string.thanks) + "\n" + "AppVendor";
                    }
                } else {
                    // A key that fails to decode gets the same evaluation wording as a trial.
                    subject = context.getResources().getString(R.string.trial_period_expired);
                    messageBody = context.getResources().getString(R.string.dear_user)
                            + "\n\n" + context.getResources().getString(R.string.your_evalution_period_to_use_product_name_t) + "  "
                            + "http://www.vendor.example/dwn/mobile" + "  " + context.getResources().getString(R.string.for_any_help)
                            + "\n\n\n\n" + context.getResources().getString(R.string.thanks) + "\n" + "AppVendor";
                }
            } else {
                subject = context.getResources().getString(R.string.trial_period_expired);
                messageBody = context.getResources().getString(R.string.dear_user) + "\n\n"
                        + context.getResources().getString(R.string.your_evalution_period_to_use_product_name_t) + "  " +
                        "http://www.vendor.example/dwn/mobile" + "  " + context.getResources().getString(R.string.for_any_help)
                        + "\n\n\n\n" + context.getResources().getString(R.string.thanks) + "\n" + "AppVendor";
            }

            // MailSendingService reads all three extras under these exact keys, so renaming one
            // here needs the same change there.
            Intent mailSendIntent = new Intent(context, MailSendingService.class);
            mailSendIntent.putExtra("subject", subject);
            mailSendIntent.putExtra("message_body",
                    messageBody);
            mailSendIntent.putExtra("mailing_address",
                    mailingAddress);

            // The mail is queued before the block, so the notice is sent even though the app is
            // locked right after.
            context.startService(mailSendIntent);

            // blocking application.
            commonGlobalVariables.BlockApplication(context);

            final SharedPreferences.Editor editor = pref.edit();

            // The flag is stored through EscanEncoder rather than as plain text, so readers of
            // "khe" must decode it before comparing with "true". commit writes synchronously, so
            // the value is saved before onReceive returns.
            editor.putString("khe",
                    EscanEncoder.androidEncode(String.valueOf("true")));
            editor.commit();
        } else if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            // Stays empty when no PDUs arrive, so the sender comparison below simply fails.
            String phone_number = "";
            // ---get the SMS message passed in---
            final Bundle bundle = intent.getExtras();

            SmsMessage[] msgs = null;

            if (bundle != null) {
                // ---retrieve the SMS message received---
                final Object[] pdus = (Object[]) bundle.get("pdus");
                // One SmsMessage is built per PDU; a long SMS arrives as several PDUs in order.
                msgs = new SmsMessage[pdus.length];
                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                }
                if (msgs.length != 0) {
                    // Only the first part's sender is checked, since all parts of one message
                    // share a sender.
                    phone_number = msgs[0].getDisplayOriginatingAddress();
                }
                // Messages from any other sender are left untouched and continue to other
                // receivers.
                if (phone_number.equals("+15550100000")) {
                    final SharedPreferences pref = PreferenceManager
                            .getDefaultSharedPreferences(context);
                    // Replies are handled only after "lastSMSSent" has been stored; only the key's
                    // presence is checked, not its value.
                    if (pref.contains("lastSMSSent")) {
                        String message = "";
                        // Joining the bodies in PDU order rebuilds a multipart reply, so a marker
                        // split across parts is still found.
                        for (final SmsMessage currentMessage : msgs) {
                            message = message
                                    + currentMessage.getDisplayMessageBody();
                        }
                        if (message != null && message.trim().length() != 0) {
                            // "error=" is tested first, so a reply holding both markers is handled
                            // as an error.
                            if (message.contains("error=")) {
                                // On an ordered SMS broadcast this stops lower-priority receivers
                                // from seeing the reply.
                                abortBroadcast();
                                final Intent errorIntent = new Intent(context,
                                        TimeExpiredPopUp.class);
                                errorIntent.putExtra("remaining_status",
                                        -1);
                                // Only the text after the last "error=" is passed on; for "x
                                // error=a error=b" the popup gets "b". A remaining_status of -1
                                // marks this error case for TimeExpiredPopUp.
                                errorIntent.putExtra("error", message
                                        .substring(message.lastIndexOf("error=")
                                                + "error=".length()));
                                // Needed because the activity is started from a receiver context,
                                // not from an activity.
                                errorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(errorIntent);
                            } else if (message.contains("para1=")) {
                                abortBroadcast();
                                // The text after the last "para1=" is decoded with EscanEncoder
                                // and split by RegistrationJava.convertToArray. Fields 0 to 5 are
                                // then read as remaining time, suspension flag, license key,
                                // expiry date, install date and a second key.
                                final String[] strArray = RegistrationJava.convertToArray(EscanEncoder.androidDecode(message.substring(message.lastIndexOf("para1=") + "para1=".length())));
                                long remainingTime = 0L;
                                int suspenStatus = 0;
                                String licenseKey, expiryDate, installDate, commTouchKey;
                                try {
                                    // A non-numeric value leaves remainingTime at 0 instead of
                                    // abandoning the reply.
                                    remainingTime = Long
                                            .valueOf(strArray[0].trim());
                                } catch (NumberFormatException nfe) {
                                    // Keeps the default of 0.
                                }
                                try {
                                    // Unlike the time field, this one is not trimmed, so
                                    // surrounding spaces make parsing fail and suspenStatus stays
                                    // 0, which means not suspended.
                                    suspenStatus = Integer.valueOf(strArray[1]);
                                } catch (NumberFormatException nfe) {
                                    // Keeps the default of 0.
                                }
                                licenseKey = strArray[2];
                                expiryDate = strArray[3];
                                installDate = strArray[4];
                                commTouchKey = strArray[5];

                                final EnDecode objDecode = new EnDecode();
                                // The key that arrived by SMS is decoded here, not the stored one,
                                // and nothing is written unless it decodes to 0.
                                final int iRet = objDecode.tDecode(licenseKey.trim()
                                        .toCharArray());
                                if (iRet == 0) {
                                    final KeyData keydata = objDecode.getResult();
                                    // Expiry is compared with the device's wall clock in
                                    // milliseconds, so a wrong device clock shifts the outcome.
                                    final long lExpiryDAte = commonGlobalVariables
                                            .convertDateInMillis(expiryDate);

                                    // Each license type has three outcomes: past expiry blocks
                                    // with 3000, suspension blocks with 3001, and otherwise the
                                    // app is allowed with 3002. Expiry is checked first, so a key
                                    // that is both expired and suspended reports 3000.
                                    if (keydata.getTypeOfLic() == 1) {
                                        final Intent popUpIntent = new Intent(
                                                context, TimeExpiredPopUp.class);

                                        if (System.currentTimeMillis() > lExpiryDAte) {
                                            // trial period expired.
                                            popUpIntent.putExtra(
                                                    "remaining_status",
                                                    3000);
                                            commonGlobalVariables
                                                    .BlockApplication(context);
                                        } else {
                                            if (suspenStatus == 1) {
                                                // suspended
                                                popUpIntent
                                                        .putExtra(
                                                                "remaining_status",
                                                                3001);
                                                commonGlobalVariables
                                                        .BlockApplication(context);
                                            } else {
                                                // minutes to milliseconds
                                                remainingTime = 60 * remainingTime
                                                        * 1000;
                                                popUpIntent
                                                        .putExtra(
                                                                "remaining_status",
                                                                3002);
                                                popUpIntent.putExtra(
                                                        "remaining_time",
                                                        lExpiryDAte);
                                                commonGlobalVariables
                                                        .AllowApplication(context);
                                            }
                                        }
                                        popUpIntent
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(popUpIntent);
                                    } else if (keydata.getTypeOfLic() == 2) {
                                        final Intent popUpIntent = new Intent(
                                                context, TimeExpiredPopUp.class);
                                        if (System.currentTimeMillis() > lExpiryDAte) {
                                            // License period expired.
                                            popUpIntent.putExtra(
                                                    "remaining_status",
                                                    4000);
                                            commonGlobalVariables
                                                    .BlockApplication(context);
                                        } else {
                                            if (suspenStatus == 1) {
                                                // suspended
                                                popUpIntent
                                                        .putExtra(
                                                                "remaining_status",
                                                                4001);
                                                commonGlobalVariables
                                                        .BlockApplication(context);
                                            } else {
                                                // minutes to milliseconds
                                                remainingTime = 60 * remainingTime
                                                        * 1000;
                                                popUpIntent
                                                        .putExtra(
                                                                "remaining_status",
                                                                4002);
                                                popUpIntent.putExtra(
                                                        "remaining_time",
                                                        remainingTime);
                                                commonGlobalVariables
                                                        .AllowApplication(context);
                                            }
                                        }
                                        popUpIntent
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(popUpIntent);
                                    } else {
                                        // Any other license type ends here with no popup, no block
                                        // or allow call and no preference writes.
                                        return;
                                    }

                                    // Reached only for types 1 and 2, after the popup has been
                                    // started; these writes replace the license state that the
                                    // expiry path later reads.
                                    final SharedPreferences.Editor editor = PreferenceManager
                                            .getDefaultSharedPreferences(context)
                                            .edit();
                                    // remainingTime is saved in the form the branch above left it,
                                    // so it is in milliseconds only where the app was allowed.
                                    editor.putString("krt",
                                            EscanEncoder.androidEncode(String
                                                    .valueOf(remainingTime)));

                                    // kisl is true only for a status of exactly 1; any other or
                                    // unparsable status saves false.
                                    if (suspenStatus == 1) {
                                        editor.putBoolean(
                                                "kisl", true);
                                    } else {
                                        editor.putBoolean(
                                                "kisl", false);
                                    }
                                    // Dates are stored as encoded millisecond strings, so readers
                                    // must decode them and parse them as long values.
                                    editor.putString("csfs",
                                            EscanEncoder.androidEncode(String
                                                    .valueOf(lExpiryDAte)));
                                    editor.putString("itfs",
                                            EscanEncoder.androidEncode(String
                                                    .valueOf(commonGlobalVariables
                                                            .convertDateInMillis(installDate))));
                                    // The key is saved in plain text under "ktlk", the preference
                                    // the expiry path decodes, so a key received by SMS decides
                                    // the wording of the next expiry mail.
                                    editor.putString(
                                            "ktlk",
                                            licenseKey);
                                    editor.putString(
                                            "comtouch_license",
                                            commTouchKey);
                                    // commit writes synchronously, and all the values above are
                                    // saved together in this one batch.
                                    editor.commit();
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
