/*
 * Sends the SDK's online requests: each method builds a parameter map with PostBuilder and posts
 * it to the matching endpoint through one shared PostCommandVolley. Replies arrive later and
 * asynchronously at the handler given to the constructor, as raw text for success or error, with
 * no hint of which request produced them. Because a new post cancels any pending one to the same
 * URL, calling a method twice before its reply arrives keeps only the later request.
 */
package com.melvelia.multilocksdk.network;

import android.content.Context;
import android.support.annotation.NonNull;

import com.melvelia.multilocksdk.interfaces.IDataHandler;
import com.melvelia.multilocksdk.objects.OnlineUser;

import java.util.Map;

public class OnlineManager {
    private final PostCommandVolley postCommand;

    public OnlineManager(Context context, @NonNull IDataHandler handler) {
        postCommand = new PostCommandVolley(context, handler);
    }

    public void registerUser(OnlineUser user, String lockSn) {
        Map<String, String> map = PostBuilder.BuildOldRegister(user, lockSn);
        postCommand.sendPostRequest(PostBuilder.OLD_REGISTER, map);
    }

    public void getKeyInvitation(String token, byte[] appID) {
        Map<String, String> map = PostBuilder.BuildGetKeyInvitation(token, appID);
        postCommand.sendPostRequest(PostBuilder.SMS_INIVTE, map);
    }

    public void getKeyAuth(String authToken, String email, String password, String phone, byte[] appId){
        Map<String, String> map = PostBuilder.BuildGetKeyAuth(authToken, email, password, phone, appId);
        postCommand.sendPostRequest(PostBuilder.GET_KEY_AUTH, map);
    }

    public void getBrand(String qr) {
        postCommand.sendPostRequest(PostBuilder.GET_BRAND, PostBuilder.BuildGetBrand(qr));
    }

    public void getLocks(byte[] appId, String email, String pass) {
        Map<String, String> map = PostBuilder.baseRequest(appId, email, pass);
        postCommand.sendPostRequest(PostBuilder.GET_LOCKS, map);
    }

    public void getUsersForLock(byte[] appId, String email, String pass, String lockSn) {
        Map<String, String> map = PostBuilder.getUsers(appId, email, pass, lockSn);
        postCommand.sendPostRequest(PostBuilder.GET_USERS, map);
    }

    /**
     * The tag is the endpoint URL, such as PostBuilder.GET_LOCKS, because requests are tagged and
     * matched by URL.
     */
    public void cancelTask(String tag) {
        postCommand.cancelTask(tag);
    }
}
