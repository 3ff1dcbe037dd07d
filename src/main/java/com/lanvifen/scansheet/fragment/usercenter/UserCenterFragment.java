/*
 * Shows the user's profile screen: name and school come from stored preferences, and the exam and
 * scan counts are requested again on every resume. Rows open other screens. onCreateView inflates
 * the layout, binds the views, then sets visibility and click handlers from the user's
 * certification and identity. Uncertified users see only a notice and the download, service and
 * setting rows, and no count request is sent for them. A broadcast receiver, registered on the
 * host activity in initData and removed in onDestroy, reloads the name whenever
 * "filter_user_name_refresh" is sent. The count request answers through the ResultListener
 * callbacks, which fill the two counters.
 */
package com.lanvifen.scansheet.fragment.usercenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvifen.ekwplugins.data.EkwH5OpenViewData;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.CommonWebH5Activity;
import com.lanvifen.scansheet.activity.DownloadActivity;
import com.lanvifen.scansheet.activity.login.UserIdentity;
import com.lanvifen.scansheet.activity.pdfshow.PdfLIstActivity;
import com.lanvifen.scansheet.activity.usercenter.ClassManageH5Activity;
import com.lanvifen.scansheet.activity.usercenter.SettingActivity;
import com.lanvifen.scansheet.activity.usercenter.StudentInfoActivity;
import com.lanvifen.scansheet.activity.usercenter.UserInformationActivity;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.fragment.BaseFragment;
import com.lanvifen.scansheet.helper.LoginHelper;
import com.lanvifen.scansheet.helper.UserIdentityHelper;
import com.lanvifen.scansheet.utils.JsonSafeUtils;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.view.CommonFunItem;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户中心
 */
public class UserCenterFragment extends BaseFragment implements View.OnClickListener, ResultListener {

    /**
     * Set in onCreateView before any lookup; initViews and applyIdentityVisibility search inside
     * it, so they must run after inflation.
     */
    private View rootView;//根布局

    private TextView nameText;//姓名
    private ImageView avatarView; //头像
    private TextView schoolText;    //学校

    private TextView examNumText;   //考试次数
    private TextView answerSheetNumText;    //答题卡评阅次数

    private CommonFunItem inviteItem;   //邀请码item
    private CommonFunItem sampleNewsItem;   //样卷新闻item
    private CommonFunItem classManageItem;  //班级管理item

