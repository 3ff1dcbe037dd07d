/*
 * Shows a web page for setting an invitation code or an email, with a close icon in place of the
 * back button and a slide-down exit animation. Events from the page close the screen and broadcast
 * "filter_code_or_email_success" with "codeOrEmail" set to 1 for the email path or 0 for the code
 * path; they also open the student info screen in replace mode and place a service call through
 * LoginHelper. Any event not handled here goes to BaseH5Activity.
 */
package com.lanvifen.scansheet.activity.usercenter;

import android.content.Context;
import android.content.Intent;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.activity.login.PerfectInfoStudentActivity;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.helper.LoginHelper;

public class InvitationCodeSettingH5Activity extends BaseH5Activity {

    @Override
    protected void initViews() {
        super.initViews();
        mBackIv.setImageResource(R.drawable.ic_close);
    }

    /**
     * Each runnable is posted with ThreadUtils.runOnMainThread, because it starts activities,
     * sends broadcasts or finishes the activity.
     */
    @Override
    public boolean customizedLocalEvent(String eventId, String json) {
        boolean handled = false;
        switch (eventId) {
            case "closeEmailTit":
                handled = true;
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Tells listeners that the email path is done (codeOrEmail 1) and also
                        // sets result code 1004 before finishing; the code path below sends 0 and
                        // sets no result.
                        Intent intent = new Intent("filter_code_or_email_success");
                        intent.putExtra("codeOrEmail", 1);
                        sendBroadcast(intent);
                        setResult(1004);
                        finish();
                    }
                });
                break;
            case "closeCodeTit":
                handled = true;
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("filter_code_or_email_success");
                        intent.putExtra("codeOrEmail", 0);
                        sendBroadcast(intent);
                        finish();
                    }
                });
                break;
            case "replaceStudent":
                // Also passed on to the base handler
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(InvitationCodeSettingH5Activity.this, PerfectInfoStudentActivity.class);
                        // Opens PerfectInfoStudentActivity with the "replaceStudent" flag set to
                        // true.
                        intent.putExtra("replaceStudent", true);
                        startActivity(intent);
                    }
                });
                break;
            case "callPhone":
                handled = true;
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        LoginHelper.callService((Context) InvitationCodeSettingH5Activity.this);
                    }
                });
                break;
        }
        if (!handled) {
            return super.customizedLocalEvent(eventId, json);
        }
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.activity_push_bottom_out);
    }
}
