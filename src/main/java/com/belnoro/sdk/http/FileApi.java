/*
 * Uploading posts a file's raw bytes to chat/file, with its type and name as query parameters.
 * Downloading fetches the URL held in a message's content. Both run asynchronously on
 * ChatHttpApi's client and report to the caller's callback.
 */
package com.belnoro.sdk.http;

import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.task.HttpUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a message's file to the chat server and downloads a received one.
 */
public class FileApi {

    private static final MediaType OCTET = MediaType.get("application/octet-stream");

    public enum FileType {
        IMAGE, VOICE, VIDEO, DOC, DOCX, XLS, XLSX, PPT, PPTX, PDF, TXT
    }

    /**
     * Sends the file's bytes; the reply body is the URL under which the server keeps it.
     */
    public static void uploadFile(FileType type, String path, HttpUtils.StringCallBack callBack) {
        File file = new File(path);
        // The type is sent in lower case, so FileType.DOCX gives type=docx. The name is the last
        // part of the path.
        HttpUrl url = ChatHttpApi.url("file").addQueryParameter("type", type.name().toLowerCase())
                .addQueryParameter("name", file.getName()).build();
        // The file is read while the request is written, not at this point.
        ChatHttpApi.enqueue(new Request.Builder().url(url).post(RequestBody.create(file, OCTET)).build(), callBack);
    }

    /**
     * Fetches the URL held in the message's content.
     */
    public static void downloadFile(ChatMessage message, final HttpUtils.StreamCallBack callBack) {
        HttpUrl url = HttpUrl.parse(message.getContent());
        if (url == null) {
            // A content that OkHttp cannot parse as an http or https URL fails at once. This
            // happens on the caller's thread and passes no Call.
            callBack.onFailure(null, new IOException("not a URL: " + message.getContent()));
            return;
        }
        ChatHttpApi.client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (r.isSuccessful()) {
                        // The stream belongs to the response that closes when this try ends. The
                        // callback must read it fully before it returns.
                        callBack.onSuccess(call, r.body().byteStream());
                    } else {
                        callBack.onFailure(call, new IOException("HTTP " + r.code()));
                    }
                }
            }
        });
    }
}
