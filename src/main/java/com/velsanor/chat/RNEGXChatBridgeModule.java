/*
 * Exposes a React Native module that stores user details sent from JavaScript, then opens a chat
 * screen for an order once camera access is in place. startConnectChat should run before
 * startChat, because startChat builds the User from the static _userMap saved earlier; a null map
 * still yields a User with defaults. When camera permission is missing, the order map is parked in
 * static _orderMap and a system request for camera and microphone is made. The static
 * onRequestPermissionsResult, when handed that result, repeats the same init, connect and launch
 * sequence. Order fields are flattened into a JSON string for the chat screen.
 */
package com.velsanor.chat;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belnoro.chat.ui.activity.ChattingResolvedActivity;
import com.belnoro.sdk.GlobalManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.lc.commonlib.User;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class RNEGXChatBridgeModule extends ReactContextBaseJavaModule {

    /**
     * Request code 100 ties the request made in startChat to the check in the static
     * onRequestPermissionsResult.
     */
    private static int REQUEST_PERMISSION_CODE = 100;
    private static String PERMISSION_CAMER = Manifest.permission.CAMERA;
    private static String PERMISSION_RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;

    /**
     * Static so the static permission callback can reach the current activity; each new module
     * instance overwrites it.
     */
    public static ReactApplicationContext _reactContext;
    /**
     * Holds the order only across a permission request, so onRequestPermissionsResult can start
     * the same chat later.
     */
    public static ReadableMap _orderMap;
    /**
     * Set by startConnectChat and read on every chat start; it stays null until that call is made.
     */
    public static ReadableMap _userMap;

    private final String NAME = "RNEGXChatBridgeModule";

    public RNEGXChatBridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        _reactContext = reactContext;
    }

    @Override
    public String getName() {
        return NAME;
    }


    @ReactMethod
    public void startConnectChat(ReadableMap params) {
        _userMap = params;
    }

    @ReactMethod
    public void startChat(ReadableMap params) {
        // Only the camera grant is checked here, while the else branch asks for camera and
        // microphone together.
        if (ContextCompat.checkSelfPermission(getCurrentActivity(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {

            // Init with the stored user and the current activity comes before connecting and
            // before the chat screen is opened.
            GlobalManager.getInstance().init(coverUserInfo(_userMap), true, _reactContext.getCurrentActivity());
            GlobalManager.getInstance().startConnect();
            ChattingResolvedActivity.startChat(getCurrentActivity(), coverOrderInfo(params));

        } else {
            _orderMap = params;
            ActivityCompat.requestPermissions(getCurrentActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_CODE);
        }
    }

    @ReactMethod
    public void disConnectChat() {
        // Ends the shared GlobalManager session; neither static map is cleared, so a later
        // startChat reuses the old user.
        GlobalManager.getInstance().disConnect();
    }


    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == REQUEST_PERMISSION_CODE) {
            List<String> requests = Arrays.asList(permissions);
            // The result must list exactly the two permissions asked for, in any order; camera
            // plus audio matches, while a result naming only camera does not, and then nothing
            // starts.
            if (permissions.length == 2 && requests.contains(PERMISSION_CAMER) && requests.contains(PERMISSION_RECORD_AUDIO)) {
                GlobalManager.getInstance().init(coverUserInfo(_userMap), true, _reactContext.getCurrentActivity());
                GlobalManager.getInstance().startConnect();
                ChattingResolvedActivity.startChat(_reactContext.getCurrentActivity(), coverOrderInfo(_orderMap));
            }
        }

    }


    /**
     * 组装用户信息
     */
    public static User coverUserInfo(ReadableMap params) {

        //创建User对象并赋值
        User user = new User();

        //******************非必填参数**********************

        //用户昵称
        if (params != null && params.hasKey("fromUserName")) {
            // Missing keys get defaults only for nickname ("user"), channel type ("appchat") and
            // level (1); the other setters are skipped and those fields stay as User leaves them.
            user.setFromUserName(params.getString("fromUserName"));
        } else {
            user.setFromUserName("user");
        }

        //租户ID
        if (params != null && params.hasKey("tenantId")) {
            user.setTenantId(params.getString("tenantId"));
        }

        //客服昵称
        if (params != null && params.hasKey("toUserName")) {
            user.setToUserName(params.getString("toUserName"));
        }

        //电话号码
        if (params != null && params.hasKey("phone")) {
            user.setPhone(params.getString("phone"));
        }

        //邮件地址
        if (params != null && params.hasKey("email")) {
            user.setEmail(params.getString("email"));
        }

        if (params != null && params.hasKey("channelType")) {
            user.setChannelType(params.getString("channelType"));
        } else {
            user.setChannelType("appchat");
        }

        //如果不设置该参数，默认初始等级为1，即普通 等级
        //用户等级
        if (params != null && params.hasKey("clientLevel")) {
            // clientLevel arrives as a string and is parsed, so "3" becomes 3; a non-numeric value
            // throws NumberFormatException out of this method uncaught.
            user.setClientLevel(Integer.parseInt(params.getString("clientLevel")));
        } else {
            user.setClientLevel(1);
        }

        //用户静默分组
        if (params != null && params.hasKey("silentGroup")) {
            user.setSilentGroup(params.getString("silentGroup"));
        }

        //用户技能组
        if (params != null && params.hasKey("skillGroup")) {
            user.setSkillGroup(params.getString("skillGroup"));
        }

        //******************非必填参数结束**********************

        return user;
    }


    /**
     * 设置订单信息
     */
    private static String coverOrderInfo(ReadableMap params) {

        JSONObject object = new JSONObject();
        try {

            // The incoming key shopid is written out as shopId, while the product keys keep their
            // names, so {shopid:"7"} becomes {"shopId":"7"}.
            if (params.hasKey("shopid")) {
                object.put("shopId", params.getString("shopid"));
            }

            if (params.hasKey("producturl")) {
                object.put("producturl", params.getString("producturl"));
            }

            if (params.hasKey("productimg")) {
                object.put("productimg", params.getString("productimg"));
            }

            if (params.hasKey("productdisc")) {
                object.put("productdisc", params.getString("productdisc"));
            }

        } catch (Exception e) {

        }

        // Any exception in the try, including one from a null params map, leaves the object as
        // built so far; with no keys added the result is "{}".
        return object.toString();
    }

}
