/*
 * Turns a like or unlike change into a group Message with the like action, copying id, chat, time
 * and user, and building its text from the user's name.
 */
package com.galdavio.ing.helper;

import com.galdavio.ing.R;
import com.galdavio.ing.model.LikeMessage;
import com.galdavio.ing.model.Message;
import com.galdavio.ing.utils.Res;

/**
 * 会话辅助工具类，转换
 */
public class ConversationHelper {

    /**
     * 根据喜欢（不喜欢）改变转换成消息
     */
    public static Message getLikeMessage(LikeMessage like) {
        // A null input yields null, so callers must check the result.
        if (like == null)
            return null;
        
        Message msg = new Message();
        msg.id = like.id;
        msg.type = Message.TYPE_GROUP;
        msg.action = Message.ACTION_LIKE;
        msg.chatId = like.chatId;
        msg.createTime = like.createTime;
        msg.submitter = like.user;
        // The like flag picks which localized string is formatted with the user's name, so
        // like.user must be non-null here.
        msg.content = like.isLike ? Res.getString(R.string.like_this_chat, like.user.name) : Res
                .getString(R.string.unlike_this_chat, like.user.name);
        
        return msg;
    }

}
