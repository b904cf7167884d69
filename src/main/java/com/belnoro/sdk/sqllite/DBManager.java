package com.belnoro.sdk.sqllite;

import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.http.ChatSession;
import com.belnoro.sdk.sqllite.dao.ChatMsgDao;
import com.belnoro.sdk.sqllite.dao.DaoProxy;
import com.lc.commonlib.App;
import com.lc.commonlib.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's message store. Calls are synchronized because each DAO call opens and closes the one
 * database. Queries read the messages of the current user (ChatSession.currentUser) in the order
 * they were stored.
 */
public class DBManager {

    /**
     * The instance is created on the first getInstance call.
     */
    private static DBManager INSTANCE;
    private DaoProxy<ChatMessage, ChatMsgDao> chatMsgDao;

    private DBManager() {
    }

    public static synchronized DBManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DBManager();
        }
        return INSTANCE;
    }

    /**
     * Needs App.initApp first.
     */
    public synchronized void initContext() {
        // Every other method needs this to have run first; calling it again replaces the DAO.
        chatMsgDao = new DaoProxy<>(new ChatMsgDao(), new DBHelper(App.getAppCtx()), App.getAppCtx());
    }

    /**
     * A message whose MsgId is stored already updates that row; only its set fields are written.
     */
    public synchronized void insertOrUpdate(ChatMessage message) {
        // Both steps run under the same lock, so no other store call can insert the message
        // between the check and the write.
        if (chatMsgDao.query(message) == null) {
            chatMsgDao.insert(message);
        } else {
            chatMsgDao.update(message);
        }
    }

    public synchronized List<ChatMessage> queryMessageByFromuser(int offset, int limit) {
        User user = ChatSession.currentUser;
        // With no user, the result is an empty list and no query is run.
        if (user == null) {
            return new ArrayList<>();
        }
        // SQLite reads "offset,limit" as a skip followed by a count: offset 20 and limit 10 give
        // "20,10", which is rows 21 to 30.
        return chatMsgDao.queryByConditions(new ChatMessage(), "chat_fromuser=?", new String[]{user.FromUserName}, offset + "," + limit);
    }

    public synchronized long queryMessageCountByFromuser() {
        User user = ChatSession.currentUser;
        if (user == null) {
            return 0;
        }
        return chatMsgDao.queryCount("chat_fromuser=?", new String[]{user.FromUserName});
    }

    /**
     * Returns the number of rows deleted.
     */
    public synchronized int deleteAll(List<ChatMessage> messages) {
        // An empty list deletes nothing and returns 0.
        int count = 0;
        for (ChatMessage message : messages) {
            count += chatMsgDao.delete(message);
        }
        return count;
    }

    /**
     * Marks a robot answer as rated, so it comes back from the store without its rating buttons.
     */
    public synchronized void updateEvaluateStateOfReboot(ChatMessage message) {
        // The flag is also set on the caller's object, before the row is written.
        message.isevaluate = true;
        chatMsgDao.update(message);
    }
}
