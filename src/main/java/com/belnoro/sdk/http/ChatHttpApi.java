/*
 * Builds the chat server's HTTP requests and runs them on one OkHttp client. The evaluation calls
 * post JSON bodies, the lookups send query parameters, and fetchStream reads a URL synchronously.
 * Every asynchronous call goes through enqueue, which reads the whole body as a string. It reports
 * to the caller's StringCallBack exactly once, on OkHttp's callback thread.
 */
package com.belnoro.sdk.http;

import com.alibaba.fastjson.JSONObject;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.task.HttpUtils;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The chat server's HTTP calls, at /chat/... under ChatConstant.CHAT_SERVER_URL. A reply that is not 2xx goes
 * to onFailure.
 */
public class ChatHttpApi {

    /**
     * Package-visible so that ChatSession opens its WebSocket, and FileApi sends its transfers, on
     * this same client.
     */
    static final OkHttpClient client = HttpUtils.createClient();
    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

    public static void submitEvaluation(String tenantId, String agentId, HttpUtils.StringCallBack callBack) {
        // Posts {"tenantId":…,"agentId":…} as JSON to the chat/evaluation/agent path.
        post("evaluation/agent", new JSONObject().fluentPut("tenantId", tenantId).fluentPut("agentId", agentId), callBack);
    }

    public static void submitStarEvaluation(String tenantId, String fromUser, String toUser, float stars, int evalCode, String satisfiedTag, HttpUtils.StringCallBack callBack) {
        post("evaluation/stars", new JSONObject().fluentPut("tenantId", tenantId).fluentPut("fromUser", fromUser)
                .fluentPut("toUser", toUser).fluentPut("stars", stars).fluentPut("evalCode", evalCode)
                .fluentPut("satisfiedTag", satisfiedTag), callBack);
    }

    public static void submitRobotFeedback(String fromUser, int evalCode, String comeQuestion, String content, String answerId, String unsatisfiedTag, HttpUtils.StringCallBack callBack) {
        post("evaluation/robot", new JSONObject().fluentPut("fromUser", fromUser).fluentPut("evalCode", evalCode)
                .fluentPut("comeQuestion", comeQuestion).fluentPut("content", content).fluentPut("answerId", answerId)
                .fluentPut("unsatisfiedTag", unsatisfiedTag), callBack);
    }

    /**
     * Reads a URL on the caller's thread; the caller closes the stream.
     */
    public static InputStream fetchStream(String url) throws IOException {
        // execute blocks until the response headers arrive. Call this off the main thread, where
        // Android forbids network access.
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        if (!response.isSuccessful()) {
            // The response is closed here because, on this path, the caller never receives the
            // body to close it.
            response.close();
            throw new IOException("HTTP " + response.code() + " for " + url);
        }
        // The response stays open until the caller closes the returned stream.
        return response.body().byteStream();
    }

    /**
     * The tenant's business types: {"retCode":"1","data":{"ivrConfigTreeNodes":[{"bizType","bizId"}]}}.
     */
    public static void getIvrGroupList(String tenantId, HttpUtils.StringCallBack callBack) {
        enqueue(new Request.Builder().url(url("ivr").addQueryParameter("tenantid", tenantId).build()).build(), callBack);
    }

    /**
     * The frames the server holds between sender and receiver (the chat history).
     */
    public static void getHistory(String tenantId, String sender, String receiver, HttpUtils.StringCallBack callBack) {
        enqueue(new Request.Builder().url(url("history").addQueryParameter("tenantid", tenantId)
                .addQueryParameter("sender", sender).addQueryParameter("receiver", receiver).build()).build(), callBack);
    }

    static HttpUrl.Builder url(String path) {
        // The server URL is read on each call, so a changed CHAT_SERVER_URL takes effect on the
        // next request. addPathSegments splits on slashes, so "evaluation/stars" becomes the
        // segments chat, evaluation and stars.
        return HttpUrl.get(ChatConstant.CHAT_SERVER_URL).newBuilder().addPathSegments("chat/" + path);
    }

    private static void post(String path, JSONObject body, HttpUtils.StringCallBack callBack) {
        enqueue(new Request.Builder().url(url(path).build()).post(RequestBody.create(body.toJSONString(), JSON_TYPE)).build(), callBack);
    }

    static void enqueue(Request request, final HttpUtils.StringCallBack callBack) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                // The try closes the response on every path, including a non-2xx reply that is
                // turned into an IOException.
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code());
                    }
                    body = r.body().string();
                } catch (IOException e) {
                    callBack.onFailure(call, e);
                    return;
                }
                // Called outside the try, after the response is closed. The callback therefore
                // gets either onFailure or onSuccess, never both, and nothing it throws is caught
                // here.
                callBack.onSuccess(call, body);
            }
        });
    }
}