    /**
     * Registered on the host activity, not the fragment, so it has to be unregistered on that same
     * activity in onDestroy.
     */
    private BroadcastReceiver userNameReceiver; //接受修改姓名广播接收器
    /**
     * Passed to startActivityForResult only when a student opens their own info screen.
     */
    private final int requestCode = 1000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user_center, container, false);
        // initViews must come before initData because initData writes into nameText and
        // schoolText, which stay null until they are bound.
        initViews();
        initData();
        return rootView;
    }

    public void initViews() {
        examNumText = rootView.findViewById(R.id.tv_exam_num);
        answerSheetNumText = rootView.findViewById(R.id.tv_answer_sheet_num);
        nameText = rootView.findViewById(R.id.tv_name);
        schoolText = rootView.findViewById(R.id.tv_school);
        avatarView = rootView.findViewById(R.id.iv_icon);
        inviteItem = rootView.findViewById(R.id.fi_center_invite);
        sampleNewsItem = rootView.findViewById(R.id.fi_center_sample_news);
        classManageItem = rootView.findViewById(R.id.fi_center_class_manage);
        applyIdentityVisibility();
    }

    /**
     * The uncertified branch hides the profile block, the counters and the invite, sample news and
     * class manage rows, and it sets no listeners on them. A tap can therefore reach onClick only
     * from rows that are visible. The certified branch wires the avatar and the sample news and
     * class manage rows.
     */
    private void applyIdentityVisibility() {
        if (UserIdentityHelper.isUncertified()) {
            avatarView.setVisibility(View.GONE);
            nameText.setVisibility(View.GONE);
            schoolText.setVisibility(View.GONE);
            examNumText.setVisibility(View.GONE);
            answerSheetNumText.setVisibility(View.GONE);
            inviteItem.setVisibility(View.GONE);
            sampleNewsItem.setVisibility(View.GONE);
            classManageItem.setVisibility(View.GONE);
            rootView.findViewById(R.id.tv_icon_bg).setVisibility(View.GONE);
            rootView.findViewById(R.id.tv_exam).setVisibility(View.GONE);
            rootView.findViewById(R.id.tv_answer_sheet).setVisibility(View.GONE);
            rootView.findViewById(R.id.view_mid_separation).setVisibility(View.GONE);
            rootView.findViewById(R.id.iv_un_certified).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.tv_un_certified).setVisibility(View.VISIBLE);
        } else {
            // Only station masters get a visible, clickable invite row; for every other identity
            // it stays hidden and has no listener.
            if (UserIdentityHelper.getIdentity() != UserIdentity.STATION_MASTER) {
                inviteItem.setVisibility(View.GONE);
            } else {
                inviteItem.setVisibility(View.VISIBLE);
                inviteItem.setOnClickListener(this);
            }
            avatarView.setOnClickListener(this);
            sampleNewsItem.setOnClickListener(this);
            classManageItem.setOnClickListener(this);
        }
        // These three rows are wired for every user, certified or not.
        rootView.findViewById(R.id.fi_center_download_audio).setOnClickListener(this);
        rootView.findViewById(R.id.fi_center_service).setOnClickListener(this);
        rootView.findViewById(R.id.fi_center_setting).setOnClickListener(this);
    }

    private void initData() {
        nameText.setText(SpUtils.getString("sp_user_real_name", ""));
        schoolText.setText(SpUtils.getString("sp_user_school", ""));
        // The receiver ignores any extras and reads the name back from SpUtils, so a sender must
        // save the new name before broadcasting.
        userNameReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                nameText.setText(SpUtils.getString("sp_user_real_name", ""));
            }
        };
        IntentFilter intentFilter = new IntentFilter("filter_user_name_refresh");
        activity.registerReceiver(userNameReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        // Running the request on each resume picks up counts that changed while another screen was
        // open. This fragment is the listener, so the reply lands in onSuccess or onFailure.
        super.onResume();
        // Uncertified users have the counters hidden, so no request is made for them.
        if (UserIdentityHelper.isUncertified()) {
            return;
        }
        //刷新考试总数/评阅总数
        requestData("wr/getscantestnum", new String[0], new String[0], this, false, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_icon:  //头像编辑
                UserIdentity userIdentity = UserIdentityHelper.getIdentity();
                // An UNKNOWN identity makes the avatar tap do nothing. The teacher and student
                // checks are separate ifs, so an identity that matches neither also does nothing.
                if(userIdentity == UserIdentity.UNKNOWN){
                    return;
                }
                if (UserIdentityHelper.isTeacher()) {//点击进入教师信息修改页面
                    MobclickAgent.onEvent(activity, "syls_2_131");
                    MobclickAgent.onEvent(activity, "sy_1_50");
                    startActivity(new Intent(activity, UserInformationActivity.class));
                }
                if(UserIdentityHelper.isStudent()){//学生
                    MobclickAgent.onEvent(activity, "syxs_2_69");
                    startActivityForResult(new Intent(activity, StudentInfoActivity.class),requestCode);//学生点击进入学生个人信息修改页面
                }
                break;
            case R.id.fi_center_sample_news://样卷新闻
                MobclickAgent.onEvent(activity, "syls_2_145");
                Intent newsIntent = new Intent(activity, PdfLIstActivity.class);
                startActivity(newsIntent);
                break;
            case R.id.fi_center_class_manage://班级管理
                MobclickAgent.onEvent(activity, "syls_2_110");
                MobclickAgent.onEvent(activity, "sy_1_48");
                // The class management page gets its settings as JSON: a local title bar and its
                // title are serialized under "openViewJson", with page_type naming the page.
                EkwH5OpenViewData data = new EkwH5OpenViewData();
                data.localTitleBar = true;
                data.title = "班级管理";
                Bundle bundle = new Bundle();
                String jsonData = JsonUtils.toJson(data);
                bundle.putString("openViewJson", jsonData);
                Intent classManageIntent = new Intent(activity, ClassManageH5Activity.class);
                classManageIntent.putExtras(bundle);
                classManageIntent.putExtra("page_type","page_class_manage");//班级管理
                startActivity(classManageIntent);//h5版班级管理
                break;
            case R.id.fi_center_invite://邀请码
                MobclickAgent.onEvent(activity, "sy_1_81");
                Intent inviteCodeIntent = new Intent(activity, CommonWebH5Activity.class);
                inviteCodeIntent.putExtra("common_web_type","page_user_center_invite_code");//邀请码
                startActivity(inviteCodeIntent);
                break;
            case R.id.fi_center_download_audio: //语音下载
                // The analytics event is chosen by identity: one for students, one for UNKNOWN,
                // and a third for every other identity, teachers included. The shared event is
                // sent in all cases.
                UserIdentity identity = UserIdentityHelper.getIdentity() ;
                if(identity == UserIdentity.STUDENT){
                    MobclickAgent.onEvent(activity, "syxs_2_62");
                }else if(identity == UserIdentity.UNKNOWN){
                    MobclickAgent.onEvent(activity, "sy_2_27");
                }else {
                    MobclickAgent.onEvent(activity, "syls_2_125");
                }
                MobclickAgent.onEvent(activity, "sy_1_64");
                startActivity(new Intent(activity, DownloadActivity.class));
                break;
            case R.id.fi_center_setting:    //设置
                MobclickAgent.onEvent(activity, "syls_2_148");
                startActivity(new Intent(activity, SettingActivity.class));
                break;
            case R.id.fi_center_service://客服
                UserIdentity identity1 = UserIdentityHelper.getIdentity() ;
                if(identity1 == UserIdentity.STUDENT){
                    MobclickAgent.onEvent(activity, "syxs_2_68");
                }else if(identity1 == UserIdentity.UNKNOWN){
                    MobclickAgent.onEvent(activity, "sy_2_31");
                }else {
                    MobclickAgent.onEvent(activity, "syls_2_130");
                }
                MobclickAgent.onEvent(activity, "sy_1_51");
                LoginHelper.callService(activity);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(String result, String flag) {
        try {
            JSONObject obj = new JSONObject(result);
            examNumText.setText(JsonSafeUtils.getStringOrEmpty(obj, "testNum"));
            answerSheetNumText.setText(JsonSafeUtils.getStringOrEmpty(obj, "scanNum"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed request leaves the counters as they are.
     */
    @Override
    public void onFailure(String errCode, String errMsg, String flag) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The try block is there because unregistering a receiver that is not registered
            // throws IllegalArgumentException; catching it keeps teardown from crashing.
            activity.unregisterReceiver(userNameReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
